package app.listeners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.garvirio.android.activity.LicenseStatusActivity;
import com.garvirio.beta.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import testing.AppStatics;

/** The licence screen when the licence server reports the licence expired: it says so and offers to write for one. */
@RunWith(RobolectricTestRunner.class)
public class LicenseExpirationRunnableTest {
    private ActivityController<LicenseStatusActivity> screen;

    @After
    public void close() throws Exception {
        screen.pause().stop().destroy();
        AppStatics.reset();
    }

    private AlertDialog expired(int type) {
        screen = Robolectric.buildActivity(LicenseStatusActivity.class).setup();
        screen.get().onLicenseExpired(type, null, 0, "A-1");
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void anExpiredTrialSaysSoAndItsButtonWritesToTheVendor() {
        AlertDialog dialog = expired(100);
        LicenseStatusActivity licence = screen.get();
        String email = licence.getString(R.string.INFO_EMAIL_ADDRESS);
        assertEquals(licence.getString(R.string.QTN_LICENSE_TRIAL_EXPIRATION, email),
            ((TextView) dialog.findViewById(R.id.alert_text)).getText().toString());
        assertEquals(licence.getString(R.string.IPHONE_CANNOT_MSG_SECURE_LICENSE_EXPIRED_TITLE),
            ((TextView) licence.findViewById(R.id.license_status_txv)).getText().toString());

        dialog.findViewById(R.id.alert_confirm_btn).performClick();
        assertFalse(dialog.isShowing());
        Intent mail = shadowOf(licence).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + email, mail.getDataString());
    }

    @Test
    public void anExpiredLicenceThatIsNoTrialSaysSoAndCanBeClosed() {
        AlertDialog dialog = expired(1);
        LicenseStatusActivity licence = screen.get();
        assertEquals(licence.getString(R.string.QTN_LICENSE_EXPIRATION, licence.getString(R.string.INFO_EMAIL_ADDRESS)),
            ((TextView) dialog.findViewById(R.id.alert_text)).getText().toString());
        dialog.findViewById(R.id.alert_abort_btn).performClick();
        assertFalse(dialog.isShowing());
    }
}
