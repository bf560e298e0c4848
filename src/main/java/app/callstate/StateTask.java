/*
 * Runnable that holds an untyped target and payload and acts according to its mode. In mode 0 it
 * casts them to CallStateMachine and CallState and applies setStatus on whichever thread runs it;
 * setStatusAsync uses this for RINGING.
 */
package app.callstate;

import app.log.Log2;

public final class StateTask implements Runnable
{
	// 0: asyncSetStatus
	public final int mode;
	public final Object target;
	public final String threadName;
	public final Object payload;

	public StateTask(Object target, String threadName, Object payload, int mode)
	{
		this.mode = mode;

		this.target = target;
		this.threadName = threadName;
		this.payload = payload;
	}

	@Override
	public final void run()
	{
		// Any mode other than 0 does nothing.
		switch (mode)
		{
			case 0:
			{
				CallStateMachine machine = (CallStateMachine) target;
				String thread = threadName;
				CallState status = (CallState) payload;
				Log2.logAt(Log2.infoLevel, "[StateMachine] asyncSetStatus from thread " + thread);
				machine.setStatus(status);
				break;
			}
		}
	}
}
