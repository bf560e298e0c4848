package com.garvirio.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.garvirio.beta.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.call.audio.AppSecurityController;
import app.dialog.NotificationHelper;
import testing.AppSetup;
import testing.NewProcess;

/** The app's own alert screens: a network error while a screen is shown, and the crypto error that closes the app. */
@RunWith(RobolectricTestRunner.class)
public class AlertScreensTest {

    @Rule
    public final NewProcess process = new NewProcess();

    private static Intent nextScreen() {
        ShadowLooper.idleMainLooper();
        Application app = RuntimeEnvironment.getApplication();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void networkErrorShowsItsTextOverTheScreenShownAndClosesOnOk() {
        AppSetup.finishSetup();
        Robolectric.buildActivity(MainActivity.class).setup();
        nextScreen();
        NotificationHelper.getInstance().showNetworkError("The key server can't be reached");
        Intent intent = nextScreen();
        NetworkErrorDialogActivity dialog = Robolectric.buildActivity(NetworkErrorDialogActivity.class, intent).setup().get();
        assertEquals(dialog.getString(R.string.QTN_ERROR_NETWORK), ((TextView) dialog.findViewById(R.id.alert_title)).getText().toString());
        assertEquals("The key server can't be reached", ((TextView) dialog.findViewById(R.id.alert_text)).getText().toString());
        dialog.findViewById(R.id.alert_confirm_btn).performClick();
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void cryptoErrorClosesEveryScreenAndItsOkLeavesTheApp() {
        AppSetup.finishSetup();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        nextScreen();
        AppSecurityController.showCryptoErrorPopup(new java.security.KeyStoreException("no key"));
        CryptoErrorPopupActivity popup = Robolectric.buildActivity(CryptoErrorPopupActivity.class, nextScreen()).setup().get();
        assertTrue(main.isFinishing());
        assertFalse(popup.isFinishing());
        popup.onBackPressed();
        assertFalse(popup.isFinishing());
        popup.findViewById(R.id.crypto_error_popup_button).performClick();
        assertTrue(popup.isFinishing());
        assertTrue(Robolectric.buildActivity(MainActivity.class).setup().get().isFinishing());
    }
}
