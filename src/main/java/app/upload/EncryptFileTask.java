/*
 * Reads a chosen file on a background thread, encrypts it in memory, writes the ciphertext into
 * the app's files directory as "<name>_ENC" and records the transfer in TransferDatabase. There
 * are two key paths: when keyId is not -1, a fresh random key and IV go to AesDecryptor; otherwise
 * a CipherEngine is built from the alias's key entry and the own private key, with a 24-byte
 * random IV. onPreExecute shows a blocking progress dialog. onPostExecute dismisses it and, on
 * success, builds a MessageXmlBuilder envelope and starts an OpenSlotWorker; on failure it shows a
 * toast.
 */
package app.upload;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.garvirio.android.PrivateDroidApplication;
import com.garvirio.beta.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Calendar;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import app.config.SipAccountSettings;
import app.context.AppPreferences;
import app.core.AesDecryptor;
import app.keymanager.KeyEntry;
import app.keymanager.KeyManager2;
import app.crypto.CipherEngine;
import app.crypto.keys.PrivateKeyHolder;
import app.crypto.keys.CipherIv;

public final class EncryptFileTask extends AsyncTask<Void, Integer, Boolean> {
    /**
     * Starts as the caller's size but is overwritten with the ciphertext file length, which is
     * what the record and envelope carry.
     */
    long fileSize;
    private final boolean notify;
    String encryptedName;
    /**
     * On the keyId path this holds the random 32-character key; on the alias path it holds the
     * encoded "OWN_KEY" entry.
     */
    private String key;
    private String wrappedKey;
    private String fileName;
    private int duration;
    private final Uri sourceUri;
    private File targetFile;
    /**
     * Held weakly so a running task does not keep a finished activity alive; each phase checks for
     * null before using it.
     */
    private final WeakReference<Activity> activityRef;
    private AlertDialog progressDialog = null;
    private String keyAlias;
    /**
     * The value -1 selects the key-manager path.
     */
    private final long keyId;


    /**
     * Uri source: targetFile starts null so doInBackground may keep a plain copy in the files
     * directory.
     */
    public EncryptFileTask(Activity activity, String keyAlias, Uri source, long fileSize, String fileName, long keyId) {
        this.keyAlias = keyAlias;
        this.sourceUri = source;
        this.targetFile = null;
        this.fileSize = fileSize;
        this.fileName = fileName;
        this.notify = true;
        this.activityRef = new WeakReference<>(activity);
        this.keyId = keyId;
    }

