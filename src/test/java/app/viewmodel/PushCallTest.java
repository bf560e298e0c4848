package app.viewmodel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.garvirio.android.activity.LicenseStatusActivity;
import com.garvirio.beta.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import app.call2.CallHandler;
import app.context.AppPreferences;
import app.core.ActionType;
import app.core.CallOptions;
import app.core.StringCipher;
import app.keymanager.KeyManager2;
import app.keymanager.KeyManagerListener;
import app.keymanager.KeyRequest;
import app.keymanager.KeyServerResponse;
import crypto.KeyPair2;
import testing.TestAccount;
import servers.KeyServer;
import servers.WebServer;

/** A call that first wakes the callee by a push: stopped at the licence check without a licence; below it, the
 * key server's answer about the callee decides. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class PushCallTest {

    @Test
    public void withoutALicenceTheCallStopsAtTheLicenceScreen() throws Exception {
        AppPreferences settings = AppPreferences.getInstance();
        settings.put("100", "SipAccountSettings.mUserName");
        settings.getSettingsManager().getConfig().getSipAccount().setPassword("secret");
        settings.put("127.0.0.1", "SipAccountSettings.mSipServerIp");
        settings.put(5060, "SipAccountSettings.mSipServerPort");
        // no licence: the server could not be reached during the grace hour, which is over
        settings.put(System.currentTimeMillis() - 60000L, "LicenseSettings.graceDate");
        Activity contacts = Robolectric.buildActivity(Activity.class).setup().get();

        CallHandler.getInstance().callPhoneNumber("+39 06 1234567", contacts, ActionType.MAKE_CALL, CallOptions.MULTILEVEL_CALL);

        AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.QTN_NO_LIC_DIALOG_TEXT),
                shadowOf(refusal).getMessage().toString());
        refusal.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(LicenseStatusActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        contacts.finish();
    }

    @Test
    public void aCalleeThePushCannotReachHearsTheToneAndTheCallIsHungUp() throws Exception {
        try (WebServer server = new WebServer()) {
            TestAccount.signIn("100", server);
            AppPreferences.getInstance().put(true, "ApplicationSettings.pushNotificationEnabled");
            new KeyServer(server).addPeer("+39061234567");
            PushCallViewModel call = new PushCallViewModel();
            Bundle extras = new Bundle();
            extras.putString("CALLER", "+39061234567@sip.example.test");
            call.loadExtras(extras);
            KeyManagerListener callScreen = new CallScreen(call);
            KeyManager2.getInstance().openDatabase();
            KeyManager2.getInstance().addListener(callScreen);

            call.startPushCall();
            String push = server.take("/keyserver/v1/get", 10000).text();
            assertEquals("+39061234567", StringCipher.decryptWithIvPrefix(tag(push, "caller_id")));
            assertEquals("true", StringCipher.decryptWithIvPrefix(tag(push, "push_call")));
            server.take("/hangup", 10000, ShadowLooper::idleMainLooper);
            KeyManager2.getInstance().removeListener(callScreen);
        }
    }

    private static String tag(String xml, String name) {
        return xml.substring(xml.indexOf("<" + name + ">") + name.length() + 2, xml.indexOf("</" + name + ">"));
    }

    /** The call screen's part: the key server's answer about the callee goes to the push call. */
    private static final class CallScreen implements KeyManagerListener {
        private final PushCallViewModel call;

        CallScreen(PushCallViewModel call) {
            this.call = call;
        }

        @Override
        public void onKeyDownloaded(KeyRequest request, KeyServerResponse response) {
            if (response != null && response.getCallResponse() != -1) {
                call.onPushCallRequest(response, response.getCallerId());
            }
        }

        @Override
        public void onKeyPublished(KeyPair2 keyPair, KeyServerResponse response) {
        }

        @Override
        public void onKeyPublishError(KeyPair2 keyPair, int errorCode, String errorMessage, Exception exception) {
        }

        @Override
        public void onKeyDownloadError(KeyRequest request, int errorCode, String errorMessage, Exception exception) {
        }

        @Override
        public void onConnectionError(int errorCode, Exception exception, String string) {
        }
    }
}
