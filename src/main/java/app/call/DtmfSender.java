/*
 * Sends a DTMF sequence on its own thread, one INFO per character 200 ms apart, and tracks
 * completion as a percentage. Each digit counts twice toward expectedCount: once right after it is
 * sent, when the thread calls handleResponse with a null message, and once when
 * CallHandler.onInfoReceived passes the matching response. Reaching 100 sends the observer
 * onDtmfSent and wakes the thread, which otherwise waits up to timeoutMs and then reports
 * onDtmfTimeout. The pending map and the counters are guarded by the sender's monitor.
 */
package app.call;

import java.util.Hashtable;

import app.log.Log2;
import message.SipMessage;
import app.call2.CallUtils;
import session.Call;
import session.CallSession;

public final class DtmfSender
{
	private final Call call;
	private final CallHandler handler;
	
	/**
	 * Maps the id returned by sendDtmfInfo to the digit's index, so each response is counted at
	 * most once.
	 */
	private Hashtable pendingDigits;

	private int expectedCount;

	private final Object lock;
	private final long timeoutMs;

	private int progress;

	private int matchedCount;
	private int unmatchedCount;

	public DtmfSender(Call call, CallHandler handler)
	{
		this.expectedCount = 0;
		this.lock = new Object();

		this.progress = 0;

		this.matchedCount = 0;
		this.unmatchedCount = 0;

		this.call = call;
		this.handler = handler;

		this.timeoutMs = 30000;
	}

	public final void sendDigits(String sequence)
	{
		this.pendingDigits = new Hashtable();
		// every digit is counted once when sent and once when its response arrives (set before a response can come)
		this.expectedCount = (2 * sequence.trim().length());

		// Threads are numbered from the shared counter, for example DtmfTransaction-0, then
		// DtmfTransaction-1.
		Thread thread = new Thread(new StringBuilder().append("DtmfTransaction-").append(
				threadCounter++).toString())
		{

			void sendDigits(String sequence)
			{
				CallUtils.appendAndLog(new StringBuilder().append("Sending DTMF string :"), sequence, Log2.infoLevel);

				char[] sequenceChars = sequence.toCharArray();

				for (int i = 0; i != sequenceChars.length; i++)
				{
					Log2.logAt(Log2.debugLevel, new StringBuilder().append(
							"Sending DTMF ").append(sequenceChars[i]).toString());
					synchronized (DtmfSender.this) { // the answer waits until its digit is pending
					String callId = DtmfSender.this.call.sendDtmfInfo(sequenceChars[i]);

					DtmfSender.this.pendingDigits.put(callId, new Integer(
							i));
					}

					DtmfSender.this.handleResponse(DtmfSender.this.call, null); // a later key has its own sender
					try
					{
						Thread.sleep(200L);
					}
					catch (InterruptedException e)
					{
					}
				}

				CallUtils.appendAndLog(new StringBuilder().append("Sent DTMF string :"), sequence, Log2.infoLevel);

				synchronized (DtmfSender.this.lock)
				{
					try
					{
						DtmfSender.this.lock.wait(DtmfSender.this.timeoutMs);
					}
					catch (InterruptedException e)
					{
					}

				}

				// Progress decides the outcome after the wait, whether it ended by notify or after
				// 30 s; a timeout is reported only if this sender's call is still the handler's
				// current call.
				if (DtmfSender.this.progress == 100)
					return;
				CallHandler handlObj = DtmfSender.this.handler;
				if ((DtmfSender.this.call == handlObj.call) && (handlObj.observer != null))
				{
					((app.call2.CallHandler) handlObj.observer).onDtmfTimeout();
				}
			}

			@Override
			public final void run()
			{
				sendDigits(sequence);
			}

		};
		thread.start();
	}

	public final synchronized int handleResponse(CallSession callObj, SipMessage msg)
	{
		if (callObj != this.call)
		{
			return -1;
		}
		// a null message marks a digit as sent, a message is the response to a pending digit
		if (msg != null)
		{
			String contentType = msg.getRequestLine().getValue();
			// A response whose request line value is not pending, or was already matched, changes
			// no counter.
			Object matchingObject = this.pendingDigits.remove(contentType);
			if (matchingObject != null)
			{
				this.matchedCount += 1;
			}
		}
		else
		{
			this.unmatchedCount += 1;
		}
		// For example, with "12" expectedCount is 4: after both sends and one response,
		// (2+1)*100/4 gives 75, and the second response gives 100.
		this.progress = ((this.unmatchedCount + this.matchedCount) * 100 / this.expectedCount);
		if (this.progress == 100)
		{
			if ((callObj == this.handler.call) && (this.handler.observer != null))
			{
				((app.call2.CallHandler) this.handler.observer).onDtmfSent();
			}
			synchronized (this.lock)
			{
				this.lock.notify();
			}
		}
		return this.progress;
	}

	private static int threadCounter = 0;

}