    /**
     * File source: sourceUri is null, so the plain-copy step and the content-sniffing step are
     * both skipped.
     */
    public EncryptFileTask(Activity activity, String keyAlias, File source, long fileSize, String fileName, long keyId) {
        this.keyAlias = keyAlias;
        this.sourceUri = null;
        this.targetFile = source;
        this.fileSize = fileSize;
        this.fileName = fileName;
        this.notify = true;
        this.activityRef = new WeakReference<>(activity);
        this.keyId = keyId;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        Activity activity = activityRef.get();
        if (activity == null) return false;
        try {
            byte[] in = new byte[0];
            if (sourceUri != null) {
                InputStream inputStream = activity.getContentResolver().openInputStream(sourceUri);
                if (inputStream == null) return false;
                in = IOUtils.toByteArray(inputStream);
                // Empty content from the Uri counts as failure, before any key material is
                // created.
                if (in.length == 0) return false;
            } else {
                if (targetFile.exists()) {
                    in = FileUtils.readFileToByteArray(targetFile);
                }
            }

            byte[] out;
            String keyIv;
            if (keyId != -1) {
                AesDecryptor decryptor = new AesDecryptor();
                // The IV and key are random strings of 16 and 32 characters; both are stored in
                // the transfer record.
                String keyIv2 = AesDecryptor.randomString(16);
                this.key = AesDecryptor.randomString(32);

                out = decryptor.encrypt(this.key, keyIv2, in);
                keyIv = keyIv2;
            } else {
                KeyEntry e = KeyManager2.getInstance().findKey(keyAlias);
                KeyEntry own = KeyManager2.getInstance().findKey("OWN_KEY");
                KeyEntry ownPrivate = KeyManager2.getInstance().findOwnKey(null);

                wrappedKey = e.getEncodedKey();
                key = own.getEncodedKey();

                // The casts require the alias entry's key to be a CipherIv and the own entry's key
                // to be a PrivateKeyHolder; any other type throws and the catch below returns
                // false.
                CipherEngine cipherEngine = new CipherEngine(((CipherIv) e.getKey()).getBytes(), ((PrivateKeyHolder) ownPrivate.getKey()).getBytes());

                byte[] keyIv2 = new byte[24];
                SecureRandom random = new SecureRandom();
                random.nextBytes(keyIv2);

                out = cipherEngine.encrypt(keyIv2, in);
                // NO_WRAP keeps the encoded IV on one line so it fits a single record field.
                keyIv = Base64.encodeToString(keyIv2, Base64.NO_WRAP);
            }


            String fileMime = FileTypes.mimeForType(FileTypes.getExtensionType(fileName));
            // Map items are renamed "Location" and reuse the Uri's last segment with every "map"
            // removed, e.g. "4711map" gives "4711"; all other files get a random UUID name.
            if (fileMime.equals(FileTypes.mimeForType(FileTypes.MAP))) {
                fileName = "Location";
                encryptedName = sourceUri.getLastPathSegment().replace("map", "");
            } else {
                encryptedName = UUID.randomUUID().toString();
            }

            if (!fileMime.equals(FileTypes.mimeForType(FileTypes.MAP))) {
                if (targetFile == null) {
                    try {
                        File candidate = new File(activity.getFilesDir(), fileName);
                        // A fileName that resolves outside the files directory, for example
                        // through "../", is not copied.
                        if (isInsideDirectory(activity.getFilesDir(), candidate)) {
                            targetFile = candidate;
                            if (targetFile.exists()) {
                                byte[] existing = FileUtils.readFileToByteArray(targetFile);
                                // Same name but different content hash: the copy goes to a free
                                // name such as "photo (1).jpg" and fileName follows it.
                                if (Arrays.hashCode(in) != Arrays.hashCode(existing)) {
                                    targetFile = FileTypes.makeUniqueFile(targetFile);
                                    fileName = targetFile.getName();
                                    FileUtils.writeByteArrayToFile(targetFile, in);
                                }

                            } else {
                                FileUtils.writeByteArrayToFile(targetFile, in);
                            }
                        }
                    } catch (Exception ignk) {
                    }
                }
            }

            Uri logUri = null;
            // The record points at a FileProvider Uri for the local copy when one exists, else at
            // the original source Uri.
            if (targetFile != null) {
                Context context = PrivateDroidApplication.getContext();
                String authority = FileTypes.getLogFileAuthority();
                logUri = FileProvider.getUriForFile(context, authority, targetFile);
            } else {
                logUri = sourceUri;
            }

            File destinationFile = new File(activity.getFilesDir(), encryptedName + "_ENC");
            // Checked again because for map items encryptedName comes from the Uri.
            if (!isInsideDirectory(activity.getFilesDir(), destinationFile)) return false;
            FileUtils.writeByteArrayToFile(destinationFile, out);
            fileSize = destinationFile.length();

            if (fileMime.equals("*/*")) {
                if (sourceUri != null)
                    fileMime = FileTypes.detectMimeType(activity, sourceUri);
            }

            duration = -1;
            TransferDatabase aprSettings = TransferDatabase.getInstance();
            TransferRecord rec = new TransferRecord(
                    Calendar.getInstance().getTimeInMillis(),
                    keyId == -1 ? keyAlias : "",
                    true,
                    encryptedName,
                    fileName,
                    (int) fileSize,
                    duration,
                    0,
                    false,
                    keyIv,
                    fileMime,
                    logUri != null ? logUri.toString() : null,
                    1,
                    -1,
                    key,
                    keyId
            );

            aprSettings.insertTransfer(rec);

            return true;
        } catch (Exception | OutOfMemoryError ex) {
            Log.e("EncryptFileTask", String.valueOf(ex.getMessage()), ex);
            return false;
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links; appending the separator stops "/x/files2/a"
     * from passing for base "/x/files".
     */
    private static boolean isInsideDirectory(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        String path = file.getCanonicalPath();
        return path.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
    }

    @Override
    protected void onPreExecute() {
        Activity activity = activityRef.get();
        if (activity != null) {
            AlertDialog.Builder b = new AlertDialog.Builder(activity, R.style.DefaultAlertDialogTheme);
            ProgressBar pb = new ProgressBar(activity);
            pb.setPadding(20, 20, 20, 20);
            pb.setIndeterminate(true);
            b.setTitle(R.string.ENCRYPTING_FILE_PLEASE_WAIT);
            b.setCancelable(false);
            b.setView(pb);
            progressDialog = b.show();
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        Activity activity = activityRef.get();
        if (activity != null) {
            try {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }

                if (success) {
                    if (keyId != -1) {
                        // On the keyId path the alias and key strings are blanked before the
                        // envelope is built, so the envelope carries empty strings for them.
                        keyAlias = "";
                        key = "";
                        wrappedKey = "";
                    }
                    AppPreferences ac = AppPreferences.getInstance();
                    ac.getSettingsManager().getConfig().getSipAccount();

                    MessageXmlBuilder env = new MessageXmlBuilder(
                            SipAccountSettings.getVirtualPhoneNumber(),
                            keyAlias,
                            (int) fileSize,
                            duration,
                            key,
                            wrappedKey,
                            encryptedName
                    );
                    // notify is true from both constructors; the callback receives this task and
                    // the activity.
                    OpenSlotWorker hRequest = new OpenSlotWorker(env, new SlotRequestCallback(this, activity), notify);
                    hRequest.start();
                } else {
                    Toast.makeText(activity, activity.getString(R.string.FILE_ENCRYPTION_ERROR), Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
