package attachment;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.OpenableColumns;

import java.lang.ref.WeakReference;

import app.log.Log2;
import app.thumbnail.ThumbnailCache;
import app.upload.AttachmentManager;

/**
 * Reads a picked or captured file's name, size and type, makes a thumbnail of a picture or video when asked,
 * turns a camera picture upright, and hands the file to the callback.
 */
public final class FileSaveTask extends AsyncTask<Void, Void, Boolean> {
    private static final int THUMBNAIL_SIZE = 96;

    private final WeakReference<Activity> activityRef;
    private final Uri uri;
    private final boolean withThumbnail;
    private final FileTaskCallback callback;
    private final Object recipient;
    private final boolean fromCamera;
    private String fileName;
    private long fileSize;
    private String mimeType;
    private Bitmap thumbnail;

    public FileSaveTask(Activity activity, Uri uri, boolean withThumbnail, FileTaskCallback callback,
                        Object recipient, boolean fromCamera) {
        this.activityRef = new WeakReference<>(activity);
        this.uri = uri;
        this.withThumbnail = withThumbnail;
        this.callback = callback;
        this.recipient = recipient;
        this.fromCamera = fromCamera;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        Activity activity = activityRef.get();
        if (activity == null || uri == null) {
            return false;
        }
        ContentResolver resolver = activity.getContentResolver();
        try (Cursor cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE},
                null, null, null)) {
            if (cursor == null || !cursor.moveToFirst()) {
                return false;
            }
            fileName = cursor.getString(0);
            fileSize = cursor.getLong(1);
        } catch (Exception e) {
            Log2.logError("Unable to read the file for " + recipient, e);
            return false;
        }
        mimeType = resolver.getType(uri);
        if (mimeType == null) {
            mimeType = "application/octet-stream";
        }
        if (withThumbnail) {
            try {
                if (mimeType.startsWith("image")) {
                    Bitmap picture = ThumbnailCache.decodeFromUri(activity, uri);
                    if (fromCamera) {
                        picture = AttachmentManager.rotateByExif(picture, uri);
                    }
                    thumbnail = ThumbnailUtils.extractThumbnail(picture, THUMBNAIL_SIZE, THUMBNAIL_SIZE);
                } else if (mimeType.startsWith("video")) {
                    thumbnail = ThumbnailCache.extractVideoFrame(activity, uri);
                }
            } catch (Throwable e) {
                Log2.logError("Unable to make the thumbnail", e);
            }
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean ready) {
        if (ready) {
            callback.onFileReady(uri, fileName, fileSize, mimeType, thumbnail);
        } else {
            callback.onTaskCancelled();
        }
    }
}
