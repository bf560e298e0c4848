/*
 * Runnable that carries an untyped target and argument so that work can be deferred; only task
 * type 0 is handled, and any other type does nothing. Type 0 expects a CallHandler and a number
 * string. It posts a conference-or-transfer JSON request for that number and hands the reply to an
 * AddParticipantResponseHandler.
 */
package app.call2;

import app.config.ServerUrls;
import app.core.NetworkUtils;
import app.context.AppPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeferredCallTask implements Runnable {
    public final int taskType;
    public final Object target;
    public final Object argument;
    public final boolean conference;

    public DeferredCallTask(Object target, Object argument, boolean conference, int taskType) {
        this.taskType = taskType;
        this.target = target;
        this.argument = argument;
        this.conference = conference;
    }

    @Override
    public final void run() {
        switch (taskType) {
            case 0:
                CallHandler onBlueToothCmd = (CallHandler) target;
                String toCallNumber = (String) argument;
                boolean isConference = conference;
                onBlueToothCmd.getClass();
                AppPreferences.getInstance().getSettingsManager().getClass();
                String conference_url = ServerUrls.getBaseUrl() + "conference/confOrTransfer";

                try {
                    // The body names the number to add, the conference flag as YES or NO, and the
                    // caller's own number; if building it throws, nothing is sent.
                    JSONObject c = new JSONObject();
                    c.put("toCallConferenceOrTransfer", toCallNumber);
                    c.put("isItConference", isConference ? "YES" : "NO");
                    c.put("caller", NetworkUtils.getOwnNumber());

                    AddParticipantResponseHandler h = new AddParticipantResponseHandler(onBlueToothCmd, toCallNumber, isConference);

                    new ConferenceRequest(conference_url, h, c).execute();
                } catch (JSONException e) {

                }
                break;
        }
    }
}
