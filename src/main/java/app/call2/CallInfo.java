/*
 * Holds the state of the current call in one lazily created shared instance: number, id,
 * direction, conference, three-way, hold and transfer flags, talk times, end status and call type.
 * Callers fill it through the setters and mark methods, time the talk with startTalk and endTalk,
 * and clear it with reset for the next call; toString renders the whole record for logs.
 */
package app.call2;

import app.srtp.CryptoData;
import app.core.CallOptions;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class CallInfo
{
	// values used by endCallStatus
	private static final int NORMAL_HANGUP = 1;

	private static final int CONNECTING_CALL_ERROR = 4;
	private static final int RTP_TIMEOUT = 2;
	private static final int DECLINED_BY_SERVER = 5;

	private static final int SERVER_CONNECTION_ERROR = 3;
	private static final int NO_ANSWER = 6;
	private static final int GENERIC_ERROR = 99;
	
	/**
	 * Shared by every toString call; formatted times include milliseconds and the numeric zone
	 * offset.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.ITALY);
	private static CallInfo instance = null;
	
	private CallOptions callMode;
	private boolean received;
	private String callId, callNumber;
	private long timestamp;
	private boolean conference;
	private boolean threeWay;	//This indicates the call is one side of a three-way call
	private boolean onHold;
	private boolean transfer;
	private long talkStartTime, talkEndTime;
	private int endCallStatus;

	private CryptoData callback;
	
	private int callType, callSubStatus;

	/**
	 * Creates the instance on first use, so its fields start at the reset defaults.
	 */
	public static CallInfo getInstance()
	{
		if (instance == null)
		{
			instance = new CallInfo();
		}
		return instance;
	}

	private CallInfo()
	{
		reset();
	}

	@Override
	public String toString()
	{
		final StringBuilder result = new StringBuilder();
		result.append(threeWay ? "[THREE_WAY_CALL]" : "");
		result.append(conference ? "[CONFERENCE_CALL]" : "");
		result.append(received ? "[Received]" : "[Placed]");
		result.append(" CallNumber: ");
		result.append(callNumber);
		// A zero start time means startTalk has not run since the last reset, so the talk times
		// and duration are left out.
		if (talkStartTime != 0)
		{
			result.append(" StartTalkTime: ");
			result.append(dateFormat.format(talkStartTime));
			result.append(" EndTalkTime: ");
			result.append(dateFormat.format(talkEndTime));
			result.append(" duration : ");
			result.append(getDuration());
		}
		else
		{
			result.append(" No talk time");
		}
		result.append(" endCallStatus: ");
		// Maps the stored end code to a label; -1 from reset and any code that is not one of the
		// constants print as -1.
		switch (endCallStatus)
		{
			case GENERIC_ERROR:
				result.append("GENERIC_ERROR");
				break;
			case SERVER_CONNECTION_ERROR:
				result.append("NETWORK ERROR");
				break;
			case RTP_TIMEOUT:
				result.append("RTP_TIMEOUT");
				break;
			case NORMAL_HANGUP:
				result.append("NORMAL_HANGUP");
				break;
			case CONNECTING_CALL_ERROR:
				result.append("CONNECTING_CALL_ERROR");
				break;
			case DECLINED_BY_SERVER:
				result.append("DECLINED_BY_SERVER");
				break;
			case CallInfo.NO_ANSWER:
				result.append("NO_ANSWER");
				break;
			default:
				result.append("-1");
		}

		// Only codes 1 to 5 go to describeCallMode, which throws for any other value; any other
		// code is printed as the raw number.
		if (callType >= 1 && callType <= 5)
		{
			result.append(" CallStatus:").append(CallUtils.describeCallMode(callType));
		}
		else
		{
			result.append(" CallStatus:").append(callType);
		}

		return result.toString();
	}

	/**
	 * Restores the defaults of a fresh call: empty strings, every flag false, no times, end status
	 * -1, call type and sub status 1 and the plain CALL mode.
	 */
	public void reset()
	{
		callId = "";
		callNumber = "";
		received = false;
		timestamp = 0;
		endCallStatus = -1;
		callback = null;
		threeWay = false;
		conference = false;
		onHold = false;
		talkStartTime = 0;
		talkEndTime = 0;
		callType = 1;
		callSubStatus = 1;
		transfer = false;
		callMode = CallOptions.CALL;
	}

	/**
	 * @return the callNumber
	 */
	public String getCallNumber()
	{
		return callNumber;
	}

	/**
	 * @return the callMode
	 */
	public CallOptions getCallMode()
	{
		return callMode;
	}

	public String getCallId()
	{
		return callId;
	}

	public int getEndCallStatus()
	{
		return endCallStatus;
	}

	public CryptoData getCallback()
	{
		return callback;
	}

	/**
	 * Stamps the current time on the first read when none is set, so the value stays fixed until
	 * reset or setTimestamp changes it; setting 0 re-arms this lazy stamp.
	 */
	public long getTimestamp()
	{
		if (0 == timestamp)
		{
			timestamp = System.currentTimeMillis();
		}
		return timestamp;
	}

	/**
	 * Sets the end equal to the start, so the duration reads 0 until endTalk runs.
	 */
	public void startTalk()
	{
		talkStartTime = new Date().getTime();
		talkEndTime = talkStartTime;
	}

	public void endTalk()
	{
		talkEndTime = new Date().getTime();
	}

	/**
	 * @return talk duration in milliseconds.
	 */
	public int getDuration()
	{
		// Example: a start of 1000 and an end of 4500 give 3500; without startTalk the start is 0
		// and the result is 0 whatever the end holds.
		if (talkStartTime == 0)
		{
			return 0;
		}
		else
		{
			return (int) (talkEndTime - talkStartTime);
		}
	}

	public int getCallType()
	{
		return callType;
	}

	public int getCallSubStatus()
	{
		return callSubStatus;
	}

	public boolean isReceived()
	{
		return received;
	}

	public boolean isConference()
	{
		return conference;
	}
	
	public boolean isThreeWay()
	{
		return this.threeWay;
	}

	public boolean isOnHold()
	{
		return this.onHold;
	}

	public boolean isTransfer()
	{
		return this.transfer;
	}

	public void setReceived(boolean received)
	{
		this.received = received;
	}

	public void setCallNumber(String callNumber)
	{
		this.callNumber = callNumber;
	}

	public void setCallMode(CallOptions callMode)
	{
		this.callMode = callMode;
	}

	public void setCallId(String callId)
	{
		this.callId = callId;
	}

	public void setCallback(CryptoData callback)
	{
		this.callback = callback;
	}

	public void setTimestamp(long timestamp)
	{
		this.timestamp = timestamp;
	}

	public void markConference()
	{
		this.conference = true;
	}

	public void markThreeWay()
	{
		this.threeWay = true;
	}
	
	public void markOnHold()
	{
		this.onHold = true;
	}

	public void setEndCallStatus(int endCallStatus)
	{
		this.endCallStatus = endCallStatus;
	}

	public void setCallType(int status)
	{
		this.callType = status;
	}

	public void setCallSubStatus(int subStatus)
	{
		this.callSubStatus = subStatus;
	}

	public void markTransfer()
	{
		this.transfer = true;
	}
}
