/*
 * Drives one SIP call through a session.Call and receives that call's CallListener events. dial
 * creates an outgoing Call and connect a listening one, both using the proxy and credentials when
 * a proxy is set; each replaces the current call, and until one of them runs, the methods that act
 * on the call do nothing. The SDP string is kept between calls, so hold and resume can flip its
 * direction attribute and resend it with modify. Every callback except onInfoReceived first drops
 * events from any session other than the current call, then forwards to the app.call2.CallHandler
 * listener, updates shared call state, or only logs.
 */
package app.call;

import com.garvirio.beta.R;

import address.NameAddress;
import app.srtp.CryptoData;
import app.log.Log2;
import message.SipMessage;
import app.sdpcrypto.CryptoNegotiator;
import app.dialog.NotificationHelper;
import app.call2.CallInfo;
import app.listeners.CallProgressNotifier;
import provider.SipProvider;
import app.context.PushManager;
import redirect.ProgressListener;
import app.sdp.SdpMessage;
import app.sdp.MediaDescription;
import session.Call;
import session.CallListener;
import session.CallSession;
import app.call.audio.SoundPlayer;


public final class CallHandler
		implements CallListener
{
	/**
	 * Set from the same constructor argument as observer, so both refer to one object; the
	 * callbacks cast it to app.call2.CallHandler.
	 */
	CallObserver listener;
	CallObserver observer;
	protected SipProvider endpoint;
	protected String from;
	protected String to;
	DtmfSender dtmfSender;
	String proxy;
	String authUser;
	String authPassword;
	protected Call call;
	protected String sdp;

	public CallHandler(SipProvider endpoint, String from, String to,
										 String proxy, String authUser, String authPassword,
										 app.call2.CallHandler listener)
	{
		this.endpoint = endpoint;
		// Dereferences endpoint, so a null provider throws NullPointerException here rather than
		// later in dial or connect.
		endpoint.getClass();

		this.call = null;

		this.listener = listener;

		this.from = from;
		this.to = to;

		this.sdp = null;
		this.observer = listener;

		this.proxy = proxy;

		this.authUser = authUser;
		this.authPassword = authPassword;
	}

	public final void resumeCall()
	{
		Log2.logAt(Log2.infoLevel, "MJSPI CALL - Resume call");

		SdpMessage sdpObj1 = new SdpMessage(this.sdp);
		// Reverses putOnHold: for example, a=sendonly becomes a=sendrecv before the SDP is rebuilt
		// into text.
		sdpObj1.replaceAttribute("sendonly", "sendrecv");
		sdpObj1.rebuild();
		try
		{
			// Blocks the calling thread for four seconds before the SDP is stored and sent; an
			// interrupt only prints its trace, and the resume still goes ahead.
			Thread.sleep(4000L);
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}

		// The SDP is stored even when there is no call, so a later dial sends the resumed SDP.
		this.sdp = sdpObj1.toString();
		if (this.call != null)
			this.call.modify(this.sdp);
	}

	public final void cancelCall()
	{
		if (this.call != null)
			this.call.cancel();
	}

	public final void reinvite(String newSdp)
	{
		// Answers with accept, addressed with the to value; onCallModifying uses this to reply to
		// a remote re-INVITE with the negotiated SDP.
		this.sdp = newSdp;

		if (this.call != null)
			this.call.accept(this.to, this.sdp);
	}

	public final void dial(String ruri, String newSdp)
	{
		// Each dial builds a new Call, so events still arriving from an earlier Call fail the
		// identity checks in the callbacks and are dropped.
		if (this.proxy != null)
			this.call = new Call(this.endpoint, this.proxy, this.authUser, this.authPassword, this);
		else
		{
			this.call = new Call(this.endpoint, this);
		}
		String localUserName = this.from;
		String proxyParams = this.to;

		// A null newSdp keeps the SDP from an earlier dial, hold or re-INVITE; if none is stored,
		// the call is placed without a body.
		if (newSdp != null)
		{
			this.sdp = newSdp;
		}
		String localSdp = this.sdp;
		if (localSdp != null)
			this.call.callWithSdp(ruri, localUserName, proxyParams, localSdp);
		else
			this.call.callWithoutSdp(ruri, localUserName, proxyParams);
	}

	public final void connect()
	{
		if (this.proxy != null)
		{
			this.call = new Call(this.endpoint, this.proxy, this.authUser, this.authPassword, this);
		}
		else
		{
			this.call = new Call(this.endpoint, this);
		}
		// Prepares a Call the same way dial does, but waits for an incoming call instead of
		// placing one.
		this.call.listen();
	}

	public final synchronized void sendDtmf(String sequence)
	{
		// A new sender replaces the previous one, so onInfoReceived routes INFO responses only to
		// the latest sequence.
		this.dtmfSender = new DtmfSender(this.call, this);
		this.dtmfSender.sendDigits(sequence);
	}

	public final void refuse()
	{
		if (this.call != null)
			this.call.refuse();
	}

	public final String getCallId()
	{
		return this.call == null ? null : this.call.getCallId();
	}

	public final void hangUp()
	{
		// hangUp also closes and releases the Call, while terminate only sends the hangup; neither
		// clears the call field.
		if (this.call != null)
		{
			this.call.hangup();
			this.call.close();
			this.call.release();
		}
	}

	public final void terminate()
	{
		if (this.call != null)
			this.call.hangup();
	}

	public final void putOnHold()
	{
		Log2.logAt(Log2.infoLevel, "MJSPI CALL - put call onHold");

		SdpMessage sdpObj1 = new SdpMessage(this.sdp);

		// Marks the stream one-way: for example, a=sendrecv becomes a=sendonly. The stored SDP
		// changes even when no call exists.
		sdpObj1.replaceAttribute("sendrecv", "sendonly");
		sdpObj1.rebuild();
		this.sdp = sdpObj1.toString();

		if (this.call != null)
			this.call.modify(this.sdp);
	}

	public final void onCallStarted(CallSession callObj, String newSdp, SipMessage msg)
	{
		if (callObj == this.call)
		{
			if (this.listener != null)
				((app.call2.CallHandler) this.listener).onCallConfirmed();
		}
		else
			return;
	}

	public final void onCallTransferResult(CallSession callObj, String eventType, String objectType)
	{
		if (callObj != this.call)
		{
			return;
		}
		if (eventType.equals("refer"))
		{
			SipMessage resp = new SipMessage(objectType);
			if (resp.isResponse())
			{
				int respCode = resp.getStatusLine().getCode();
				// A 2xx logs success below; a final code of 300 or more, such as 486, logs
				// failure; a provisional code such as 100 returns without logging. Events other
				// than refer, and bodies that are not responses, are ignored.
				if ((respCode < 200) || (respCode >= 300))
				{
					if (respCode < 300)
						return;
					CallHandler handlObj = this;
					if (handlObj.observer != null)
					{
						Log2.logAt(Log2.infoLevel, ">>> CallHandler.onCallTransferFailure <<<<");
					}
					return;
				}
				CallHandler handlObj = this;
				if (handlObj.observer != null)
				{
					Log2.logAt(Log2.infoLevel, ">>> CallHandler.onCallTransferSuccess <<<<");
				}
				return;
			}
		}
	}

	public final void onCallModifying(CallSession callObj, String newSdp)
	{
		if (callObj == this.call)
		{
			if (this.listener != null)
			{
				app.call2.CallHandler handlObj = (app.call2.CallHandler) this.listener;
				Log2.logAt(Log2.infoLevel, ">>> CallHandler.onCallModifying <<<");

				// Starts from the listener's own SDP; when no callback crypto is set, that SDP is
				// sent back unchanged.
				SdpMessage currentSdp = handlObj.getOwnSdp();

				// restrict the answer to the configured callback media when one is set
				if (CallInfo.getInstance().getCallback() != null)
				{
					CryptoData h1 = CallInfo.getInstance().getCallback();
					MediaDescription s1 = new SdpMessage(newSdp).getMedia();

					currentSdp = CryptoNegotiator.buildAnswerSdp(currentSdp, s1, h1);
				}

				// If no SDP is available, no accept is sent from here.
				if (currentSdp != null)
				{
					this.reinvite(currentSdp.toString());
				}
			}
			return;
		}
	}

	public final void onCallReInviteRefused(CallSession callObj)
	{
		if (callObj != this.call)
			return;
		CallHandler handlObj = this;
		// Only logs, and only when a listener is set.
		if (handlObj.listener == null)
			return;
		Log2.logAt(Log2.infoLevel, ">>> CallHandler.onCallReInviteRefused <<<<");
	}

	public final void onCallReInviteAccepted(CallSession callObj)
	{
		if (callObj != this.call)
			return;
		CallHandler handlObj = this;
		if (handlObj.listener == null)
			return;
		Log2.logAt(Log2.infoLevel, ">>> CallHandler.onCallReInviteAccepted <<<<");
	}

	public final void onCallClosed(CallSession callObj, SipMessage msg)
	{
		if (callObj == this.call)
		{
			if (this.listener != null)
				((app.call2.CallHandler) this.listener).onCallClosed();
		}
		else
			return;
	}

	/**
	 * A confirmed dialog is forwarded as onCallClosing; onCallStarted is the callback forwarded as
	 * onCallConfirmed.
	 */
	public final void onCallConfirmed(CallSession callObj, SipMessage msg)
	{
		if (callObj == this.call)
		{
			if (this.listener != null)
				((app.call2.CallHandler) this.listener).onCallClosing();
		}
		else
			return;
	}

	public final void onCallReleased(CallSession callObj, SipMessage msg)
	{
		// Treated the same as onCallClosed: the listener gets onCallClosed.
		if (callObj == this.call)
		{
			if (this.listener != null)
				((app.call2.CallHandler) this.listener).onCallClosed();
		}
		else
			return;
	}

	public final void onCallTimeout(CallSession callObj)
	{
		if (callObj == this.call)
		{
			if (this.listener != null)
				((app.call2.CallHandler) this.listener).onCallTimeout();
		}
		else
			return;
	}

	public final void onCallCanceling(CallSession callObj)
	{
		// A listener is required even though only shared state changes: the call manager moves to
		// its disconnecting state and notification 9000 is removed.
		if ((callObj != this.call) || (this.listener == null))
		{
			return;
		}

		Log2.logAt(Log2.infoLevel, ">>> CallHandler.onCallCanceling <<<");

		PushManager.callManager.setStatus(PushManager.callManager.disconnectingState);

		NotificationHelper.getInstance().cancelNotification(9000);
	}

	public final void onCallReplaced(CallSession callObj, NameAddress localNameAddr,
														 NameAddress remoteNameAddr, String newSdp, SipMessage req)
	{
		if (callObj != this.call)
			return;
		if (this.listener != null)
		{
			((app.call2.CallHandler) this.listener).onCallIncoming2(this, remoteNameAddr, newSdp);
		}
	}

	public final void onCallRefused(CallSession callObj, String reason, SipMessage resp)
	{
		if ((callObj != this.call) || (this.listener == null))
		{
			return;
		}
		// resp is dereferenced for its status code here and for the hangup tone, so a refusal must
		// carry a response.
		Log2.logAt(Log2.infoLevel,
							 new StringBuilder().append(">>> CallHandler.onCallRefused <<<<").append(
									 " Reason: ").append(reason).append(" - Sip code ").append(
									 resp.getStatusLine().getCode()).toString());

		CallInfo.getInstance().setEndCallStatus(5);

		SoundPlayer.getInstance().playHangupTone(resp.getStatusLine().getCode());
		PushManager.callManager.setStatus(PushManager.callManager.disconnectingState);
	}

	public final void onCallUpdated(CallSession callObj, String newSdp,
														SipMessage msg)
	{
		if (callObj != this.call)
			return;
		// Forwarded as onCallAccepted2, with this handler and the updated SDP.
		if (this.listener != null)
			((app.call2.CallHandler) this.listener).onCallAccepted2(this, newSdp);
	}

	public final void onCallTransfer(CallSession callObj, NameAddress referTo)
	{
		if (callObj != this.call)
		{
			return;
		}
		// referTo is dereferenced before the observer check, so a null target throws even when no
		// observer is set.
		String referredUri = referTo.toString();
		CallHandler handlObj = this;
		if (handlObj.observer == null)
			return;
		Log2.logAt(Log2.infoLevel, ">>> CallHandler.onCallTransfer <<<<");
	}

	public final void onCallTransferResponse(CallSession callObj, int respCode, String reason)
	{
		if (callObj != this.call)
		{
			return;
		}
		// A 2xx means the transfer was accepted and 300 or more means it was refused; codes below
		// 200 return silently.
		if ((respCode >= 200) && (respCode < 300))
		{
			CallHandler handlObj = this;
			if (handlObj.observer == null)
				return;
			Log2.logAt(Log2.infoLevel, ">>> CallHandler.onCallTransferAccepted <<<<");
		}
		else if (respCode >= 300)
		{
			CallHandler handlObj = this;
			if (handlObj.observer == null)
				return;
			Log2.logAt(Log2.infoLevel, ">>> CallHandler.onCallTransferRefused <<<<");
		}
		else
		{
			return;
		}
	}

	public final void onCallRinging(CallSession callObj, int respCode)
	{
		// only 180 Ringing updates the call status
		if ((callObj != this.call) || (respCode != 180))
		{
			return;
		}
		if (this.listener == null)
		{
			return;
		}
		Log2.logAt(Log2.infoLevel, ">>> CallHandler.onCallRinging <<<");

		// Only 180 reaches this point, so a 183 or any other provisional code leaves the label and
		// ringback unchanged.
		CallProgressNotifier.getInstance().setState(R.string.QTN_CALLSTATUS_RINGING_LABEL);

		PushManager.callManager.dialingState.playRingback();
	}

	public final void onCallRedirection(CallSession callObj, ProgressListener redirection)
	{
		if ((callObj != this.call) || (this.listener == null))
		{
			return;
		}
		Object interruptedObj = redirection;
		// Throws NullPointerException if no redirection object is passed.
		interruptedObj.getClass();
		Log2.logAt(Log2.infoLevel, ">>> CallHandler.onCallRedirection <<<");
	}

	public final void onInfoReceived(CallSession callObj, String contentType, SipMessage msg)
	{
		// Only INFO events reach the DTMF sender, which drops those from another session itself;
		// nothing happens before the first sendDtmf.
		if ("INFO".equals(contentType))
		{
			if (this.dtmfSender != null)
			{
				this.dtmfSender.handleResponse(callObj, msg);
			}
		}
	}
}
