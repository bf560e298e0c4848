package app.callstate;

/**
 * Defines the methods to be implemented by any status.
 */
public abstract class CallState
{
	/**
	 * Indexed by stateId, so this order fixes each id's name: id 3 reads CONNECTING_CALL and id 7
	 * reads SECURE.
	 */
	private static final String[] stateNames = new String[] { "ONLINE", "DIALING", "RINGING", "CONNECTING_CALL", "SECURING", "HANGING-UP", "REGISTERING", "SECURE", "OFFLINE" };

	/**
	 * The timeout value for a status.
	 */
	private final long timeoutMillis;

	/**
	 * Numeric Id for the status.
	 */
	private final int stateId;

	/**
	 * The reference to the CallStateMachine instance.
	 * It is used to have the access to the CallStateMachine.
	 */
	protected CallStateMachine stateMachine;

	public CallState(int stateId, long timeoutMillis, CallStateMachine stateMachine)
	{
		this.stateMachine = stateMachine;
		// The bound 8 is the last index of stateNames, so getName can never go out of range.
		if (stateId < 0 || stateId > 8)
		{
			throw new IllegalArgumentException("Invalid state: ".concat(String.valueOf(stateId)));
		}
		this.stateId = stateId;
		this.timeoutMillis = timeoutMillis;
	}

	/**
	 * Checks whether the given status has the same id as this one.
	 *
	 * @param newState the status to compare
	 */
	public final boolean matches(CallState newState)
	{
		// Compares ids only, unlike equals, which also requires the same class.
		return newState != null && newState.stateId == this.stateId;
	}

	@Override
	public final boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		else
		{
			if (obj == null)
			{
				return false;
			}
			if (getClass() != obj.getClass())
			{
				return false;
			}
			CallState other = (CallState) obj;
			return this.stateId == other.stateId;
		}
	}

	/**
	 * Return the textual name for the status.
	 */
	public final String getName()
	{
		return stateNames[stateId];
	}

	public final int getId()
	{
		return stateId;
	}

	/**
	 * A value of zero or less means the machine schedules no timer for this status.
	 */
	public long getTimeout()
	{
		return timeoutMillis;
	}

	public abstract void onEnter(CallState newState);

	public abstract void onExit(CallState newState);

	/**
	 * Method that manages the timeout occurring on a status.
	 *
	 * @return the status to move to; null moves to the default status
	 */
	public abstract CallState onTimeout();

	@Override
	public final int hashCode()
	{
		int p = 31;
		int result = 1;
		// Depends only on the id, as equals does; id 2 hashes to 31 + 2 = 33.
		result = p * result + stateId;
		return result;
	}

	@Override
	public final String toString()
	{
		return getName();
	}
}
