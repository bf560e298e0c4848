/*
 * Receives the outcome of one file's open-slot request and reports it to the owning
 * MessageUploadTask, releasing the shared CountedTask in a finally block. On success it marks the
 * file in TransferDatabase and starts its thumbnail task. Errors either abort the whole send with
 * a message or are collected in owner.errors, which UploadResultTask checks when it completes.
 */
package app.upload;

import com.garvirio.android.PrivateDroidApplication;
import com.garvirio.beta.R;

import java.io.ByteArrayInputStream;

import app.core.ErrorParser;
import app.core.NetworkUtils;
import app.core.StringHolder;
import app.executor.CountedTask;
import app.share.ui.ContactListAdapter;
import net.melsatia.ResultListener;

import org.json.JSONObject;

final class UploadResultHandler implements ResultListener {
	final MessageUploadTask owner;
	final CountedTask task;
	final long fileSize;
	final String fileName;

	@Override
	public final void onComplete() {
		try {
			TransferDatabase.getInstance().updatePreview(2, fileName);
			AttachmentManager.getInstance().startThumbTask(fileName);
		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			task.release();
		}
	}

	@Override
	public final void onError(int code, String err) {
		if (task.isAborted()) {
			return;
		}
		try {
			// A 417 body is JSON of the form {errors:{error:{dailyLimit,remaining}}}, with both
			// values as numeric strings. The message shows the remaining quota, the limit and this
			// file's size, and the return still runs the finally release.
			if (code == 417) {
				JSONObject errObj = new JSONObject(err).getJSONObject("errors").getJSONObject("error");
				long dailyLimit = Long.parseLong(errObj.getString("dailyLimit"));
				long remaining = Long.parseLong(errObj.getString("remaining"));
				String str = String.format(PrivateDroidApplication.getContext().getString(R.string.FILE_OPEN_SLOT_MAX_DAILY_LIMIT_ERROR),
						NetworkUtils.formatSize(remaining), NetworkUtils.formatSize(dailyLimit), NetworkUtils.formatSize(fileSize));
				task.abort();
				owner.resultHandler.onFileSendError(new StringHolder(str));
				return;
			}

			ErrorParser errorParser = new ErrorParser(new ByteArrayInputStream(err.getBytes()));
			int code1 = errorParser.getErrorCode();

			String msg;
			if (code1 == 1) {
				msg = PrivateDroidApplication.getContext().getString(R.string.FILE_TOO_BIG);
			} else {
				msg = PrivateDroidApplication.getContext().getString(R.string.FILE_UPLOAD_ERROR);
			}

			// Error code 1 aborts the whole task at once. Any other parsed code is only added to
			// owner.errors, and the task is not aborted.
			if (code1 == 1) {
				task.abort();
				owner.resultHandler.onFileSendError(new StringHolder(msg));
			} else {
				owner.errors.add(new StringHolder(msg));
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			task.release();
		}
	}

	UploadResultHandler(MessageUploadTask owner, CountedTask task, long fileSize, String fileName) {
		this.owner = owner;
		this.task = task;
		this.fileSize = fileSize;
		this.fileName = fileName;
	}
}
