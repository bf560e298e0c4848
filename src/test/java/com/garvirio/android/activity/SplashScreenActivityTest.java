package com.garvirio.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.garvirio.beta.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;

import testing.AppSetup;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

    @Test
    public void firstStartOpensTheEula() {
        SplashScreenActivity activity = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(EulaActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("EULA", String.valueOf(next.getExtras().get("step_key")));
    }

    @Test
    public void startAfterSetupStopsAtTheLicenceScreen() {
        AppSetup.finishSetup();
        SplashScreenActivity activity = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LicenseStatusActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("LICENSE_ACTIVATION", String.valueOf(next.getExtras().get("step_key")));
        assertTrue(next.getBooleanExtra("FLAG_IS_FIRST_ACTIVATION", false));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rootedDeviceShowsTheRootAlertAndItsOkGoesOn() {
        ShadowBuild.setTags("test-keys");
        SplashScreenActivity activity = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals("ROOTED_TEST_KEYS", ((TextView) alert.findViewById(R.id.root_alert_text)).getText().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());

        alert.findViewById(R.id.root_alert_ok).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(EulaActivity.class.getName(), next.getComponent().getClassName());
    }
}
