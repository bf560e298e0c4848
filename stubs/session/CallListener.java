/* Stand-in for the SIP stack (MjSip-style, not served): what a call reports to its user. The names are the ones
 * the app's call wrapper (app.call.CallHandler) gives these events; each says when it comes. */
package session;

import address.NameAddress;
import message.SipMessage;
import redirect.ProgressListener;

public interface CallListener {
    /** An INVITE came to a listening call: local and remote party, the offer, the INVITE. */
    void onCallReplaced(CallSession call, NameAddress local, NameAddress remote, String sdp, SipMessage invite);

    /** A provisional answer (180 Ringing, 183) to this call's INVITE. */
    void onCallRinging(CallSession call, int code);

    /** The 2xx answer to this call's INVITE, with the remote session description. */
    void onCallUpdated(CallSession call, String sdp, SipMessage response);

    /** An error answer to this call's INVITE. */
    void onCallRefused(CallSession call, String reason, SipMessage response);

    /** A 3xx answer to this call's INVITE. */
    void onCallRedirection(CallSession call, ProgressListener redirection);

    /** No final answer to this call's INVITE in time. */
    void onCallTimeout(CallSession call);

    /** The ACK to the 2xx this call sent: the call is up. */
    void onCallStarted(CallSession call, String sdp, SipMessage ack);

    /** A re-INVITE (hold, resume) came: answer it with {@link CallSession#accept}. */
    void onCallModifying(CallSession call, String sdp);

    void onCallReInviteAccepted(CallSession call);

    void onCallReInviteRefused(CallSession call);

    /** The caller cancelled before the call was answered. */
    void onCallCanceling(CallSession call);

    /** A BYE came (it has been answered). */
    void onCallConfirmed(CallSession call, SipMessage bye);

    /** The call ended by the other party's BYE is over. */
    void onCallReleased(CallSession call, SipMessage bye);

    /** The answer to this call's BYE (null when none came). */
    void onCallClosed(CallSession call, SipMessage response);

    /** The answer to an INFO (a DTMF digit) this call sent; method is "INFO". */
    void onInfoReceived(CallSession call, String method, SipMessage response);
}
