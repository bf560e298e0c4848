/*
 * Handles the server's reply to a conference-or-transfer request for one number. On HTTP 200 it
 * asks the CallHandler to send the add-participant tones, using the conference or the
 * non-conference variant according to the stored flag. Any other code shows an error toast, and
 * the failure, begin and end callbacks do nothing.
 */
package app.call2;

import com.garvirio.beta.R;

import app.dialog.NotificationHelper;
import app.invite.ResponseListener;
import app.log.Log2;

import java.util.logging.Level;

final class AddParticipantResponseHandler implements ResponseListener {
    final CallHandler callManager;
    final boolean conference;
    final String number;

    @Override
    public final void onResponse(int code, byte[] response) {

        Log2.logAt(Level.INFO, new StringBuilder().append(
                "ADD_PARTICIPANT_OR_TRANSFER - response code: ").append(code).append(" and message: ").append(new String(response)).toString());
        // Only exactly 200 counts as success; any other code, including other 2xx values, shows
        // the error toast.
        if (code == 200) {
            Log2.logAt(Level.INFO, "ADD_PARTICIPANT_OR_TRANSFER - sending dtmf *1*");
            if (conference) {
                callManager.sendDtmfAddParticipant(number);
            } else {
                callManager.sendAddParticipantDtmf(number);
            }
        } else {
            NotificationHelper.getInstance().showToastFromRes(R.string.SIP_ERROR_503);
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

    AddParticipantResponseHandler(CallHandler callManager, String number, boolean conference) {
        this.callManager = callManager;
        this.conference = conference;
        this.number = number;
    }
}
