package app.callstate;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.garvirio.android.PrivateDroidApplication;
import com.garvirio.android.activity.IncomingCallDialogActivity;
import com.garvirio.android.activity.MainActivity;

import com.garvirio.android.activity.BaseFragmentActivity;
import app.call.audio.SoundPlayer;
import app.call2.CallHandler;
import app.call2.CallInfo;
import address.NameAddress;
import app.contacthistory.ui.HistoryCache;
import app.log.Log2;

public final class RingingState extends CallState
{
	/**
	 * Associated voip call.
	 */
	protected app.call.CallHandler callDetails;

	/**
	 * Phone number of the caller.
	 */
	protected String phoneNumber;

	/**
	 * Caller info of the caller.
	 */
	protected NameAddress callerInfo;

	/**
	 * Used internally to store the incoming call for recording purposes.
	 */
	private CallHandler callSession;

	/**
	 * Track if the user has answered to the incoming call.
	 */
	private boolean answered = false;

	private IncomingCallDialogActivity dialogActivity;

	/**
	 * The Handler binds to the Looper of the thread that constructs this status, so that thread
	 * must have one.
	 */
	private final Handler mHandler = new Handler(new IncomingCallHandler(this));

	private static int threadCount;

	RingingState(long timeout, CallStateMachine stateMachine)
	{
		super(2, timeout, stateMachine);
	}


	/**
	 * Process incoming call event: setup the CallInfo object.
	 */
	@Override
	public final void onEnter(CallState incomingStatus)
	{
		// setCallInfo must have run for this call first, because callerInfo and callDetails are
		// dereferenced without null checks.
		String incomingNumber = callerInfo.getAddress().getNumber();
		CallInfo.getInstance().setCallNumber(incomingNumber);
		CallInfo.getInstance().setCallId(callerInfo.getDisplayName());

		// we stop any audio track playback if an incoming call is being received
		PrivateDroidApplication.stopEntropyCapture();
		Context ctx = PrivateDroidApplication.getContext();
		Intent i = new Intent();
		i.setAction("com.android.music.musicservicecommand");
		i.putExtra("command", "stop");
		ctx.sendBroadcast(i);

		// manage incoming call
		callDetails.cancelCall();
		postDialogCreation(true);
	}

	/**
	 * @param nextStatus The status to which a transition from RINGING is made
	 */
	@Override
	public final void onExit(CallState nextStatus)
	{
		if (dialogActivity != null)
		{
			dialogActivity.finish();
		}

		// Id 3 is CONNECTING_CALL. Any other next status returns the user to MainActivity and
		// finishes the current activity.
		if (nextStatus.getId() != 3)
		{
			Activity activity = PrivateDroidApplication.getCurrentActivity();
			Context ctx = activity != null ? activity : PrivateDroidApplication.getContext();

			ctx.startActivity(BaseFragmentActivity.createIntent(ctx, MainActivity.class));
			if (activity != null)
			{
				activity.finish();
			}
		}
		SoundPlayer.getInstance().stopSound();

		// Going on to connecting means the call continues, so no call end is recorded.
		if (nextStatus != stateMachine.connectingState)
		{
			recordCallEnd();
		}
	}

	private void recordCallEnd()
	{
		// populate CallInfo object
		String callerNumber = callerInfo.getAddress().getNumber();
		CallInfo callInfoObject = CallInfo.getInstance();

		callInfoObject.setCallNumber(callerNumber);
		callInfoObject.setTimestamp(System.currentTimeMillis());
		callInfoObject.setEndCallStatus(1);

		if (answered)
		{
			HistoryCache.getInstance().recordMissedCall();
		}
		else
		{
			HistoryCache.getInstance().recordLastCall();
		}
	}

	/**
	 * Handle ringing timeout.
	 */
	@Override
	public final CallState onTimeout()
	{
		SoundPlayer.getInstance().stopSound();
		if (dialogActivity != null)
		{
			dialogActivity.finish();
		}

		// Requires the callSession given to setCallInfo; a null one would throw here.
		callSession.stopTalking();
		return stateMachine.registeringState;
	}

	/**
	 * Cancel the ongoing incoming call after the caller hangs up.
	 */
	public final void cancelRinging()
	{
		SoundPlayer.getInstance().stopSound();
		callSession.storeCallerHash(callDetails, callerInfo, phoneNumber);
	}

	/**
	 * Set caller details.
	 */
	public final void setCallInfo(app.call.CallHandler callDetails, NameAddress callerInfo, String phoneNumber, CallHandler callSession)
	{
		this.callDetails = callDetails;
		this.callerInfo = callerInfo;
		this.phoneNumber = phoneNumber;
		this.callSession = callSession;
		// Reset for each new call so an earlier answer does not carry over.
		this.answered = false;
	}

	/**
	 * Marks the call as answered and moves to the disconnecting status.
	 */
	public final void acceptCall()
	{
		// Set before the transition is queued, so recordCallEnd in onExit reads it.
		this.answered = true;
		stateMachine.setStatusAsync(stateMachine.disconnectingState);
		SoundPlayer.getInstance().stopSound();
	}

	/**
	 * Manage incoming call using a dedicated thread
	 */
	public final void postDialogCreation(final boolean startRingtone)
	{
		// Each posting thread gets a distinct name such as Ringing-0 or Ringing-1. The message
		// itself is handled on the Handler's Looper, not on this thread.
		new Thread(new StringBuilder("Ringing-").append(threadCount++).toString())
		{
			@Override
			public final void run()
			{
				Log2.logAt(Log2.debugLevel, "Post the IncomingCallDialogActivity creation");
				Message msg = new Message();
				msg.obj = startRingtone;
				mHandler.sendMessage(msg);
			}
		}.start();
	}

	public final void setDialogActivity(IncomingCallDialogActivity activity)
	{
		this.dialogActivity = activity;
	}

}
