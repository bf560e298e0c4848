/*
 * Fetches a conference number over HTTP and then places a conference call to it.
 * requestConferenceNumber sends the request with this object as its listener. onResponse parses
 * the XML reply, stores the number and posts a deferred action to the main thread. startConference
 * reads the stored number and context and dials the number as a CALL_CONFERENCE. Errors and
 * failures are only logged.
 */
package app.call2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.core.ActionType;
import app.core.CallOptions;
import app.invite.HttpConnector;
import app.invite.ResponseListener;
import app.log.Log2;

import com.garvirio.android.activity.DeferredActionRunnable;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.logging.Level;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public final class ConferenceNumberFetcher implements ResponseListener {
    private final String number;
    private Context context;
    /**
     * Stays empty until a 200 reply is parsed; it becomes null if parsing fails or the reply has
     * no setting tag.
     */
    private String conferenceNumber = "";

    public ConferenceNumberFetcher(Context context, String number) {
        this.number = number;
        this.context = context;
    }

    /**
     * Dials whatever conferenceNumber holds when it is called, which is empty before any reply and
     * null after a failed parse, through CallHandler with the MAKE_CALL action.
     */
    public static void startConference(ConferenceNumberFetcher fetcher) {
        Context context;
        String str;
        Level level = Log2.infoLevel;

        Log2.logAt(level, "try to starting a  call conference.....");
        CallHandler cH = CallHandler.getInstance();
        str = fetcher.conferenceNumber;
        context = fetcher.context;
        cH.callPhoneNumber(str, context, ActionType.MAKE_CALL, CallOptions.CALL_CONFERENCE);
    }

    public final void requestConferenceNumber() {
        // The stored number string goes in as the connector's first argument, together with an
        // empty parameter map.
        new HttpConnector(number, new HashMap(), this).execute();
    }

    @Override
    public final void onResponse(int code, byte[] response) {
        if (code == 200) {
            String value = null;
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(response);
            try {
                XmlPullParser newPullParser = XmlPullParserFactory.newInstance().newPullParser();
                newPullParser.setInput(byteArrayInputStream, (String) null);
                String found = null;
                int eventType = newPullParser.getEventType();
                // the number is taken from the "value" attribute of the last opening "setting" tag
                while (eventType != 1) {
                    // Event type 1 is END_DOCUMENT and 2 is START_TAG; the name is read for every
                    // event but compared only on start tags, where it is not null.
                    String name = newPullParser.getName();
                    boolean equals2 = eventType == 2;
                    if (equals2) {
                        boolean equals3 = name.equals("setting");
                        if (equals3) {
                            found = newPullParser.getAttributeValue(null, "value");
                        }
                    }
                    eventType = newPullParser.next();
                }
                value = found;
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // This runs even after a parse exception, so conferenceNumber becomes null rather than
            // keeping an earlier value.
            this.conferenceNumber = value;
            Level level = Log2.infoLevel;
            StringBuilder l = new StringBuilder("call conference number retrieved from xml :");
            l.append(this.conferenceNumber);
            Log2.logAt(level, l.toString());

            // The follow-up action runs on the main thread, whatever thread delivered the
            // response.
            Handler handler = new Handler(Looper.getMainLooper());
            Runnable action_conf = new DeferredActionRunnable(this, 3);
            handler.post(action_conf);

        } else {

            StringBuilder resp_code = new StringBuilder().append("call conference number ERROR ------ RESPONSE CODE : ");
            resp_code.append(code);
            Log2.logAt(Log2.infoLevel, resp_code.toString());
        }
    }

    @Override
    public final void onFailure(int code, Exception exception, byte[] response) {

        StringBuilder resp_code = new StringBuilder().append("call conference number ERROR ------ RESPONSE CODE : ");
        resp_code.append(code);
        Log2.logAt(Log2.infoLevel, resp_code.toString());
    }

    @Override
    public final void onBegin() {
    }

    @Override
    public final void onEnd() {
    }
}
