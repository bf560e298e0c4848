/* Stand-in for the SIP stack (MjSip-style, not served): one call, the INVITE dialog of RFC 3261 seen from a user
 * agent. It places a call (INVITE, digest answer, ACK, CANCEL), takes one (180 Ringing, 200 resent until its ACK,
 * 486/603, 487 on CANCEL), changes it (re-INVITE both ways), sends DTMF as INFO and ends it (BYE both ways).
 * Events go to the listener outside the call's lock. */
package session;

import address.NameAddress;
import auth.AuthorizationBuilder;
import header.ChallengeHeader;
import header.ContactHeader;
import header.FromHeader;
import message.SipMessage;
import message.SipResponses;
import provider.SipProvider;
import provider.SipTimers;
import redirect.ProgressListener;
import transaction.SipTransaction;
import transaction.SipTransactionListener;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CallSession {
    private static final int IDLE = 0;
    private static final int LISTENING = 1;
    private static final int INCOMING = 2;
    private static final int OUTGOING = 3;
    private static final int ACTIVE = 4;
    private static final int CLOSED = 5;

    private final SipProvider provider;
    private final String user;
    private final String password;
    private volatile CallListener listener;
    private final Predicate<SipMessage> onInvite = this::onInvite;
    private int state = IDLE;
    private String callId;
    private String localTag;
    private String remoteTag;
    private String localUri;
    private String remoteUri;
    private String localContact;
    private String remoteTarget;
    private final List<String> routeSet = new ArrayList<>();
    private long cseq;
    private long ackedCSeq;
    private SipMessage invite;
    private SipMessage pending;
    private SipMessage ok;
    private ScheduledFuture<?> okTimer;
    private boolean started;
    private boolean authTried;
    private boolean cancelled;

    CallSession(SipProvider provider, String user, String password, CallListener listener) {
        this.provider = provider;
        this.user = user;
        this.password = password;
        this.listener = listener;
    }

    /** Waits for an INVITE that no other call takes. */
    public void listen() {
        synchronized (this) {
            state = LISTENING;
        }
        provider.addListening(onInvite);
    }

    public void callWithSdp(String ruri, String from, String contact, String sdp) {
        call(ruri, from, contact, sdp);
    }

    public void callWithoutSdp(String ruri, String from, String contact) {
        call(ruri, from, contact, null);
    }

    private synchronized void call(String ruri, String from, String contact, String sdp) {
        state = OUTGOING;
        callId = provider.newCallId();
        localTag = SipProvider.newTag();
        localUri = angle(from);
        remoteUri = angle(ruri);
        remoteTarget = new NameAddress(ruri).getAddress().toString();
        localContact = contact;
        cseq = 1;
        SipMessage request = new SipMessage("INVITE " + remoteTarget + " SIP/2.0\r\n\r\n");
        request.setHeader("From", localUri + ";tag=" + localTag);
        request.setHeader("To", remoteUri);
        request.setHeader("Call-ID", callId);
        request.setHeader("CSeq", cseq + " INVITE");
        request.setHeader("Contact", angle(contact));
        request.setBody("application/sdp", sdp);
        provider.addDialog(callId, this::onRequest);
        invite = request;
        new SipTransaction(provider, request, new InviteListener(false)).start();
    }

    /** Answers the INVITE this call got (200 with the SDP), or the pending re-INVITE. */
    public void accept(String contact, String sdp) {
        synchronized (this) {
            SipMessage request = state == INCOMING ? invite : pending;
            if (request == null) {
                return;
            }
            localContact = contact;
            if (state == INCOMING) {
                state = ACTIVE;
            }
            pending = null;
            ok = respond(request, 200, sdp);
            if (!provider.isReliable()) {
                okTimer = SipProvider.schedule(() -> resendOk(SipTimers.timerT1), SipTimers.timerT1);
            }
        }
    }

    /** Sends a re-INVITE with a new session description (hold, resume). */
    public void modify(String sdp) {
        SipMessage request;
        synchronized (this) {
            if (state != ACTIVE) {
                return;
            }
            request = inDialog("INVITE");
            request.setBody("application/sdp", sdp);
        }
        new SipTransaction(provider, request, new InviteListener(true)).start();
    }

    /** Cancels this call's unanswered INVITE. */
    public void cancel() {
        synchronized (this) {
            if (state != OUTGOING || cancelled) {
                return;
            }
            cancelled = true;
        }
        SipMessage cancel = new SipMessage("CANCEL " + invite.getRequestUri().getAddress() + " SIP/2.0\r\n\r\n");
        cancel.setHeader("From", invite.getHeader("From"));
        cancel.setHeader("To", invite.getHeader("To"));
        cancel.setHeader("Call-ID", callId);
        cancel.setHeader("CSeq", invite.getRequestLine().getNumber() + " CANCEL");
        for (String route : invite.getHeaders("Route")) {
            cancel.appendHeader("Route", route);
        }
        try {
            provider.sendRequest(cancel, invite.getViaParam("branch"));
        } catch (IOException e) {
            Logger.getLogger("sip").log(Level.INFO, "CANCEL not sent", e);
        }
    }

    /** Turns down the INVITE this call got: 486 Busy Here. */
    public synchronized void refuse() {
        if (state == INCOMING) {
            respond(invite, 486, null);
            end();
        }
    }

    /** Ends the call in whatever state: stops listening, cancels, declines (603) or sends BYE. */
    public void hangup() {
        SipMessage bye = null;
        synchronized (this) {
            switch (state) {
                case OUTGOING:
                    break;
                case INCOMING:
                    respond(invite, 603, null);
                    end();
                    return;
                case ACTIVE:
                    bye = inDialog("BYE");
                    end();
                    break;
                default:
                    end();
                    return;
            }
        }
        if (bye == null) {
            cancel();
        } else {
            new SipTransaction(provider, bye, new ByeListener()).start();
        }
    }

    /** Forgets the call here without a message: requests of its dialog are answered 481 from now on. */
    public synchronized void close() {
        if (state != OUTGOING) {
            end();
        }
    }

    /** No more events go to the listener. */
    public void release() {
        listener = null;
    }

    public synchronized String getCallId() {
        return callId;
    }

    /** Sends a DTMF digit as INFO (application/dtmf-relay); the answer comes to onInfoReceived. Returns the CSeq
     * ("7 INFO") that the answer carries. */
    public String sendDtmfInfo(char digit) {
        SipMessage info;
        synchronized (this) {
            if (state != ACTIVE) {
                throw new IllegalStateException("no call to send DTMF in");
            }
            info = inDialog("INFO");
            info.setBody("application/dtmf-relay", "Signal=" + digit + "\r\nDuration=250\r\n");
        }
        new SipTransaction(provider, info, new InfoListener()).start();
        return info.getRequestLine().getValue();
    }

    private boolean onInvite(SipMessage request) {
        FromHeader from = request.getFromHeader();
        FromHeader to = request.getToHeader();
        synchronized (this) {
            if (state != LISTENING) {
                return false;
            }
            provider.removeListening(onInvite);
            state = INCOMING;
            invite = request;
            callId = request.getCallId();
            remoteTag = from.getTag();
            localTag = SipProvider.newTag();
            remoteUri = from.getNameAddress().toString();
            localUri = to.getNameAddress().toString();
            ContactHeader contact = request.getContact();
            remoteTarget = (contact != null ? contact.getNameAddress() : from.getNameAddress()).getAddress().toString();
            routeSet.clear();
            routeSet.addAll(request.getHeaders("Record-Route"));
            provider.addDialog(callId, this::onRequest);
            respond(request, 180, null);
        }
        fire(l -> l.onCallReplaced(this, to.getNameAddress(), from.getNameAddress(), request.getBody(), request));
        return true;
    }

    private boolean onRequest(SipMessage request) {
        Consumer<CallListener> event = null;
        synchronized (this) {
            switch (request.getMethod()) {
                case "ACK":
                    stopOk();
                    if (state == ACTIVE && !started) {
                        started = true;
                        String sdp = request.getBody().isEmpty() ? invite.getBody() : request.getBody();
                        event = l -> l.onCallStarted(this, sdp, request);
                    }
                    break;
                case "CANCEL":
                    if (state != INCOMING) {
                        respond(request, 481, null);
                        break;
                    }
                    respond(request, 200, null);
                    respond(invite, 487, null);
                    end();
                    event = l -> l.onCallCanceling(this);
                    break;
                case "INVITE":
                    if (state != ACTIVE || pending != null || ok != null) {
                        respond(request, 491, null);
                        break;
                    }
                    pending = request;
                    ContactHeader contact = request.getContact();
                    if (contact != null) {
                        remoteTarget = contact.getNameAddress().getAddress().toString();
                    }
                    event = l -> l.onCallModifying(this, request.getBody());
                    break;
                case "BYE":
                    respond(request, 200, null);
                    end();
                    event = l -> {
                        l.onCallConfirmed(this, request);
                        l.onCallReleased(this, request);
                    };
                    break;
                case "INFO":
                    respond(request, 200, null);
                    break;
                default:
                    return false;
            }
        }
        fire(event);
        return true;
    }

    private void fire(Consumer<CallListener> event) {
        CallListener l = listener;
        if (event != null && l != null) {
            event.accept(l);
        }
    }

    private SipMessage respond(SipMessage request, int code, String sdp) {
        SipMessage response = request.createResponse(code, SipResponses.reasonOf(code), localTag);
        if (request.isRequest("INVITE") && code > 100 && code < 300) {
            for (String route : request.getHeaders("Record-Route")) {
                response.appendHeader("Record-Route", route);
            }
            if (localContact != null) {
                response.setHeader("Contact", angle(localContact));
            }
        }
        response.setBody("application/sdp", sdp);
        try {
            provider.sendResponse(response);
        } catch (IOException e) {
            Logger.getLogger("sip").log(Level.INFO, "sending " + response.getStatusLine() + " failed", e);
        }
        return response;
    }

    /** Sends our 2xx again, T1 doubling up to T2, until the ACK comes or 64*T1 has passed. */
    private synchronized void resendOk(long waited) {
        if (ok == null || waited >= 64L * SipTimers.timerT1) {
            ok = null;
            return;
        }
        try {
            provider.sendResponse(ok);
        } catch (IOException e) {
            Logger.getLogger("sip").log(Level.INFO, "resending 200 failed", e);
        }
        long next = Math.min(2 * waited, SipTimers.timerT2);
        okTimer = SipProvider.schedule(() -> resendOk(waited + next), next);
    }

    private void stopOk() {
        ok = null;
        if (okTimer != null) {
            okTimer.cancel(false);
        }
    }

    private void end() {
        state = CLOSED;
        stopOk();
        provider.removeListening(onInvite);
        if (callId != null) {
            provider.removeDialog(callId);
        }
    }

    private SipMessage inDialog(String method) {
        cseq++;
        SipMessage request = new SipMessage(method + " " + remoteTarget + " SIP/2.0\r\n\r\n");
        request.setHeader("From", localUri + ";tag=" + localTag);
        request.setHeader("To", remoteUri + (remoteTag == null ? "" : ";tag=" + remoteTag));
        request.setHeader("Call-ID", callId);
        request.setHeader("CSeq", cseq + " " + method);
        for (String route : routeSet) {
            request.appendHeader("Route", route);
        }
        if (method.equals("INVITE")) {
            request.setHeader("Contact", angle(localContact));
        }
        return request;
    }

    private void acknowledge(SipMessage request, SipMessage response) {
        SipMessage ack = new SipMessage("ACK " + remoteTarget + " SIP/2.0\r\n\r\n");
        ack.setHeader("From", request.getHeader("From"));
        ack.setHeader("To", response.getHeader("To"));
        ack.setHeader("Call-ID", callId);
        ack.setHeader("CSeq", request.getRequestLine().getNumber() + " ACK");
        for (String route : routeSet) {
            ack.appendHeader("Route", route);
        }
        try {
            provider.sendRequest(ack, SipProvider.newBranch());
        } catch (IOException e) {
            Logger.getLogger("sip").log(Level.INFO, "ACK not sent", e);
        }
    }

    private static String angle(String address) {
        return address.contains("<") ? address : "<" + address + ">";
    }

    /** The INVITE's answers (and those of a re-INVITE). */
    private final class InviteListener implements SipTransactionListener {
        private final boolean reInvite;

        InviteListener(boolean reInvite) {
            this.reInvite = reInvite;
        }

        @Override
        public void onTransProvisionalResponse2(SipTransaction transaction, SipMessage response) {
            int code = response.getStatusLine().getCode();
            if (!reInvite && code > 100) {
                fire(l -> l.onCallRinging(CallSession.this, code));
            }
        }

        @Override
        public void onTransSuccessResponse2(SipTransaction transaction, SipMessage response) {
            SipMessage request = transaction.getRequest();
            boolean first;
            boolean hangUp = false;
            synchronized (CallSession.this) {
                first = request.getRequestLine().getNumber() > ackedCSeq;
                ackedCSeq = Math.max(ackedCSeq, request.getRequestLine().getNumber());
                if (!reInvite && first) {
                    remoteTag = response.getToHeader().getTag();
                    ContactHeader contact = response.getContact();
                    if (contact != null) {
                        remoteTarget = contact.getNameAddress().getAddress().toString();
                    }
                    routeSet.clear();
                    routeSet.addAll(response.getHeaders("Record-Route"));
                    Collections.reverse(routeSet);
                }
                acknowledge(request, response);
                if (!reInvite && first) {
                    if (cancelled || state != OUTGOING) {
                        state = ACTIVE;
                        hangUp = true;
                    } else {
                        state = ACTIVE;
                        started = true;
                    }
                }
            }
            if (hangUp) {
                hangup();
            } else if (first) {
                fire(reInvite ? l -> l.onCallReInviteAccepted(CallSession.this)
                        : l -> l.onCallUpdated(CallSession.this, response.getBody(), response));
            }
        }

        @Override
        public void onTransFailureResponse(SipTransaction transaction, SipMessage response) {
            int code = response.getStatusLine().getCode();
            SipMessage retry = null;
            synchronized (CallSession.this) {
                if ((code == 401 || code == 407) && user != null && !authTried && !reInvite && !cancelled) {
                    authTried = true;
                    retry = new SipMessage(transaction.getRequest().toString());
                    cseq++;
                    retry.setHeader("CSeq", cseq + " INVITE");
                    ChallengeHeader challenge = response.getChallenge();
                    try {
                        retry.addHeader(new AuthorizationBuilder("INVITE", retry.getRequestUri().getAddress().toString(),
                                challenge, challenge.getParam("qop") != null ? "auth" : null, user, password).build());
                    } catch (GeneralSecurityException e) {
                        retry = null;
                    }
                    invite = retry != null ? retry : invite;
                }
                if (retry == null && !reInvite) {
                    end();
                }
            }
            if (retry != null) {
                new SipTransaction(provider, retry, this).start();
            } else if (reInvite) {
                fire(l -> l.onCallReInviteRefused(CallSession.this));
            } else if (code < 400) {
                fire(l -> l.onCallRedirection(CallSession.this, new ProgressListener(response)));
            } else {
                fire(l -> l.onCallRefused(CallSession.this, response.getStatusLine().getReason(), response));
            }
        }

        @Override
        public void onTransTimeout2(SipTransaction transaction) {
            if (reInvite) {
                fire(l -> l.onCallReInviteRefused(CallSession.this));
                return;
            }
            synchronized (CallSession.this) {
                end();
            }
            fire(l -> l.onCallTimeout(CallSession.this));
        }
    }

    /** The answer to our BYE. */
    private final class ByeListener implements SipTransactionListener {
        @Override
        public void onTransProvisionalResponse2(SipTransaction transaction, SipMessage response) {
            // a BYE is answered at once; nothing to tell
        }

        @Override
        public void onTransSuccessResponse2(SipTransaction transaction, SipMessage response) {
            fire(l -> l.onCallClosed(CallSession.this, response));
        }

        @Override
        public void onTransFailureResponse(SipTransaction transaction, SipMessage response) {
            fire(l -> l.onCallClosed(CallSession.this, response));
        }

        @Override
        public void onTransTimeout2(SipTransaction transaction) {
            fire(l -> l.onCallClosed(CallSession.this, null));
        }
    }

    /** The answers to our INFO (DTMF). */
    private final class InfoListener implements SipTransactionListener {
        @Override
        public void onTransProvisionalResponse2(SipTransaction transaction, SipMessage response) {
            // only the final answer counts for a digit
        }

        @Override
        public void onTransSuccessResponse2(SipTransaction transaction, SipMessage response) {
            fire(l -> l.onInfoReceived(CallSession.this, "INFO", response));
        }

        @Override
        public void onTransFailureResponse(SipTransaction transaction, SipMessage response) {
            fire(l -> l.onInfoReceived(CallSession.this, "INFO", response));
        }

        @Override
        public void onTransTimeout2(SipTransaction transaction) {
            // the DTMF sender has its own time limit
        }
    }
}
