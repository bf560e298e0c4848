package app.upload;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.garvirio.android.PrivateDroidApplication;
import com.garvirio.beta.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.core.ThemeUtils;
import app.info.AppInfo;
import app.log.Log2;

import org.apache.commons.io.IOUtils;

public final class FileTypes {
    public static final int DEFAULT_TYPE = 0;
    static final int IMAGE = 1;
    static final int VIDEO = 2;
    static final int PDF = 3;
    static final int VOICE_RECORD = 4;
    static final int DOCX = 5;
    static final int XLSX = 6;
    static final int MP3 = 7;
    static final int MAP = 8;
    /**
     * The position of each entry matters: the switch in detectMimeType maps table indexes to MIME
     * strings, so inserting or reordering entries changes results.
     */
    private static final int[][] MAGIC_SIGNATURES = {
            Hex.hexStringToIntArray("FFD8FF"), //JPEG
            Hex.hexStringToIntArray("89504E470D0A1A0A"), //PNG
            Hex.hexStringToIntArray("474946"), //GIF
            Hex.hexStringToIntArray("504B0304"), //DOC + DOCX
            Hex.hexStringToIntArray("D0CF11E0A1B11AE1"), //DOC /PPT /XLS
            Hex.hexStringToIntArray("0D444F43"), //DOC
            Hex.hexStringToIntArray("CF11E0A1B11AE100"), //DOC
            Hex.hexStringToIntArray("DBA52D00"), //DOC
            Hex.hexStringToIntArray("ECA5C100"), //DOC
            Hex.hexStringToIntArray("25504446"),// PDF
            Hex.hexStringToIntArray("00000020667479704D3441"), //M4A
            Hex.hexStringToIntArray("504B0304"), //XLSX
            Hex.hexStringToIntArray("FDFFFFFF"), //XLS
            Hex.hexStringToIntArray("0908100000060500"), //XLS
            Hex.hexStringToIntArray("D0CF11E0A1B11AE1"), //PPT
            Hex.hexStringToIntArray("494433") //MP3 (ID3)
    };

    /**
     * Errors are only logged, never thrown, so callers cannot tell a failed copy; both streams are
     * closed in finally even if opening the second one fails.
     */
    public static void copyFile(File file1, File file2) {
        FileInputStream fileInputStream = null;
        FileOutputStream fileOutputStream = null;
        try {
            fileInputStream = new FileInputStream(file1);
            fileOutputStream = new FileOutputStream(file2);
            IOUtils.copy(fileInputStream, fileOutputStream);
        } catch (IOException e) {
            Log2.logAt(Level.WARNING, "IOException occurred :" + e);
        } finally {
            IOUtils.closeQuietly(fileOutputStream);
            IOUtils.closeQuietly(fileInputStream);
        }
    }

    /**
     * Map MIME gets the map drawable and voice or audio gets the speaker; image, video, null and
     * everything else get the themed placeholder attribute.
     */
    public static int getFilePlaceholderIcon(String mime) {
        if (mime != null) {
            if (mime.equals(FileTypes.mimeForType(FileTypes.MAP)))
                return R.drawable.ic_map_green;
            if (mime.startsWith("image") || mime.startsWith("video"))
                return ThemeUtils.resolveAttribute(PrivateDroidApplication.getContext(), R.attr.ic_file_placeholder);
            if (isVoiceOrAudio(mime))
                return R.drawable.ic_speaker;
        }
        return ThemeUtils.resolveAttribute(PrivateDroidApplication.getContext(), R.attr.ic_file_placeholder);
    }

    /**
     * Same choice as getFilePlaceholderIcon but with the themed open-file attribute as the
     * default.
     */
    public static int getOpenFileIcon(String mime) {
        if (mime != null) {
            if (mime.equals(FileTypes.mimeForType(FileTypes.MAP)))
                return R.drawable.ic_map_green;
            if (mime.startsWith("image") || mime.startsWith("video"))
                return ThemeUtils.resolveAttribute(PrivateDroidApplication.getContext(), R.attr.ic_openfile);
            if (isVoiceOrAudio(mime))
                return R.drawable.ic_speaker;
        }
        return ThemeUtils.resolveAttribute(PrivateDroidApplication.getContext(), R.attr.ic_openfile);
    }

    /**
     * For content Uris the provider's DISPLAY_NAME is used; otherwise, or when no row or name
     * comes back, the text after the last "/" of the path, e.g. "/sdcard/a/b.pdf" gives "b.pdf".
     */
    public static String getDisplayName(final Uri uri) {
        String filename = null;
        String scheme = uri.getScheme();
        if (scheme.equals("content")) {
            Context context = PrivateDroidApplication.getContext();
            ContentResolver cr = context.getContentResolver();
            Cursor cursor = cr.query(uri, null, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst())
                    filename = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }
        if (filename == null) {
            filename = uri.getPath();
            int cut = filename.lastIndexOf('/');
            if (cut != -1) {
                filename = filename.substring(cut + 1);
            }
        }
        return filename;
    }

