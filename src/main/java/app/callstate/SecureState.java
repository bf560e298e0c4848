package app.callstate;

import com.garvirio.beta.R;

import app.call2.CallHandler;
import app.call2.CallInfo;
import app.listeners.CallProgressNotifier;

public final class SecureState extends CallState
{
	SecureState(CallStateMachine stateMachine)
	{
		// Id 7 is SECURE. A timeout of 0 means no timer is scheduled, so the machine never reaches
		// onTimeout.
		super(7, 0L, stateMachine);
	}

	/**
	 * Updates the call progress label and records the call start time.
	 *
	 * @param incomingStatus the status from which the transition is made
	 */
	@Override
	public final void onEnter(CallState incomingStatus)
	{
		CallHandler.getInstance().stopAudioStream();

		CallProgressNotifier.getInstance().setState(R.string.QTN_CALLSTATUS_SECURE_CALL_LABEL);

		CallInfo.getInstance();
		// Marks the start time of the secure call.
		CallInfo.getInstance().setTimestamp(System.currentTimeMillis());
	}

	/**
	 * @param nextState the status to which the transition is made
	 */
	@Override
	public final void onExit(CallState nextState)
	{
		CallInfo.getInstance();
	}

	/**
	 * Never called as timeout value set to 0.
	 */
	@Override
	public final CallState onTimeout()
	{
		return null;
	}

}
