package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.CheckBox;

import app.context.AppPreferences;

import com.garvirio.android.activity.EulaActivity;
import com.garvirio.android.activity.SplashScreenActivity;
import com.garvirio.beta.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import testing.AppStatics;

/** The root warning's opt-out (the warning itself: SplashScreenActivityTest): ticked, the launcher warns no more. */
@RunWith(RobolectricTestRunner.class)
public class RootDetectorTest {

    @After
    public void forgetSingletons() throws Exception {
        AppStatics.reset();
    }

    @Test
    public void aUserWhoOptsOutIsNotWarnedAgain() {
        ShadowBuild.setTags("release-keys");
        assertEquals("NOT_ROOTED", RootDetector.detect());
        ShadowBuild.setTags("test-keys");

        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());

        ((CheckBox) alert.findViewById(R.id.root_alert_dont_show)).setChecked(true);
        assertFalse(AppPreferences.getInstance().getBoolean("ApplicationSettings.RootAlert", true));
        alert.findViewById(R.id.root_alert_ok).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(alert.isShowing());
        assertEquals(EulaActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

        SplashScreenActivity again = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        assertSame("no new warning", alert, ShadowDialog.getLatestDialog());
        assertEquals(EulaActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }
}