    public static String getLogFileAuthority() {
        String edition = AppInfo.getInstance().getEdition();
        // Edition names are compared ignoring case; every edition other than the two listed gets
        // the second authority.
        if (edition.equalsIgnoreCase("Professional") || edition.equalsIgnoreCase("ProfessionalDemo"))
            return "org.example.beta.logfileprovider";
        return "org.example.ent.logfileprovider";
    }

    public static int getExtensionType(String fileName) {
        String extension;
        try {
            // With no dot, lastIndexOf returns -1 and the whole lowercased name is used, e.g.
            // "README" gives "readme" and DEFAULT_TYPE; "Photo.JPG" gives "jpg" and IMAGE. A null
            // name throws and also yields DEFAULT_TYPE.
            extension = fileName.toLowerCase().substring(fileName.lastIndexOf(".") + 1);
        } catch (Exception e) {
            return DEFAULT_TYPE;
        }
        if ("jpg".equalsIgnoreCase(extension) || "jpeg".equalsIgnoreCase(extension) || "png".equalsIgnoreCase(extension) || "gif".equalsIgnoreCase(extension))
            return IMAGE;
        else if ("mkv".equalsIgnoreCase(extension) || "mp4".equalsIgnoreCase(extension) || "flv".equalsIgnoreCase(extension) || "avi".equalsIgnoreCase(extension))
            return VIDEO;
        else if ("pdf".equalsIgnoreCase(extension))
            return PDF;
        else if ("m4a".equalsIgnoreCase(extension))
            return VOICE_RECORD;
        else if ("docx".equalsIgnoreCase(extension) || "doc".equalsIgnoreCase(extension))
            return DOCX;
        else if ("xlsx".equalsIgnoreCase(extension) || "xls".equalsIgnoreCase(extension))
            return XLSX;
        else if ("mp3".equalsIgnoreCase(extension))
            return MP3;
        else if ("map".equalsIgnoreCase(extension))
            return MAP;
        else return DEFAULT_TYPE;
    }

