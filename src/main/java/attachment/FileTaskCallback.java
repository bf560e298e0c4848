package attachment;

import android.graphics.Bitmap;
import android.net.Uri;

/** Told when a picked or captured file is ready to be sent, or could not be read. */
public interface FileTaskCallback {
    void onFileReady(Uri uri, String fileName, long fileSize, String mimeType, Bitmap thumbnail);

    void onTaskCancelled();
}
