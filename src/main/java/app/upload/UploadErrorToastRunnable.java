/*
 * Runnable that shows a long toast chosen by error code: 1 gives the file-too-big text, and any
 * other code gives the generic upload error.
 */
package app.upload;

import android.app.Activity;
import android.widget.Toast;

import com.garvirio.beta.R;

public final class UploadErrorToastRunnable implements Runnable {

    public final int errorCode;

    public final Activity activity;

    public UploadErrorToastRunnable(Activity activity, int errorCode) {
        this.errorCode = errorCode;
        this.activity = activity;
    }

    @Override
    public void run() {
        int textRes = errorCode == 1 ? R.string.FILE_TOO_BIG : R.string.FILE_UPLOAD_ERROR;
        Toast.makeText(activity, textRes, Toast.LENGTH_LONG).show();
    }
}
