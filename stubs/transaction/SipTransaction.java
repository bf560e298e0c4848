/* Stand-in for the SIP stack (MjSip-style, not served): a client transaction (RFC 3261 17.1). Over UDP it resends
 * the request (Timer A/E) until a response comes, and gives up after 64*T1 (Timer B/F). An INVITE answered with an
 * error is acknowledged here; one answered with 2xx is acknowledged by its call, which hears of each 2xx copy. */
package transaction;

import message.SipMessage;
import provider.SipProvider;
import provider.SipTimers;

import java.io.IOException;
import java.util.concurrent.ScheduledFuture;

public final class SipTransaction {
    private final SipProvider provider;
    private final SipMessage request;
    private final SipTransactionListener listener;
    private final boolean invite;
    private String branch;
    private String key;
    private boolean provisional;
    private boolean done;
    private long interval;
    private ScheduledFuture<?> retransmission;
    private ScheduledFuture<?> timeout;

    public SipTransaction(SipProvider provider, SipMessage request, SipTransactionListener listener) {
        this.provider = provider;
        this.request = request;
        this.listener = listener;
        this.invite = request.isRequest("INVITE");
    }

    public SipMessage getRequest() {
        return request;
    }

    /** Sends the request under a new branch. */
    public synchronized void start() {
        branch = SipProvider.newBranch();
        key = branch + " " + request.getMethod();
        provider.addTransaction(key, this::onResponse);
        interval = SipTimers.timerT1;
        if (!send()) {
            return;
        }
        if (!provider.isReliable()) {
            retransmission = SipProvider.schedule(this::retransmit, interval);
        }
        timeout = SipProvider.schedule(this::onTimeout, 64L * SipTimers.timerT1);
    }

    private boolean send() {
        try {
            provider.sendRequest(request, branch);
            return true;
        } catch (IOException e) {
            // the provider's listeners hear of the transport error
            terminate();
            return false;
        }
    }

    private synchronized void retransmit() {
        if (done || (invite && provisional) || !send()) {
            return;
        }
        interval = invite ? interval * 2 : provisional ? SipTimers.timerT2 : Math.min(interval * 2, SipTimers.timerT2);
        retransmission = SipProvider.schedule(this::retransmit, interval);
    }

    private void onResponse(SipMessage response) {
        int code = response.getStatusLine().getCode();
        synchronized (this) {
            if (code < 200) {
                if (done) {
                    return;
                }
                provisional = true;
                if (invite && timeout != null) {
                    // Timer B runs only until the first provisional answer: a call may ring for as long as it rings
                    timeout.cancel(false);
                }
            } else if (invite && code >= 300) {
                acknowledge(response);
                if (done) {
                    return;
                }
                finish(SipTimers.timerD);
            } else if (invite) {
                if (!done) {
                    finish(64L * SipTimers.timerT1);
                }
            } else if (done) {
                return;
            } else {
                finish(0);
            }
        }
        if (code < 200) {
            listener.onTransProvisionalResponse2(this, response);
        } else if (code < 300) {
            listener.onTransSuccessResponse2(this, response);
        } else {
            listener.onTransFailureResponse(this, response);
        }
    }

    /** Stops the timers; the transaction keeps hearing copies of its final response for a while. */
    private void finish(long linger) {
        done = true;
        cancelTimers();
        if (linger > 0) {
            SipProvider.schedule(() -> provider.removeTransaction(key), linger);
        } else {
            provider.removeTransaction(key);
        }
    }

    private void acknowledge(SipMessage response) {
        SipMessage ack = new SipMessage("ACK " + request.getRequestUri().getAddress() + " SIP/2.0\r\n\r\n");
        ack.setHeader("From", request.getHeader("From"));
        ack.setHeader("To", response.getHeader("To"));
        ack.setHeader("Call-ID", request.getCallId());
        ack.setHeader("CSeq", request.getRequestLine().getNumber() + " ACK");
        for (String route : request.getHeaders("Route")) {
            ack.appendHeader("Route", route);
        }
        try {
            provider.sendRequest(ack, branch);
        } catch (IOException e) {
            // the provider's listeners hear of the transport error
        }
    }

    private void onTimeout() {
        synchronized (this) {
            if (done) {
                return;
            }
            terminate();
        }
        listener.onTransTimeout2(this);
    }

    private synchronized void terminate() {
        done = true;
        cancelTimers();
        provider.removeTransaction(key);
    }

    private void cancelTimers() {
        if (retransmission != null) {
            retransmission.cancel(false);
        }
        if (timeout != null) {
            timeout.cancel(false);
        }
    }
}
