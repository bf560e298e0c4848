package app.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import app.context.AppPreferences;
import app.contacthistory.ui.HistoryCache;
import app.contacthistory.ui.HistoryEntry;
import app.contacthistory.ui.HistoryListener;

import com.garvirio.android.receiver.MessageExpireBroadcastReceiver;
import com.garvirio.android.receiver.SendRegisterBroadcastReceiver;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;

import testing.AppStatics;

/** The alarms the app sets, and what their receivers do when the alarm goes off (the PIN and SIP-service alarms: ReceiversTest). */
@RunWith(RobolectricTestRunner.class)
public class AlarmSchedulerTest {
    private Context context;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    @After
    public void forgetSingletons() throws Exception {
        AppStatics.reset();
    }

    private ScheduledAlarm onlyAlarm(Class<?> receiver, long delayMs) {
        List<ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(1, scheduled.size());
        ScheduledAlarm alarm = scheduled.get(0);
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        assertEquals(SystemClock.elapsedRealtime() + delayMs, alarm.getTriggerAtMs(), 1000);
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(receiver.getName(), intent.getComponent().getClassName());
        return alarm;
    }

    private void fire(ScheduledAlarm alarm) {
        alarms.fireAlarm(alarm);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aReadMessageExpiresAfterTheSetMinutes() {
        AppPreferences.getInstance().put(Boolean.TRUE, "MessagingSettings.messageExpiration");
        AppPreferences.getInstance().put("5", "MessagingSettings.messageExpirationString");
        List<String> expired = new ArrayList<>();
        HistoryCache.getInstance().addListener(new HistoryListener() {
            @Override
            public void onHistoryChanged() {
            }

            @Override
            public void onTextChanged(String uuid, boolean cleared) {
                expired.add(uuid);
            }

            @Override
            public void onTimeSelected(long time) {
            }

            @Override
            public void onEntryAdded(HistoryEntry entry) {
            }

            @Override
            public void onItemLongClick(int position, String mode) {
            }

            @Override
            public void onItemAction(int position, String mode) {
            }
        });

        AlarmScheduler.registerMessageAlarm(context, "message-1", -1);
        ScheduledAlarm alarm = onlyAlarm(MessageExpireBroadcastReceiver.class, 5 * 60_000);
        fire(alarm);
        assertEquals(List.of("message-1"), expired);
    }

    @Test
    public void withoutTheExactAlarmPermissionTheAlarmIsStillSet() {
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        AlarmScheduler.scheduleAlarm(context, 2, 540_000);
        assertTrue(onlyAlarm(SendRegisterBroadcastReceiver.class, 540_000).isAllowWhileIdle());

        AlarmScheduler.cancelAlarm(context, 2);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }
}
