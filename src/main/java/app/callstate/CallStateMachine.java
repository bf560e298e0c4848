package app.callstate;

import android.content.Context;
import android.net.wifi.WifiManager;

import androidx.lifecycle.MutableLiveData;

import com.garvirio.android.PrivateDroidApplication;

import java.util.Timer;
import java.util.TimerTask;

import app.call2.CallUtils;
import app.config.ConfigSection;
import app.context.AppPreferences;
import app.log.Log2;

/**
 * This is the state machine managing the status transitions.
 * It also runs timers expiring after a certain amount of time on some states, and manage transitions when such timeouts occur on such states.
 */
public final class CallStateMachine
{
	private final Object lock = new Object();

	private CallState currentState;

	private TimerTask timeoutTask;

	private MutableLiveData<CallState> statusLiveData;

	/**
	 * One Timer thread runs both the status timeouts and the non-ringing async transitions, one at
	 * a time in scheduling order.
	 */
	private final Timer timer = new Timer();

	public final InvalidLicenseStatus idleState;

	public final DialingStatus dialingState;

	public final RingingState ringingState;

	public final IdleStatus registeringState;

	public final ConnectingCallStatus connectingState;

	public final SecuringState securingState;

	public final SecureState secureState;

	public final HangingUpStatus disconnectingState;

	public final TimeoutStatus offlineState;

	public final InvalidLicenseStatus defaultState;

	private WifiManager.WifiLock wifiLock;

	public CallStateMachine()
	{
		ConfigSection callStateHandlingSettings = AppPreferences.getInstance().getSettingsManager().getConfig().getCallStateHandlingSettings();

		this.offlineState = new TimeoutStatus(this);
		this.registeringState = new IdleStatus(this);
		this.idleState = new InvalidLicenseStatus(this);

		// Settings are in seconds; multiplying by 1000L gives milliseconds as a long, so 30
		// becomes 30000.
		long timeout = callStateHandlingSettings.getDialingTimeout() * 1000L;
		this.dialingState = new DialingStatus(timeout, this);

		timeout = callStateHandlingSettings.getRingingTimeout() * 1000L;
		this.ringingState = new RingingState(timeout, this);

		timeout = callStateHandlingSettings.getConnectingTimeout() * 1000L;
		this.connectingState = new ConnectingCallStatus(timeout, this);

		timeout = callStateHandlingSettings.getSecuringTimeout() * 1000L;
		this.securingState = new SecuringState(timeout, this);

		this.secureState = new SecureState(this);

		timeout = callStateHandlingSettings.getDisconnectingTimeout() * 1000L;
		this.disconnectingState = new HangingUpStatus(timeout, this);

		// Must be assigned before setStatus below. With currentState still null, no onExit runs
		// and the default status gets onEnter(null).
		this.defaultState = this.idleState;

		setStatus(this.defaultState);
	}

