/*
 * Runs on the thread of the Handler that RingingState builds, after
 * RingingState.postDialogCreation posts a message to it. It finishes any showing call-progress
 * screen, records whether the app is in the foreground, and then presents the incoming call. If
 * the lock screen is the current activity it calls acceptCall, which moves the machine to
 * disconnecting; on Android 10+ in the background it shows a notification; otherwise it starts the
 * dialog activity. The message's Boolean then decides whether the ringtone plays.
 */
package app.callstate;

import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.garvirio.android.PrivateDroidApplication;
import com.garvirio.android.activity.AppLockedActivity;
import com.garvirio.android.activity.CallProgressActivity;
import com.garvirio.android.activity.IncomingCallDialogActivity;
import com.garvirio.android.activity.InsertPinActivity;
import com.garvirio.beta.R;

import app.core.ForegroundTracker;
import app.crash.SipSettingsHelper;
import app.listeners.CallProgressNotifier;
import app.call.audio.AppSecurityController;
import app.call.audio.SoundPlayer;
import address.NameAddress;
import app.dialog.NotificationHelper;
import app.log.Log2;
import app.call2.CallInfo;

public final class IncomingCallHandler implements Handler.Callback
{
	public final RingingState ringingState;

	public IncomingCallHandler(RingingState ringingState)
	{
		this.ringingState = ringingState;
	}

	@Override
	public final boolean handleMessage(Message msg)
	{
		RingingState ringingState = this.ringingState;

		// Close the CallProgressActivity if it is currently showing
		if (AppSecurityController.getInstance().isActivityShowing(CallProgressActivity.class))
		{
			CallProgressNotifier.getInstance().requestFinish();
		}

		// Store whether the app is currently in the foreground
		SipSettingsHelper.getInstance().setAppOnForeground(ForegroundTracker.getInstance().isInForeground());

		// msg.obj is the Boolean set by postDialogCreation; RingingState.onEnter always passes
		// true.
		Boolean startRingtone = (Boolean) msg.obj;
		String incomingNumber = CallInfo.getInstance().getCallNumber();

		Intent dialogIntent = new Intent();
		// callerInfo comes from RingingState.setCallInfo; the display-name extra is added only
		// when it is non-null, while the number extra is always added.
		NameAddress callerInfo = ringingState.callerInfo;
		if (callerInfo != null)
		{
			dialogIntent.putExtra("CALLER_DISPLAY_NAME", callerInfo.getDisplayName());
		}
		dialogIntent.putExtra("CALLER_NUMBER", incomingNumber);
		dialogIntent.setClass(PrivateDroidApplication.getContext(), IncomingCallDialogActivity.class);
		dialogIntent.setAction(IncomingCallDialogActivity.class.getName());
		// NEW_TASK is needed because the activity is started from the application context rather
		// than an activity.
		dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

		if (PrivateDroidApplication.getCurrentActivity() instanceof AppLockedActivity)
		{
			// The app is locked, so the call is ended instead of showing the IncomingCallDialogActivity.
			ringingState.acceptCall();
		}
		else
		{
			// On Android 10+ with the app in background, a notification is shown instead of the dialog
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !ForegroundTracker.getInstance().isInForeground())
			{
				NotificationHelper.getInstance().showIncomingCall(incomingNumber);
			}
			else
			{
				Log2.logAt(Log2.infoLevel, "IncomingCallDialogActivity creation : intent sent!");
				PrivateDroidApplication.getContext().startActivity(dialogIntent);
			}
		}
		// The current activity is read again after the dialog or notification was dispatched, so a
		// PIN screen still on top is finished.
		if (PrivateDroidApplication.getCurrentActivity() instanceof InsertPinActivity)
		{
			Log2.logAt(Log2.infoLevel, "IncomingCallDialogActivity creation : InsertPin on top - close it!");
			PrivateDroidApplication.getCurrentActivity().finish();
		}

		if (startRingtone)
		{
			try
			{
				SoundPlayer.getInstance().playRingtone();
			}
			catch (Exception e)
			{
				Log2.logError("RingingStatus Exception startRingtone", e);

				NotificationHelper.getInstance().showToastFromRes(R.string.BB_TEXT_AUDIO_SUBSYSTEM_ERROR);
				// The transition is scheduled on the machine's timer rather than run here, and the
				// end status is set right after.
				ringingState.stateMachine.setStatusAsync(ringingState.stateMachine.disconnectingState);
				CallInfo.getInstance().setEndCallStatus(99);
			}
		}
		// Returning false lets the Handler's own handleMessage run too, which the plain Handler
		// built in RingingState does not override.
		return false;
	}
}
