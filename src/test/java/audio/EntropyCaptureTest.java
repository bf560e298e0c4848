package audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.garvirio.android.activity.InitializeEncryptionActivity;
import com.garvirio.android.activity.SplashScreenActivity;
import com.garvirio.beta.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import zorg.platform.android.AndroidPlatform;

/** The first start records microphone noise for ZRTP's random generator, then goes on to the start screen. */
@RunWith(RobolectricTestRunner.class)
public class EntropyCaptureTest {

    @Test
    public void theNoiseRecordedSeedsTheGeneratorAndTheStartScreenFollows() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertFalse(AndroidPlatform.getInstance().getRandomGenerator().isInitialized());
        InitializeEncryptionActivity screen = Robolectric.buildActivity(InitializeEncryptionActivity.class).setup().get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.generateKeys_progressBar).getVisibility());
        long end = System.currentTimeMillis() + 20000;
        Intent next;
        while ((next = shadowOf(screen).getNextStartedActivity()) == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        assertNotNull("the start screen within 20 s", next);
        assertEquals(SplashScreenActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(AndroidPlatform.getInstance().getRandomGenerator().isInitialized());
    }
}
