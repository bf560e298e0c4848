/*
 * Turns the server's settings reply into the next export step. Only an HTTP 200 reply whose
 * decrypted JSON field "value" equals "true", ignoring case, submits a SaveToDownloadsTask with
 * overwrite false. Any other status, a decrypt or JSON error, or onFailure posts code 4 for the
 * attachment.
 */
package app.attachment;

import app.core.StringCipher;
import app.invite.ResponseListener;
import app.log.Log2;
import app.threads.AppThreads;

import java.net.HttpURLConnection;
import java.util.logging.Level;

import org.json.JSONObject;

final class ExportResponseHandler implements ResponseListener {
    final AttachmentExportViewModel.SettingsFetchTask task;

    ExportResponseHandler(AttachmentExportViewModel.SettingsFetchTask task) {
        this.task = task;
    }

    @Override
    public final void onBegin() {
    }

    @Override
    public final void onResponse(int responseCode, byte[] responseBody) {
        if (responseCode == HttpURLConnection.HTTP_OK) {
            try {
                // The body becomes a String in the platform default charset and is decrypted as
                // IV-prefixed text, the counterpart of the request's random-IV encryption. The
                // plaintext is logged at INFO.
                String bodyDecrypted = StringCipher.decryptWithIvPrefix(new String(responseBody));
                Log2.logAt(Level.INFO, "ATTACHMENT_EXPORT: " + bodyDecrypted);
                JSONObject jsonObject = new JSONObject(bodyDecrypted);
                String value = jsonObject.getString("value");
                if (value.equalsIgnoreCase("true")) {
                    AppThreads.getInstance().submit(new AttachmentExportViewModel.SaveToDownloadsTask(task.attachment, false, task.callback));
                } else {
                    ((AttachmentExportViewModel) task.callback).postResult(new ExportResult(4, task.attachment));
                }
            } catch (Exception e) {
                e.printStackTrace();
                ((AttachmentExportViewModel) task.callback).postResult(new ExportResult(4, task.attachment));
            }
        } else {
            ((AttachmentExportViewModel) task.callback).postResult(new ExportResult(4, task.attachment));
        }
    }

    @Override
    public final void onFailure(int responseCode, Exception reason, byte[] responseBody) {
        ((AttachmentExportViewModel) task.callback).postResult(new ExportResult(4, task.attachment));
    }

    @Override
    public final void onEnd() {
    }
}