	/**
	 * Acquire a high-performance WIFI lock.
	 */
	final void acquireWifiLock()
	{
		WifiManager wifiManager = (WifiManager) PrivateDroidApplication.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (wifiManager != null)
		{
			wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "PGSM");
			wifiLock.acquire();
		}
		Log2.logAt(Log2.infoLevel, "[StateMachine] WifiLock acquired");
	}

	/**
	 * Execute state transition in separate thread.
	 */
	public final void setStatusAsync(final CallState state)
	{
		final String threadName = Thread.currentThread().getName();
		// RINGING transitions get their own thread instead of waiting behind tasks queued on the
		// shared timer.
		if(state.getName().equals("RINGING"))
		{
			// Ringing: use a dedicated thread
			new Thread(new StateTask(this, threadName, state, 0)).start();
		}
		else
		{
			TimerTask task = new TimerTask()
			{
				@Override
				public final void run()
				{
					java.util.logging.Level level = Log2.infoLevel;
					CallUtils.appendAndLog(new StringBuilder("[StateMachine] asyncSetStatus from thread "), threadName, level);
					setStatus(state);
				}
			};
			// The task still has to take the lock, so it runs only after any transition in
			// progress has finished.
			timer.schedule(task, 0L);
		}
	}

	public final MutableLiveData getStatusLiveData()
	{
		if (statusLiveData == null)
		{
			statusLiveData = new MutableLiveData<>(currentState);
		}
		return statusLiveData;
	}

	/**
	 * Returns true if there is an ongoing call, otherwise false.
	 */
	public final boolean isBusy()
	{
		synchronized (lock)
		{
			// if the user is going on in a call or is just on the phone, he MUST be considered busy.
			return isInCallState() || isCurrent(secureState);
		}
	}


	/**
	 * Check if the current status equals the given status.
	 *
	 * @param state the status to compare
	 * @return true if the status matches, otherwise false
	 */
	public final boolean isCurrent(CallState state)
	{
		synchronized (lock)
		{
			return currentState != null && currentState.matches(state);
		}
	}

	/**
	 * Convenience method to check if the current status is in-call.
	 */
	public final boolean isInCallState()
	{
		synchronized (lock)
		{
			// The nested isCurrent calls re-enter the same monitor, which is allowed because Java
			// monitors are reentrant.
			return isCurrent(dialingState) ||
					isCurrent(ringingState) ||
					isCurrent(connectingState) ||
					isCurrent(securingState) ||
					isCurrent(disconnectingState);
		}
	}

	/**
	 * Release WIFI lock.
	 */
	final void releaseWifiLock()
	{
		// Checking isHeld makes a repeated release, or one without a prior acquire, a no-op.
		if (wifiLock != null && wifiLock.isHeld())
		{
			wifiLock.release();
		}
		Log2.logAt(Log2.infoLevel, "[StateMachine] WifiLock released");
	}

	/**
	 * Manages a state transition.
	 * <p>
	 * If a timeout task is already running, that is cancelled.
	 * A null new status falls back to the default status.
	 * On exit, it calls {@link CallState#onExit(CallState)} on the exiting state
	 * Then, if the new status has timeout feature, it schedules its timeout.
	 * Finally it calls {@link CallState#onEnter(CallState)} on the new status.
	 */
	public final void setStatus(CallState newState)
	{
		synchronized (lock)
		{
			if (statusLiveData == null)
			{
				statusLiveData = new MutableLiveData<>(currentState);
			}
			Log2.logAt(Log2.infoLevel, "[StateMachine] transitioning from status " + currentState + " to status " + newState);
			// A null status comes from onTimeout implementations that return one, as documented on
			// CallState.
			if (newState == null)
			{
				Log2.logAt(Log2.warningLevel, "Wrong status!!!. Going to DEFAULT");
				newState = defaultState;
				statusLiveData.postValue(newState);
			}
			// Cancelling keeps a pending timeout of the previous status from firing after the
			// change.
			if (timeoutTask != null)
			{
				timeoutTask.cancel();
			}
			if (currentState != null)
			{
				Log2.logAt(Log2.infoLevel, "[StateMachine] exiting status " + currentState);
				currentState.onExit(newState);
				Log2.logAt(Log2.infoLevel, "[StateMachine] exited status " + currentState);
			}
			if (newState.getTimeout() > 0L)
			{
				timeoutTask = new StateTimeoutTask(newState);

				Log2.logAt(Log2.infoLevel, "[StateMachine] scheduling " + newState + " timeout in " + newState.getTimeout() + " millis");
				// Scheduled before onEnter, so the timer runs even if onEnter returns early.
				timer.schedule(timeoutTask, newState.getTimeout());
			}
			Log2.logAt(Log2.infoLevel, "[StateMachine] entering status " + newState);
			// onEnter receives the previous status and runs before currentState changes, so
			// getStatus still reports the old one meanwhile. A transition requested from onEnter
			// must go through setStatusAsync, or this assignment would overwrite it.
			newState.onEnter(currentState);
			currentState = newState;
			// postValue delivers on the main thread later. If several values are posted before it
			// runs, observers see only the last.
			statusLiveData.postValue(currentState);
			Log2.logAt(Log2.infoLevel, "[StateMachine] entered status " + currentState);
		}
	}

	public final CallState getStatus()
	{
		return currentState;
	}

	/**
	 * Reacts when a status timeout occurs.
	 * It invokes the {@link CallStateMachine#setStatus(CallState)} on the new status.
	 */
	final class StateTimeoutTask extends TimerTask
	{
		private final CallState state;

		StateTimeoutTask(CallState state)
		{
			this.state = state;
		}

		@Override
		public final void run()
		{
			Log2.logAt(Log2.infoLevel, new StringBuilder("[StateMachine] timing out status ").append(state).toString());
			// Holding the lock across onTimeout and setStatus keeps any other transition from
			// running between them. The monitor is reentrant, so setStatus can lock it again.
			synchronized (lock)
			{
				CallState nextStatus = state.onTimeout();
				Log2.logAt(Log2.infoLevel, "[StateMachine] timed out status " + state);
				setStatus(nextStatus);
			}
		}
	}

}
