package com.garvirio.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.garvirio.firebase.PrivateWaveFirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import app.callstate.CallStateMachine;
import app.context.PushManager;
import testing.Await;
import testing.SipAccount;

@RunWith(RobolectricTestRunner.class)
public class MjsipServiceTest {
    @Rule
    public final SipAccount sip = new SipAccount();

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    // the system fires the alarm set for this action
    private void fire(String action) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent sent = shadowOf(alarm.operation).getSavedIntent();
            if (action.equals(sent.getAction())) {
                alarms.getScheduledAlarms().remove(alarm);
                app.sendBroadcast(sent);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no alarm for " + action);
    }

    @Test
    public void pushWakesTheServiceInBackgroundItRegistersAndTheWatchdogUnregistersIt() throws Exception {
        Robolectric.buildService(PrivateWaveFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage.Builder("push@fcm.googleapis.com").addData("cmd", "1").build());
        Intent start = shadowOf(app).getNextStartedService();
        ServiceController<MjsipService> service = Robolectric.buildService(MjsipService.class, start).create().startCommand(0, 1);
        CallStateMachine states = PushManager.callManager;
        Await.until("ONLINE", () -> states.isCurrent(states.registeringState));
        Await.until("the foreground notification", () -> shadowOf(service.get()).getLastForegroundNotificationId() == 2000);

        fire("com.garvirio.android.receiver.stopMjsip");
        assertEquals(MjsipService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        int registers = sip.peer.registers.size();
        service.destroy();
        Await.until("the un-REGISTER", () -> sip.peer.registers.size() > registers);
        assertEquals("0", sip.peer.registers.get(registers).header("Expires"));
        Await.until("OFFLINE", () -> states.isCurrent(states.idleState) && shadowOf(service.get()).isForegroundStopped());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(notifications).getNotification(2000));
    }

    @Test
    public void reRegisterAlarmRefreshesTheRegistration() throws Exception {
        CallStateMachine states = sip.register();
        int registers = sip.peer.registers.size();
        fire("com.garvirio.android.receiver.SendRegister");
        Await.until("a new REGISTER", () -> sip.peer.registers.size() > registers);
        Await.until("ONLINE", () -> states.isCurrent(states.registeringState));
    }
}
