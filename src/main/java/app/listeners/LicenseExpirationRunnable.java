/*
 * When run, builds and shows the license expiration dialog on LicenseStatusActivity, choosing
 * trial or standard wording from the flag passed in. Confirm goes to
 * GroupChatDeleteConfirmListener kind 2 with the activity and dialog, and abort goes to
 * DialogDismissListener kind 1, which only dismisses. After show, the dialog is resized to 80
 * percent of the activity's visible width.
 */
package app.listeners;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garvirio.android.activity.LicenseStatusActivity;
import com.garvirio.beta.R;

import app.info.AppInfo;

public final class LicenseExpirationRunnable implements Runnable {
	public final LicenseStatusActivity activity;
	public final int trialFlag;

	public void run() {
		LicenseStatusActivity licenseStatusActivity = activity;
		int flag = trialFlag;
		int staticFlag = LicenseStatusActivity.DEFAULT_FLAG;
		// Only the exact value 100 marks a trial; 99 or 101, for example, give the standard text.
		boolean isTrial = 100 == flag ? true : false;
		AlertDialog.Builder builder = new AlertDialog.Builder((Context) licenseStatusActivity);
		LayoutInflater inflater = licenseStatusActivity.getLayoutInflater();
		int layout = R.layout.generic_alert_layout_2_buttons;
		View dialogView = inflater.inflate(layout, null);
		View divider = dialogView.findViewById(R.id.alert_divider);
		// Hides the divider and title with the same visibility value, leaving the body text and
		// buttons.
		int gone = 8;
		divider.setVisibility(gone);
		View title = dialogView.findViewById(R.id.alert_title);
		title.setVisibility(gone);
		builder.setView(dialogView);
		builder.setCancelable(false);
		Dialog alertDialog = builder.create();
		TextView textView = (TextView) dialogView.findViewById(R.id.alert_text);
		String email = licenseStatusActivity.getString(R.string.INFO_EMAIL_ADDRESS);
		String professional = "Professional";
		// Trial wording needs both the trial flag and the Professional edition; either one alone
		// gives the standard text. The support email is formatted into both strings.
		if (isTrial && (AppInfo.getInstance().getEdition().equals(professional) || AppInfo.getInstance().getEdition().equals(professional))) {
			textView.setText(licenseStatusActivity.getString(R.string.QTN_LICENSE_TRIAL_EXPIRATION, email));
		} else {
			textView.setText(licenseStatusActivity.getString(R.string.QTN_LICENSE_EXPIRATION, email));
		}
		Button confirmBtn = (Button) dialogView.findViewById(R.id.alert_confirm_btn);
		GroupChatDeleteConfirmListener confirmListener = new GroupChatDeleteConfirmListener(licenseStatusActivity, alertDialog, 2);
		confirmBtn.setOnClickListener(confirmListener);
		Button abortBtn = (Button) dialogView.findViewById(R.id.alert_abort_btn);
		DialogDismissListener exitListener = new DialogDismissListener((AlertDialog) alertDialog, 1);
		abortBtn.setOnClickListener(exitListener);
		alertDialog.show();
		Rect rect = new Rect();
		// Without an activity window no frame can be measured, so the dialog keeps its default
		// size.
		if (licenseStatusActivity.getWindow() != null) {
			View decor = licenseStatusActivity.getWindow().getDecorView();
			decor.getWindowVisibleDisplayFrame(rect);
			if (alertDialog.getWindow() != null) {
				int rectWidth = rect.width();
				float percentage = 0.8F; // 80%
				// For example, a visible frame 1080 pixels wide gives a dialog 864 pixels wide.
				// The height keeps the window's current value, and the background is made
				// transparent.
				int width = (int) (rectWidth * percentage);
				int height = alertDialog.getWindow().getAttributes().height;
				alertDialog.getWindow().setLayout(width, height);
				alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
			}
		}
		return;
	}

	public LicenseExpirationRunnable(LicenseStatusActivity a, int f) {
		activity = a;
		trialFlag = f;
	}
}
