/*
 * Securing step, state id 4, whose timeout comes from the connecting settings. onEnter acts only
 * when arriving from connecting: with audio format two it moves on to secure at once, otherwise it
 * shows the securing label and waits. Expiry leads to disconnecting.
 */
package app.callstate;

import com.garvirio.beta.R;

import java.util.logging.Level;

import app.listeners.CallProgressNotifier;
import app.log.Log2;
import app.context.AppPreferences;

public final class SecuringState extends CallState
{
	SecuringState(long timeout, CallStateMachine stateMachine)
	{
		super(4, timeout, stateMachine);
	}

	/**
	 * @param incomingStatus The status from which a transition is made
	 */
	@Override
	public final void onEnter(CallState incomingStatus)
	{

		if (!incomingStatus.matches(stateMachine.connectingState))
		{
			Log2.logAt(Level.WARNING, new StringBuilder("Not coming from CONNECTING_CALL - trying to enter into state ").append(getName()).toString());
			return;
		}

		if (AppPreferences.getInstance().getSettingsManager().getConfig().getSipAccount().isAudioFormatTwo())
		{
			// Async on purpose: a direct setStatus would finish before the outer setStatus assigns
			// currentState, which would then overwrite secure with securing.
			stateMachine.setStatusAsync(stateMachine.secureState);
		}
		else
		{
			CallProgressNotifier.getInstance().setState(R.string.QTN_CALLSTATUS_SECURING_LABEL);
		}
	}

	@Override
	public final void onExit(CallState nextStatus)
	{
	}

	@Override
	public final CallState onTimeout()
	{
		// Reached only if no other transition cancelled this state's timer first.
		return stateMachine.disconnectingState;
	}

}
