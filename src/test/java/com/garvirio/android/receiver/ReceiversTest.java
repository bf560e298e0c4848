package com.garvirio.android.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.TelephonyManager;

import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.lang.reflect.Field;
import java.util.Set;


import com.garvirio.android.PrivateDroidApplication;
import com.garvirio.android.activity.InsertPinActivity;
import com.garvirio.android.activity.LicenseStatusActivity;
import com.garvirio.android.activity.NetworkErrorDialogActivity;
import com.garvirio.android.activity.SplashScreenActivity;
import com.garvirio.android.activity.preference.ReadOnlyPreferencesActivity;
import com.garvirio.android.service.MjsipService;
import com.garvirio.beta.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import app.alarm.AlarmScheduler;
import app.call2.CallHandler;
import app.contacthistory.ui.HistoryCache;
import app.context.AppPreferences;
import app.context.PushManager;
import app.core.ForegroundTracker;
import app.messaging2.SecureMessage;
import app.core.ActionType;
import app.core.CallOptions;
import app.crash.SipSettingsHelper;
import app.dialog.NotificationHelper;
import testing.AppSetup;
import testing.History;
import testing.UnlockedStorage;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    private final Application app = RuntimeEnvironment.getApplication();

    // the app's statics outlive Robolectric's Application between tests: this test's screens and tracker only
    // (no singleton is dropped: the last test's threads still use them)
    @Before
    public void trackThisApplication() throws Exception {
        Constructor<ForegroundTracker> create = ForegroundTracker.class.getDeclaredConstructor();
        create.setAccessible(true);
        ForegroundTracker tracker = create.newInstance();
        app.registerActivityLifecycleCallbacks(tracker);
        Field instance = ForegroundTracker.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, tracker);
        Field started = PrivateDroidApplication.class.getDeclaredField("startedActivities");
        started.setAccessible(true);
        ((Set<?>) started.get(null)).clear();
        PrivateDroidApplication.activeActivityCount = 0;
    }

    private String nextStartedService() {
        Intent started = shadowOf(app).getNextStartedService();
        return started == null ? null : started.getComponent().getClassName();
    }

    // what the system does when the alarm set by AlarmScheduler goes off
    private void fireAlarm(int type, long delay) {
        AlarmScheduler.scheduleAlarm(app, type, delay);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        Intent sent = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
        alarms.getScheduledAlarms().clear();
        app.sendBroadcast(sent);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void bootStartsTheSipServiceUnlessTheUserStoppedIt() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertEquals(MjsipService.class.getName(), nextStartedService());

        SipSettingsHelper.setUserHasStopConnection(true);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertNull(nextStartedService());
    }

    // Robolectric registers manifest receivers without their data filter: the Intent goes to onReceive
    @Test
    public void updateOfThisAppStartsTheSipService() {
        PackageReplacedBroadcastReceiver receiver = new PackageReplacedBroadcastReceiver();
        receiver.onReceive(app, new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:other.app")));
        assertNull(nextStartedService());

        receiver.onReceive(app, new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + app.getPackageName())));
        assertEquals(MjsipService.class.getName(), nextStartedService());
    }

    @Test
    public void gsmCallRefusesASecureCall() {
        AppSetup.finishSetup();
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        Robolectric.buildActivity(LicenseStatusActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
        Intent phoneState = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        phoneState.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING);
        app.sendBroadcast(phoneState);
        ShadowLooper.idleMainLooper();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING);
        ShadowLooper.idleMainLooper();
        try {
            CallHandler.getInstance().callPhoneNumber("+390612345678", app, ActionType.MAKE_CALL, CallOptions.CALL);
            ShadowLooper.idleMainLooper();
            assertEquals(app.getString(R.string.IPHONE_CANNOT_CALL_DURING_GSM_CALL_TEXT), ShadowToast.getTextOfLatestToast());
        } finally {
            shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_IDLE);
        }
        assertTrue(!IncomingCallBroadcastReceiver.gsmCallStatus.isActive());
    }

    @Test
    public void pinAlarmAsksForThePinOnTheScreenShown() throws Exception {
        AppSetup.finishSetup();
        AppPreferences.getInstance().put(6, "ApplicationSettings.PinLength");
        UnlockedStorage.withPin("135790");
        LicenseStatusActivity shown = Robolectric.buildActivity(LicenseStatusActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(shown).getNextStartedActivity());

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        Intent pinAlarm = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals("com.garvirio.android.receiver.setPin", pinAlarm.getAction());
        app.sendBroadcast(pinAlarm);
        ShadowLooper.idleMainLooper();
        Intent pinScreen = shadowOf(shown).getNextStartedActivity();
        assertEquals(InsertPinActivity.class.getName(), pinScreen.getComponent().getClassName());
        unlock(Robolectric.buildActivity(InsertPinActivity.class, pinScreen).setup());

        // two screens open: the network error over the settings is left alone, the settings ask once when it closes,
        // and the alarm over the PIN screen opens no second one; several rounds, as the screens' order was left to chance
        for (int round = 0; round < 8; round++) {
            ActivityController<ReadOnlyPreferencesActivity> settings = Robolectric.buildActivity(ReadOnlyPreferencesActivity.class).setup().pause();
            ActivityController<NetworkErrorDialogActivity> error = Robolectric.buildActivity(NetworkErrorDialogActivity.class).setup();
            app.sendBroadcast(pinAlarm);
            ShadowLooper.idleMainLooper();
            assertNull(shadowOf(app).getNextStartedActivity());
            error.get().findViewById(R.id.alert_confirm_btn).performClick();
            error.pause();
            settings.resume();
            error.stop().destroy();
            ShadowLooper.idleMainLooper();
            pinScreen = shadowOf(settings.get()).getNextStartedActivity();
            assertEquals(InsertPinActivity.class.getName(), pinScreen.getComponent().getClassName());

            ActivityController<InsertPinActivity> pin = Robolectric.buildActivity(InsertPinActivity.class, pinScreen).setup();
            app.sendBroadcast(pinAlarm);
            ShadowLooper.idleMainLooper();
            assertNull(shadowOf(app).getNextStartedActivity());
            unlock(pin);
            settings.pause().stop().destroy();
        }
    }

    private static void unlock(ActivityController<InsertPinActivity> pin) {
        for (char c : "135790".toCharArray()) {
            pin.get().findViewById(DIALPAD[c - '0']).performClick();
        }
        ShadowLooper.idleMainLooper();
        assertTrue(pin.get().isFinishing());
        pin.pause().stop().destroy();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
    }

    private static final int[] DIALPAD = {R.id.dialpad_0, R.id.dialpad_1, R.id.dialpad_2, R.id.dialpad_3, R.id.dialpad_4,
            R.id.dialpad_5, R.id.dialpad_6, R.id.dialpad_7, R.id.dialpad_8, R.id.dialpad_9};

    @Test
    public void expiryAlarmOfAReadMessageClearsItsText() {
        AppPreferences.getInstance().put(Boolean.TRUE, "MessagingSettings.messageExpiration");
        SecureMessage message = History.receiveMessage("1002", -1);
        AlarmScheduler.registerMessageAlarm(app, message.getUuid(), -1);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        Intent expiry = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals("com.garvirio.android.receiver.expireMessage", expiry.getAction());
        assertEquals("hello", body(message.getUuid()));
        app.sendBroadcast(expiry);
        ShadowLooper.idleMainLooper();
        assertNull(body(message.getUuid()));
    }

    private static String body(String uuid) {
        Cursor row = HistoryCache.getInstance().queryLatestByUuid(uuid);
        try {
            assertTrue(row.moveToFirst());
            return row.getString(row.getColumnIndexOrThrow("message_body"));
        } finally {
            row.close();
        }
    }

    @Test
    public void sipWatchdogStopsAnIdleConnectionInBackgroundElseWaitsAgain() {
        PushManager.callManager.setStatus(PushManager.callManager.idleState);
        fireAlarm(3, 20000L);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertEquals("com.garvirio.android.receiver.stopMjsip",
                shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent().getAction());
        alarms.getScheduledAlarms().clear();

        PushManager.callManager.setStatus(PushManager.callManager.registeringState);
        fireAlarm(3, 20000L);
        assertEquals(MjsipService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNull(alarms.getNextScheduledAlarm());
        PushManager.callManager.setStatus(PushManager.callManager.idleState);
    }

    @Test
    public void cancelIntentRemovesTheNotificationItNames() {
        NotificationHelper.getInstance().showOnlineStatus("online");
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        assertNotNull(notifications.getNotification(2000));
        app.sendBroadcast(new Intent(app, NotificationCancelReceiver.class).putExtra("admin", 2000));
        ShadowLooper.idleMainLooper();
        assertNull(notifications.getNotification(2000));
    }

    @Test
    public void lowBatteryIsWrittenToTheLogOnceALevel() throws Exception {
        Intent low = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 10).putExtra("scale", 100)
                .putExtra("temperature", 300).putExtra("voltage", 3700).putExtra("plugged", 0);
        app.sendBroadcast(low);
        app.sendBroadcast(low);
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 50).putExtra("scale", 100));
        ShadowLooper.idleMainLooper();
        String log = new String(Files.readAllBytes(new File(app.getFilesDir(), "log0.txt").toPath()), StandardCharsets.UTF_8);
        assertEquals(2, log.split("\\[LOW BATTERY\\]", -1).length);
        assertTrue(log, log.contains("Level 10.0% - temp 30.0 C - 3.7 Volts - not plugged"));
    }
}
