package com.garvirio.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.context.AppPreferences;
import pin.PinManager;
import testing.UnlockedStorage;

@RunWith(RobolectricTestRunner.class)
public class LockCountdownIntentServiceTest {

    @Test
    public void tooManyWrongPinsLockTheAppForTheLockTimeThenLetTryAgain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppPreferences.getInstance().put(1, "ApplicationSettings.pinLockTime");
        UnlockedStorage.withPin("135790");
        PinManager pins = PinManager.getInstance();
        for (int i = 0; i < pins.getMaxRetries(); i++) {
            assertFalse(pins.tryPinWithFallback("000000"));
        }
        assertTrue(pins.isWaiting());
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(LockCountdownIntentService.class.getName(), start.getComponent().getClassName());

        LockCountdownIntentService service = Robolectric.buildService(LockCountdownIntentService.class, start).create().get();
        service.onStartCommand(start, 0, 1);
        String shown = null;
        long end = System.currentTimeMillis() + 10000;
        while ((pins.getWaitSeconds() != -1 || pins.getRetryCount() != 0) && System.currentTimeMillis() < end) {
            if (shown == null && shadowOf(service).getLastForegroundNotificationId() == 7000) {
                shown = shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT);
            }
            Thread.sleep(20);
        }
        assertEquals(-1, pins.getWaitSeconds());
        assertEquals("The app is locked. Try again in 1 seconds.", shown);
        assertFalse(pins.isWaiting());
        assertEquals(0, pins.getRetryCount());
        assertTrue(pins.tryPinWithFallback("135790"));
    }
}