    /**
     * Reads exactly 11 bytes; past end of stream read returns -1, which matches no signature byte.
     */
    public static String detectMimeType(Context context, Uri uri) throws IOException {
        InputStream inputStream = context.getContentResolver().openInputStream(uri);
        int n = MAGIC_SIGNATURES.length;
        int[] signature = new int[11];
        try {
            for (int i = 0; i < 11; i++) {
                signature[i] = inputStream.read();
                Integer.toHexString(signature[i]);
            }
        } finally {
            IOUtils.closeQuietly(inputStream);
        }
        boolean isValid = false;
        int checkingIndex = -1;
        int matchedIndex = -1;
        // Walks byte positions: at each one it counts non-duplicate signatures whose byte there
        // equals the content's. Zero matches ends the search; several matches move on to the next
        // position; exactly one match checks that signature from this position to its end or to
        // byte 11.
        for (int i = 0; i < 11; i++) {
            int matches = 0;
            for (int j = 0; j < n; j++) {
                if (i < MAGIC_SIGNATURES[j].length && signature[i] == MAGIC_SIGNATURES[j][i] && !isDuplicateSignature(j)) {
                    matches++;
                    matchedIndex = j;
                }
            }
            if (matches == 0)
                break;
            else if (matches == 1) {
                checkingIndex = matchedIndex;
                int len = MAGIC_SIGNATURES[checkingIndex].length;
                int m = i;
                while (m < 11 && m < len) {
                    if (signature[m] != MAGIC_SIGNATURES[checkingIndex][m]) {
                        isValid = false;
                        break;
                    }
                    m++;
                }
                // Reaching byte 11 or the signature's length without a mismatch marks the match
                // valid.
                if (m == 11 || m == len) {
                    isValid = true;
                }
                break;
            }
        }
        // Without a unique valid match the index becomes -1 and the default branch runs.
        if (!isValid)
            checkingIndex = -1;
        String mime;
        switch (checkingIndex) {
            case // JPEG
                 0:
            case // PNG
                 1:
            case // GIF
                 2:
                mime = "image/*";
                break;

            // All document-family signatures become "application/docx", the same string
            // mimeForType gives DOCX, so equality checks elsewhere treat them alike.
            case // DOCX
                 3:
            case  //DOC
                 4:
            case  //DOC
                 5:
            case//DOC
                 6:
            case//DOC
                 7:
            case //DOC
                 8:
                mime = "application/docx";
                break;

            case //PDF
                 9:
                mime = "application/pdf";
                break;

            case // AAC / M4A
                 10:
                mime = "voice/*";
                break;

            case 11://XLSX
            case 12://XLS
            case 13:
            case 14:
                mime = "application/xlsx";
                break;

            case 15:
                mime = "audio/mpeg";
                break;

            default:
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(context, uri);
                    mime = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
                } catch (RuntimeException e) {
                    mime = null;
                }
                if (mime == null || mime.isEmpty()) {
                    mime = "*/*";
                }
                break;
        }
        return mime;
    }

    /**
     * True when an earlier entry has identical bytes, so for a repeated signature only its first
     * index can match, e.g. index 11 repeats index 3.
     */
    private static boolean isDuplicateSignature(int j) {
        for (int k = 0; k < j; k++) {
            if (Arrays.equals(MAGIC_SIGNATURES[k], MAGIC_SIGNATURES[j]))
                return true;
        }
        return false;
    }

    /**
     * Returns a non-existent filename in the same directory
     */
    public static File makeUniqueFile(File file) {
        // While the name exists it splits at the last dot (or the end if none) and looks for "
        // (n)." in the name; found, that part is stripped and n+1 used, otherwise 1. Example:
        // "photo.jpg" taken gives "photo (1).jpg", and if that is taken too, "photo (2).jpg". An
        // Error returns the original file.
        try {
            File testFile = file;
            while (testFile.exists()) {
                String fileName = testFile.getName();
                int dot = fileName.lastIndexOf(".");
                if (dot < 0) dot = fileName.length();
                String before = fileName.substring(0, dot);
                String after = fileName.substring(dot);
                String counter = "1";
                // The pattern requires a dot right after the closing parenthesis, so only a
                // counter directly before the extension is recognised.
                Pattern p = Pattern.compile("( \\(\\d+\\))\\.");
                Matcher m = p.matcher(fileName);
                if (m.find()) {
                    before = before.substring(0, m.start(0));
                    String s = m.group(0);//like (9).
                    String number = s.substring(s.indexOf("(") + 1, s.lastIndexOf(")"));
                    counter = Integer.toString(Integer.parseInt(number) + 1);
                }
                testFile = new File(testFile.getParent() + "/" + before + " (" + counter + ")" + after);
            }
            return testFile;
        } catch (Error error) {
            return file;
        }

    }

    /**
     * Returns null when the resolver gives no stream; otherwise copies in 1 KB chunks into memory.
     */
    public static byte[] readUriBytes(Uri uri) throws IOException {
        InputStream iN = PrivateDroidApplication.getContext().getContentResolver().openInputStream(uri);
        ByteArrayOutputStream bO = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        if (iN == null) return null;
        try {

            int len;
            while ((len = iN.read(buffer)) != -1) {
                bO.write(buffer, 0, len);
            }
        } finally {
            try {
                bO.close();
            } catch (IOException ignk) {
            }
            IOUtils.closeQuietly(iN);
        }
        return bO.toByteArray();
    }

    public static boolean uriExists(Uri uri) {
        // True only when the query returns a cursor with at least one row; a null cursor or any
        // exception gives false, and try-with-resources closes the cursor.
        try (Cursor c = PrivateDroidApplication.getContext().getContentResolver().query(uri, null, null, null, null)) {
            return c != null && c.getCount() > 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Null is not previewable; image, video, voice and audio prefixes are.
     */
    public static boolean isPreviewable(String mime) {
        return mime != null && (mime.startsWith("image") || mime.startsWith("video") || FileTypes.isVoiceOrAudio(mime));
    }

    /**
     * Maps the app's document strings to the standard "application/msword" for other apps;
     * everything else passes through.
     */
    public static String normalizeMime(String mime) {
        switch (mime) {
            case "application/doc":
            case "application/docx":
                return "application/msword";
            default:
                return mime;
        }
    }

    public static String mimeForType(int type) {
        switch (type) {
            case FileTypes.IMAGE:
                return "image/*";
            case FileTypes.VIDEO:
                return "video/*";
            case FileTypes.DOCX:
                return "application/docx";
            case FileTypes.PDF:
                return "application/pdf";
            case FileTypes.MP3:
                return "audio/mpeg";
            case FileTypes.XLSX:
                return "application/xlsx";
            case FileTypes.VOICE_RECORD:
                return "voice/*";
            case FileTypes.MAP:
                return "map";
        }
        return "*/*";
    }

    public static boolean isDocument(String mime) {
        return mime.equals(mimeForType(PDF)) || mime.equals(mimeForType(DOCX)) || mime.equals(mimeForType(XLSX));
    }

    public static boolean isVoiceOrAudio(String mimeType) {
        return mimeType.startsWith("voice") || mimeType.startsWith("audio");
    }

    private static final class Hex {
        /**
         * Turns each pair of hex digits into one value 0 to 255, e.g. "1A2B" gives {26, 43}; an
         * odd trailing digit is ignored.
         */
        static int[] hexStringToIntArray(String hex) {
            int[] values = new int[hex.length() / 2];
            for (int i = 0; i < values.length; i++) {
                values[i] = Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            }
            return values;
        }
    }
}
