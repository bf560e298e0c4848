/*
 * Handles the server answer to one upload in a counted batch. onComplete calls updatePreview with
 * 2 for the transfer row and starts its thumbnail task; onError turns the response into a user
 * message, either aborting the batch and notifying the listener or adding the message to the
 * owner's errors list for the final report. Both release the shared CountedTask once, except when
 * onError finds the batch already aborted.
 */
package app.upload;

import com.garvirio.android.PrivateDroidApplication;
import com.garvirio.beta.R;

import java.io.ByteArrayInputStream;

import app.core.ErrorParser;
import app.core.NetworkUtils;
import app.core.StringHolder;
import app.executor.CountedTask;
import net.melsatia.ResultListener;
import app.share.ui.ContactListAdapter;

import org.json.JSONObject;

final class UploadResponseCallback implements ResultListener {
    final String fileKey;
    final long fileSize;
    final CountedTask task;
    final AttachmentSendTask upload;

    @Override
    public final void onComplete() {
        try {
            TransferDatabase transferDb = TransferDatabase.getInstance();
            transferDb.updatePreview(2, fileKey);

            AttachmentManager.getInstance().startThumbTask(fileKey);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Released in finally so the counter advances even if the update or thumbnail start
            // fails.
            this.task.release();
        }
    }

    @Override
    public final void onError(int responseCode, String responseText) {
        // An aborted batch has already reported its error, so this returns without releasing.
        if (this.task.isAborted()) {
            return;
        }

        try {
            if (responseCode == 417) {
                // The body looks like {"errors":{"error":{"dailyLimit":"…","remaining":"…"}}} with
                // numbers as strings; the message is filled with remaining, daily limit and this
                // file's size, in that order.
                JSONObject jsonObject = new JSONObject(responseText).getJSONObject("errors").getJSONObject("error");
                long dailyLimit = Long.parseLong(jsonObject.getString("dailyLimit"));
                long remaining = Long.parseLong(jsonObject.getString("remaining"));

                String error = PrivateDroidApplication.getContext().getString(R.string.FILE_OPEN_SLOT_MAX_DAILY_LIMIT_ERROR);
                String errorMessage = String.format(error, NetworkUtils.formatSize(remaining), NetworkUtils.formatSize(dailyLimit), NetworkUtils.formatSize(fileSize));
                task.abort();
                ((ContactListAdapter) this.upload.listener).onFileSendError(new StringHolder(errorMessage));
                // The return still runs the finally block, so the aborted task is released too.
                return;
            }else {
                // Code 1 from the XML error body means the file is too big and aborts the batch;
                // any other code queues a generic message.
                int parseErrorString = new ErrorParser(new ByteArrayInputStream(responseText.getBytes())).getErrorCode();
                String errorMessage = parseErrorString == 1 ? PrivateDroidApplication.getContext().getString(R.string.FILE_TOO_BIG) :
                        PrivateDroidApplication.getContext().getString(R.string.FILE_UPLOAD_ERROR);
                if (parseErrorString == 1) {
                    task.abort();
                    ((ContactListAdapter) upload.listener).onFileSendError(new StringHolder(errorMessage));
                } else {
                    upload.errors.add(new StringHolder(errorMessage));
                }
                return;
            }

        } catch (Exception ex) {
            // A parse failure is only logged; nothing about this file reaches the listener.
            ex.printStackTrace();
        } finally {
            this.task.release();
        }
    }

    UploadResponseCallback(AttachmentSendTask attachmentSendTask, CountedTask countedTask, long sizeCandidate, String resolvedKey) {
        this.upload = attachmentSendTask;
        this.task = countedTask;
        this.fileSize = sizeCandidate;
        this.fileKey = resolvedKey;
    }
}
