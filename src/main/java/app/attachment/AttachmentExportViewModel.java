/*
 * Backs an attachment screen and exports its items to the public Downloads folder. loadFromIntent
 * must run first: it creates both LiveData objects and the repository, and it selects one source,
 * checked as group id, then contact phone, then all files. getAttachments, saveAttachments and
 * getSourceType follow that source. Thumbnails load on the AppThreads pool and come back on the
 * main thread through resultsLiveData. Exports run as SaveToDownloadsTask, either directly from
 * saveToDownloads or after the server check started by requestSettings, and their outcomes are
 * posted to exportResultLiveData via postResult.
 */
package app.attachment;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.MutableLiveData;

import app.context.AppPreferences;
import app.invite.ResponseListener;
import app.media.MediaItem;
import app.thumbnail.ThumbnailCache;
import app.threads.AppThreads;
import app.upload.FileTypes;
import app.upload.TransferDatabase;

import com.garvirio.android.PrivateDroidApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public final class AttachmentExportViewModel extends ViewModel implements ExportResultSink {

    /**
     * Group id from the intent's "id" extra. A value of -1 means no group; any other value takes
     * precedence over contactPhone everywhere.
     */
    private long attachmentId;
    /**
     * Consulted only when attachmentId is -1; a null value here together with -1 selects all
     * files.
     */
    private String contactPhone;
    private ThumbnailCache repository;
    /**
     * Each value is a fresh one-entry map, so observers receive one loaded position per emission
     * rather than the whole list.
     */
    private MutableLiveData<Map<Integer, MediaItem>> resultsLiveData;
    private MutableLiveData<ExportResult> exportResultLiveData;

    /**
     * Loads one item's thumbnail on a pool thread. It is an inner class because its main-thread
     * step writes the outer resultsLiveData.
     */
    final class ThumbnailLoadTask implements Callable<Object> {
        private final int position;
        private final MediaItem attachment;
        Bitmap bitmap = null;

        ThumbnailLoadTask(MediaItem attachment, int position) {
            this.attachment = attachment;
            this.position = position;
        }

        @Override
        public final Object call() throws Exception {
            try {
                Bitmap bitmap;
                ThumbnailCache thumbnailCache = ThumbnailCache.getInstance();
                MediaItem mediaItem = this.attachment;
                bitmap = thumbnailCache.loadThumbnail(mediaItem);
                this.bitmap = bitmap;
                final ThumbnailLoadTask myTask = this;
                // setValue has to run on the main thread, so the cache update and the emission are
                // posted to the main handler. A null bitmap posts nothing, and the item stays
                // unmarked.
                AppThreads.getInstance().getMainHandler().post(() -> {
                    if (myTask.bitmap != null) {
                        myTask.attachment.markLoaded();
                        myTask.attachment.setBitmap(myTask.bitmap);
                        ThumbnailCache.getInstance().putBitmap(myTask.attachment.getPrefix(), myTask.bitmap);
                        HashMap map = new HashMap();
                        map.put(myTask.position, myTask.attachment);
                        AttachmentExportViewModel.this.resultsLiveData.setValue(map);
                    }
                });
            } catch (Throwable e) {
                // Every failure, Errors included, is only printed, so the observer simply gets no
                // value for that position.
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Writes one attachment's bytes into Downloads/Northwind Files and posts a result code. Code 1
     * means written. Code 2 means the legacy file could not be created or no bytes were read. Code
     * 3 means the name already exists in MediaStore and overwrite is false. Code 0 covers other
     * failures, plus an existing legacy file when overwrite is false. With overwrite true, the
     * legacy path keeps the old file and picks a numbered name, and the MediaStore path skips the
     * name check.
     */
    static final class SaveToDownloadsTask implements Callable<Object> {
        private final MediaItem attachment;
        private final boolean overwrite;
        private final ExportResultSink callback;

        @Override
        public final Object call() throws Exception {
            int result = 0;
            try {
                byte[] bytes;
                // A stored URI wins; otherwise the plaintext copy named <prefix>_PLAIN in the
                // app's private files directory is read.
                if (!TextUtils.isEmpty(this.attachment.getUri())) {
                    bytes = FileTypes.readUriBytes(Uri.parse(this.attachment.getUri()));
                } else {
                    bytes = FileUtils.readFileToByteArray(new File(PrivateDroidApplication.getContext().getFilesDir(), this.attachment.getPrefix() + "_PLAIN"));
                }
                // Keeps only the last path segment, so a display name of docs/report.pdf is saved
                // as report.pdf.
                String fileName = FilenameUtils.getName(this.attachment.getDisplayName());
                // Below API 29 the file is written straight into the public Downloads directory.
                // From API 29 on, MediaStore.Downloads is used, which exists only from that level.
                if (Build.VERSION.SDK_INT < 29) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("Northwind Files");
                    File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), sb.toString());
                    if (!folder.exists()) {
                        folder.mkdirs();
                    }
                    File targetFile = new File(folder, fileName);
                    if (targetFile.exists()) {
                        if (!this.overwrite) {
                            return ((AttachmentExportViewModel) this.callback).postResult(new ExportResult(0, this.attachment));
                        }
                        // Insert "(n)" before the extension until a free name is found
                        int copyIndex = 0;
                        // Trace with report.pdf and report(1).pdf already present: copyIndex 1
                        // gives report(1).pdf, which is taken, then 2 gives report(2).pdf, which
                        // is used.
                        while (true) {
                            StringBuilder sb2 = new StringBuilder();
                            sb2.append(fileName.substring(0, fileName.lastIndexOf(".")));
                            copyIndex++;
                            sb2.append("(");
                            sb2.append(copyIndex);
                            sb2.append(")");
                            sb2.append(fileName.substring(fileName.lastIndexOf(".")));
                            targetFile = new File(folder, sb2.toString());
                            if (!targetFile.exists()) {
                                break;
                            }
                        }
                    }
                    // createNewFile returns false if the name was taken in the meantime; that
                    // case, or null bytes, yields code 2.
                    if (targetFile.createNewFile() && bytes != null) {
                        FileUtils.writeByteArrayToFile(targetFile, bytes);
                        // When the transfer database has a row for this prefix, its download path
                        // and the item's URI are pointed at the new file. Without a row, the file
                        // is still written and code 1 still results.
                        Cursor cLocalFile = TransferDatabase.getInstance().queryByKey(this.attachment.getPrefix());
                        if (cLocalFile.moveToNext()) {
                            TransferDatabase.getInstance()
                                    .updateDownloadPath(cLocalFile.getLong(cLocalFile.getColumnIndexOrThrow(BaseColumns._ID)),
                                            targetFile.getPath());
                            this.attachment.setUri(targetFile.getPath());
                        }
                        result = 1;
                    } else {
                        result = 2;
                    }
                } else {
                    ContentResolver contentResolver = PrivateDroidApplication.getContext().getContentResolver();
                    Uri externalContentUri = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
                    if (!this.overwrite) {
                        Cursor cursor = contentResolver.query(externalContentUri, new String[]{MediaStore.Downloads.DISPLAY_NAME}, "_display_name LIKE ?", new String[]{fileName}, null);
                        if (cursor != null && cursor.moveToNext()) {
                            return ((AttachmentExportViewModel) this.callback).postResult(new ExportResult(3, this.attachment));
                        }
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                    ContentValues contentValues = new ContentValues();
                    contentValues.put(MediaStore.Downloads.DISPLAY_NAME, fileName);
                    contentValues.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + File.separator + "Northwind Files");
                    // IS_PENDING 1 keeps the new entry hidden from other apps until it is cleared
                    // after the write.
                    contentValues.put(MediaStore.Downloads.IS_PENDING, Integer.valueOf(1));
                    OutputStream outputStream = null;
                    Uri itemUri = null;
                    try {
                        itemUri = contentResolver.insert(externalContentUri, contentValues);
                        if (itemUri == null) {
                            return ((AttachmentExportViewModel) this.callback).postResult(new ExportResult(0, this.attachment));
                        }
                        ParcelFileDescriptor descriptor = contentResolver.openFileDescriptor(itemUri, "w");
                        if (descriptor == null) {
                            return ((AttachmentExportViewModel) this.callback).postResult(new ExportResult(0, this.attachment));
                        }
                        FileOutputStream fileStream = new FileOutputStream(descriptor.getFileDescriptor());
                        fileStream.write(bytes);
                        fileStream.close();
                        descriptor.close();
                        // Publish the entry once its content is written
                        contentValues.clear();
                        contentValues.put(MediaStore.Downloads.IS_PENDING, Integer.valueOf(0));
                        contentResolver.update(itemUri, contentValues, null, null);
                        // The append stream is opened only to check that the entry can be
                        // reopened. A null stream is thrown into the catch below.
                        outputStream = contentResolver.openOutputStream(itemUri, "wa");
                        if (outputStream == null) {
                            throw new IOException("Failed to get output stream.");
                        }
                        return ((AttachmentExportViewModel) this.callback).postResult(new ExportResult(1, this.attachment));
                    } catch (Exception e) {
                        // Any failure after the insert deletes the entry, even after IS_PENDING
                        // was cleared, and posts code 0.
                        if (itemUri != null) {
                            contentResolver.delete(itemUri, null, null);
                        }
                        return ((AttachmentExportViewModel) this.callback).postResult(new ExportResult(0, this.attachment));
                    } finally {
                        if (outputStream != null) {
                            outputStream.close();
                        }
                    }
                }
            } catch (Exception e) {
                // Read errors and legacy write errors land here. result is still 0 at this point,
                // so the post below reports failure.
                Log.e("SaveFileInExtFolder", e.getMessage() + "!");
                e.printStackTrace();
            }
            // The legacy path and caught exceptions post here; the MediaStore path posts and
            // returns inside its own try.
            return ((AttachmentExportViewModel) this.callback).postResult(new ExportResult(result, this.attachment));
        }

        SaveToDownloadsTask(MediaItem attachment, boolean overwrite,
                            ExportResultSink callback) {
            this.attachment = attachment;
            this.overwrite = overwrite;
            this.callback = callback;
        }
    }

    /**
     * Hands the given items to the repository for the active source: a group delete for a group
     * id, a named-item update for a contact phone, or a list delete otherwise.
     */
    public final void saveAttachments(List<MediaItem> tasks) {
        if (this.attachmentId != -1L) {
            this.repository.deleteItemsGroup(tasks, this.attachmentId);
        } else if (this.contactPhone != null) {
            this.repository.updateNamedItems(this.contactPhone, tasks);
        } else {
            this.repository.deleteItemsList(tasks);
        }
    }

    public final int getSourceType() {
        // Source codes are 2 for group, 1 for contact and 3 for all files, with the same
        // precedence as the other dispatchers.
        return attachmentId != -1 ? 2 : contactPhone != null ? 1 : 3;
    }

    public final MutableLiveData getAttachments() {
        MutableLiveData filesLiveData;
        if (this.attachmentId != -1L) {
            filesLiveData = this.repository.loadFilesByGroup(this.attachmentId);
        } else if (this.contactPhone != null) {
            filesLiveData = this.repository.loadFilesByName(this.contactPhone);
        } else {
            filesLiveData = this.repository.loadAllFiles();
        }
        return filesLiveData;
    }

    public final void loadFromIntent(Intent intent) {
        // Both sources are reset first, so a reused ViewModel keeps no source from an earlier
        // intent, and "id" wins if both extras exist. The new LiveData objects replace the old
        // ones, so observers must subscribe after this call.
        this.attachmentId = -1;
        this.contactPhone = null;
        this.resultsLiveData = new MutableLiveData<>();
        this.exportResultLiveData = new MutableLiveData<>();
        if (intent.hasExtra("id")) {
            this.attachmentId = intent.getLongExtra("id", -1L);
        } else if (intent.hasExtra("CONTACT_PHONE_NUMBER_INTENT_EXTRA")) {
            this.contactPhone = intent.getStringExtra("CONTACT_PHONE_NUMBER_INTENT_EXTRA");
        }
        this.repository = ThumbnailCache.getInstance();
    }

    public final int postResult(ExportResult exportResult) {
        // postValue lets pool threads report. The code is returned so that a task's call() can
        // return it directly.
        this.exportResultLiveData.postValue(exportResult);
        return exportResult.getCode();
    }

    public final void requestSettings(MediaItem task) {
        // This export is gated by the server: the fetched setting decides whether
        // SaveToDownloadsTask runs with overwrite false or code 4 is posted.
        AppThreads.getInstance().submit(new SettingsFetchTask(task, this));
    }

    public final MutableLiveData<Map<Integer, MediaItem>> getResults() {
        return this.resultsLiveData;
    }

    public final MutableLiveData<ExportResult> getExportResult() {
        return this.exportResultLiveData;
    }

    public final void loadThumbnail(int position, MediaItem attachment) {
        AppThreads.getInstance().submit(new ThumbnailLoadTask(attachment, position));
    }

    public final void saveToDownloads(MediaItem attachment) {
        // Skips the server check and saves with overwrite true, so a legacy name clash gets a
        // numbered copy.
        AppThreads.getInstance().submit(new SaveToDownloadsTask(attachment, true, this));
    }

    /**
     * Sends the settings request for one pending export. ExportResponseHandler keeps this task so
     * it can reach its attachment and callback when the reply arrives.
     */
    final static class SettingsFetchTask implements Callable<Object> {
        final MediaItem attachment;
        final ExportResultSink callback;

        SettingsFetchTask(MediaItem attachment,
                          ExportResultSink callback) {
            this.attachment = attachment;
            this.callback = callback;
        }

        @Override
        public final Object call() throws Exception {
            ResponseListener responseHandler = new ExportResponseHandler(this);
            AttachmentExportRequest connector = new AttachmentExportRequest(AppPreferences.getInstance().getSettingsManager().getBaseUrl()
                    .concat("settings"), responseHandler);
            connector.execute();
            return null;
        }
    }
}
