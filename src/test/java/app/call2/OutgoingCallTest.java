package app.call2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.util.Base64;
import android.widget.TextView;

import com.garvirio.android.activity.CallProgressActivity;
import com.garvirio.android.activity.LicenseStatusActivity;
import com.garvirio.beta.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.security.SecureRandom;
import java.util.Date;

import app.callstate.CallStateMachine;
import app.config.SipAccountSettings;
import app.context.AppPreferences;
import app.core.ActionType;
import app.core.CallOptions;
import app.info.AppInfo;
import testing.Await;
import testing.MediaPeer;
import testing.SipAccount;
import testing.SipPeer;

@RunWith(RobolectricTestRunner.class)
public class OutgoingCallTest {
    @Rule
    public final SipAccount sip = new SipAccount();

    @Test
    public void zrtpCallReachesThePeerAndGoesSecureWithTheSas() throws Exception {
        AppPreferences.getInstance().put(20, "AdvancedSipSettings.T1");
        CallStateMachine states = sip.register();
        SipAccountSettings.setAudioFormatThree();
        SipPeer.Msg invite = sip.dial(states);
        Thread.sleep(64 * 20 + 300); // the callee takes longer to answer than an INVITE may go unanswered
        assertTrue(invite.startLine, invite.startLine.startsWith("INVITE sips:200@127.0.0.1"));
        Intent screen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CallProgressActivity.class.getName(), screen.getComponent().getClassName());
        CallProgressActivity activity = Robolectric.buildActivity(CallProgressActivity.class, screen).setup().get();
        try (MediaPeer media = new MediaPeer()) {
            sip.answer(invite, media, null);
            Await.until("CONNECTING", () -> states.isCurrent(states.connectingState));
            media.startZrtp();
            Await.until("SECURE", () -> states.isCurrent(states.secureState) && media.secure);
            TextView sas = activity.findViewById(R.id.call_progress_sas);
            Await.until("the SAS on the call screen", () -> sas.getText().length() > 0);
            assertEquals(media.getSas().toUpperCase(), sas.getText().toString());
        }
    }

    @Test
    public void sdesCallOffersAndTakesCryptoKeysAndSendsSrtp() throws Exception {
        Field edition = AppInfo.class.getDeclaredField("instance");
        edition.setAccessible(true);
        edition.set(null, new AppInfo("Enterprise") {
        });
        CallStateMachine states = sip.register();
        SipPeer.Msg invite = sip.dial(states);
        assertTrue(invite.body, invite.body.contains(" RTP/SAVP 114"));
        assertTrue(invite.body, invite.body.matches("(?s).*a=crypto:1 AES_256_CM_HMAC_SHA1_32 inline:\\S{64}\r\n.*"));
        try (MediaPeer media = new MediaPeer()) {
            byte[] key = new byte[46];
            new SecureRandom().nextBytes(key);
            sip.answer(invite, media, "1 AES_256_CM_HMAC_SHA1_32 inline:" + Base64.encodeToString(key, Base64.NO_WRAP));
            Await.until("SECURE", () -> states.isCurrent(states.secureState));
            Await.until("SRTP at the peer", () -> media.mediaPackets.get() > 0);
        }
    }

    @Test
    public void callStopsAtTheLicenceGateOnceTheGraceTimeIsOver() throws Exception {
        Activity dialer = Robolectric.buildActivity(Activity.class).setup().get();
        CallStateMachine states = sip.register();
        // no licence ever came from the licence server, and it has been out of reach past the grace time
        AppPreferences.getInstance().getSettingsManager().getDateStore().setGraceDate(new Date(System.currentTimeMillis() - 60000));
        CallHandler.getInstance().callPhoneNumber("200", dialer, ActionType.MAKE_CALL, CallOptions.CALL);
        AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(dialer.getString(R.string.QTN_NO_LIC_DIALOG_TEXT), shadowOf(refusal).getMessage().toString());
        Await.until("OFFLINE", () -> states.isCurrent(states.idleState));
        Await.until("the app leaving the registrar", () -> sip.peer.registers.stream().anyMatch(r -> "0".equals(r.header("Expires"))));
        refusal.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(LicenseStatusActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        assertNull(sip.peer.poll(m -> m.isRequest() && m.method().equals("INVITE"), 300));
    }
}
