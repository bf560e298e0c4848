/*
 * Dialog button listener with two uses. Code 0 passes a CallProgressActivity to refreshCallState.
 * Any other code cancels an ImagePreviewTask and dismisses the dialog.
 */
package app.listeners;

import android.content.DialogInterface;
import android.os.AsyncTask;

import app.preview.ImagePreviewTask;

import com.garvirio.android.activity.CallProgressActivity;

public final class TaskCancelListener implements DialogInterface.OnClickListener {
	public final int action;
	public final Object target;

	public TaskCancelListener(Object target, int action) {
		this.action = action;
		this.target = target;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		switch (action) {
		case 0:
			CallProgressActivity.refreshCallState((CallProgressActivity) target);
			return;
		default: {
			AsyncTask task = (ImagePreviewTask) target;
			// Passing false does not interrupt a doInBackground that is already running. The task
			// stops early only if it checks isCancelled, and onCancelled runs in place of
			// onPostExecute.
			task.cancel(false);
			dialog.dismiss();
			return;
		}
		}
	}
}
