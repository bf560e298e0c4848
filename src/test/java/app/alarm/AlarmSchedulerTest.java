package app.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import androidx.recyclerview.widget.RecyclerView;

import app.context.AppPreferences;
import app.contactpicker.HistoryKind;

import com.garvirio.android.receiver.MessageExpireBroadcastReceiver;
import com.garvirio.android.receiver.SendRegisterBroadcastReceiver;
import com.garvirio.beta.R;
import com.garvirio.mvp_Improved.history.ContactHistoryActivity;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;

import testing.AppStatics;
import testing.Await;
import testing.History;
import testing.Lists;
import testing.Singletons;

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
        Singletons.reset();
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
    public void aReceivedMessageReadInTheConversationExpiresAfterTheSetMinutes() throws Exception {
        AppPreferences.getInstance().put(Boolean.TRUE, "MessagingSettings.messageExpiration");
        AppPreferences.getInstance().put("5", "MessagingSettings.messageExpirationString");
        String uuid = History.receiveMessage("1002", -1).getUuid();
        ContactHistoryActivity chat = Robolectric.buildActivity(ContactHistoryActivity.class,
                new Intent(context, ContactHistoryActivity.class).putExtra("PHONE_NUMBER", "1002")
                        .putExtra("HISTORY_TYPE", HistoryKind.MESSAGE_HISTORY)).setup().get();

        Await.until("the expiry alarm", () -> !alarms.getScheduledAlarms().isEmpty());
        ScheduledAlarm alarm = onlyAlarm(MessageExpireBroadcastReceiver.class, 5 * 60_000);
        assertEquals(uuid, shadowOf(alarm.operation).getSavedIntent().getStringExtra("EXTRA_UUID"));
        RecyclerView list = chat.findViewById(R.id.contact_history_recycle_view);
        assertEquals(List.of("hello"), Lists.texts(list, R.id.contact_history_single_row_content));
        fire(alarm);
        assertEquals(List.of(chat.getString(R.string.DROID_MESSAGE_TYPE_RECEIVED)),
                Lists.texts(list, R.id.contact_history_single_row_content));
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
