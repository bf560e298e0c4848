/*
 * Handles the outcome of a server request for an EncryptFileTask. Success updates the transfer row
 * for the task's encryptedName and starts its thumbnail task. Errors become toasts posted to the
 * activity's UI thread.
 */
package app.upload;

import android.app.Activity;

import com.garvirio.beta.R;

import java.io.ByteArrayInputStream;

import net.melsatia.ResultListener;
import app.core.ErrorParser;
import app.core.NetworkUtils;

import org.json.JSONObject;

final class SlotRequestCallback implements ResultListener {

    final EncryptFileTask task;

    final Activity activity;

    SlotRequestCallback(EncryptFileTask task, Activity activity) {
        this.task = task;
        this.activity = activity;
    }

    /**
     * Both steps share one try, so if updatePreview throws, the thumbnail task is not started.
     */
    @Override
    public void onComplete() {
        try {
            TransferDatabase.getInstance().updatePreview(2, task.encryptedName);
            AttachmentManager.getInstance().startThumbTask(task.encryptedName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onError(final int responseCode, final String responseText) {
        try {
            // A 417 response carries JSON with errors.error.dailyLimit and remaining as numeric
            // strings, formatted with the task's file size into the daily-limit message.
            if(responseCode == 417) {
                final JSONObject responseObject = new JSONObject(responseText);
                JSONObject error = responseObject.getJSONObject("errors").getJSONObject("error");
                long allowed = Long.parseLong(error.getString("dailyLimit"));
                long remaining = Long.parseLong(error.getString("remaining"));
                final String errorMessage = String.format(
                        activity.getString(R.string.FILE_OPEN_SLOT_MAX_DAILY_LIMIT_ERROR),
                        NetworkUtils.formatSize(remaining),
                        NetworkUtils.formatSize(allowed),
                        NetworkUtils.formatSize(task.fileSize));
                activity.runOnUiThread(new ShowToastRunnable(activity, errorMessage));
            } else {
                // Any other code is parsed by ErrorParser from the response bytes, and that code
                // picks the toast text.
                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(responseText.getBytes());
                ErrorParser parser = new ErrorParser(byteArrayInputStream);
                int errorCode = parser.getErrorCode();
                activity.runOnUiThread(new UploadErrorToastRunnable(activity, errorCode));
            }
        } catch (Exception e) {
            // Parse failures, such as malformed JSON or numbers, are only printed, so no toast
            // appears.
            e.printStackTrace();
        }
    }
}
