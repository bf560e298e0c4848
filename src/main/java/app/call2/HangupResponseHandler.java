/*
 * Logs whether a hangup request got HTTP 200; any other code logs a failure message, and the
 * failure, begin and end callbacks do nothing.
 */
package app.call2;

import app.invite.ResponseListener;
import app.log.Log2;

import java.util.logging.Level;

final class HangupResponseHandler implements ResponseListener {
    @Override
    public final void onResponse(int code, byte[] response) {
        if (code == 200) {
            Log2.logAt(Level.INFO, "hangup sent");
        } else {
            Log2.logAt(Level.INFO, "hangup request failed");
        }

    }

    @Override
    public final void onFailure(int code, Exception exception, byte[] response) {

    }

    @Override
    public final void onBegin() {
    }

    @Override
    public final void onEnd() {
    }
}
