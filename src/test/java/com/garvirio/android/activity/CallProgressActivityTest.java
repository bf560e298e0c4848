package com.garvirio.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.garvirio.beta.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.callstate.CallStateMachine;
import app.config.SipAccountSettings;
import testing.AddressBook;
import testing.Await;
import testing.MediaPeer;
import testing.SipAccount;
import testing.SipPeer;

/** The call screen's SAS trust switch: a contact's security code is marked verified, an unknown number's is not. */
@RunWith(RobolectricTestRunner.class)
public class CallProgressActivityTest {
    @Rule
    public final SipAccount sip = new SipAccount();

    private final MediaPeer media = newMedia();

    private static MediaPeer newMedia() {
        try {
            return new MediaPeer();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @After
    public void closeMedia() {
        media.close();
    }

    private CallProgressActivity secureCall() throws Exception {
        CallStateMachine states = sip.register();
        SipAccountSettings.setAudioFormatThree();
        SipPeer.Msg invite = sip.dial(states);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        CallProgressActivity screen = Robolectric.buildActivity(CallProgressActivity.class, intent).setup().get();
        sip.answer(invite, media, null);
        media.startZrtp();
        Await.until("SECURE", () -> states.isCurrent(states.secureState));
        return screen;
    }

    @Test
    public void theScreenOpenedWithoutACallGoesToTheMainScreenAndCloses() {
        ActivityController<CallProgressActivity> screen = Robolectric.buildActivity(CallProgressActivity.class).setup();
        assertEquals(MainActivity.class.getName(), shadowOf(screen.get()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();
    }

    @Test
    public void theTrustSwitchMarksAContactsSasVerified() throws Exception {
        AddressBook.install().add("Bob", "200");
        CallProgressActivity screen = secureCall();
        ToggleButton trust = screen.findViewById(R.id.call_progress_trust);
        Await.until("the trust switch", trust::isEnabled);
        trust.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(trust.isChecked());
        assertEquals(screen.getString(R.string.QTN_CALLSTATUS_SAS_VERIFIED_LABEL),
                ((TextView) screen.findViewById(R.id.call_progress_sas_header)).getText().toString());
    }

    @Test
    public void aNumberNotInTheAddressBookCannotBeTrusted() throws Exception {
        CallProgressActivity screen = secureCall();
        ToggleButton trust = screen.findViewById(R.id.call_progress_trust);
        Await.until("the trust switch", trust::isEnabled);
        trust.performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(trust.isChecked());
        assertEquals(screen.getString(R.string.QTN_VERIFY_FAILED_NOTE_TEXT), ShadowToast.getTextOfLatestToast());
    }
}
