package app.call2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;

import com.garvirio.android.PrivateDroidApplication;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.callstate.CallStateMachine;
import app.context.AppPreferences;
import app.context.PushManager;
import testing.Await;
import testing.SipAccount;

@RunWith(RobolectricTestRunner.class)
public class SipRegistrationTest {
    @Rule
    public final SipAccount sip = new SipAccount();

    @Test
    public void registersWithTheDigestAndGoesOnline() throws Exception {
        sip.register();
        assertNotNull(sip.peer.registers.get(sip.peer.registers.size() - 1).header("Authorization"));
        NotificationManager nm = (NotificationManager) PrivateDroidApplication.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification online = shadowOf(nm).getNotification(2000);
        assertEquals("Online", online.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void eachRefreshOnTheRegisterAlarmCountsTheNonceOnce() throws Exception {
        sip.register();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) PrivateDroidApplication.getContext().getSystemService(Context.ALARM_SERVICE));
        List<String> counts = new ArrayList<>();
        for (int refresh = 0; refresh < 2; refresh++) {
            int registers = sip.peer.registers.size();
            // the alarm is set again just before the last REGISTER ends: one that goes off before is skipped
            Await.until("the register alarm", () -> registerAlarm(alarms) != null && !registering());
            PrivateDroidApplication.getContext().sendBroadcast(registerAlarm(alarms));
            Await.until("the refresh REGISTER", () -> sip.peer.registers.size() > registers);
            Matcher nc = Pattern.compile("nc=(\\w+)").matcher(sip.peer.registers.get(registers).header("Authorization"));
            assertTrue(nc.find());
            counts.add(nc.group(1));
        }
        assertEquals(Arrays.asList("00000002", "00000003"), counts);
    }

    @Test
    public void aRefreshTheServerRefusesTakesTheAppOfflineAndTellsTheUser() throws Exception {
        Robolectric.buildActivity(Activity.class).setup();
        CallStateMachine states = sip.register();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) PrivateDroidApplication.getContext().getSystemService(Context.ALARM_SERVICE));
        Await.until("the register alarm", () -> registerAlarm(alarms) != null && !registering());
        sip.peer.registerAnswer = 403;
        PrivateDroidApplication.getContext().sendBroadcast(registerAlarm(alarms));
        Await.until("OFFLINE", () -> states.isCurrent(states.idleState) && ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Registration failed: wrong credentials (403).", ShadowToast.getTextOfLatestToast());
    }

    private static boolean registering() {
        try {
            Field registering = SipConnector.class.getDeclaredField("registering");
            registering.setAccessible(true);
            return registering.getBoolean(PushManager.getInstance().getSipConnector());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Intent registerAlarm(ShadowAlarmManager alarms) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent sent = shadowOf(alarm.operation).getSavedIntent();
            if ("com.garvirio.android.receiver.SendRegister".equals(sent.getAction())) {
                return sent;
            }
        }
        return null;
    }

    @Test
    public void networkLossTakesTheAppOfflineAndItsReturnRegistersAgain() throws Exception {
        CallStateMachine states = sip.register();
        ConnectivityManager cm = (ConnectivityManager) PrivateDroidApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = cm.getActiveNetwork();
        NetworkInfo info = cm.getActiveNetworkInfo();
        Await.until("the network callback", () -> !shadowOf(cm).getNetworkCallbacks().isEmpty());
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onAvailable(network); // what the system says at once to a new callback
            shadowOf(cm).setActiveNetworkInfo(null);
            callback.onLost(network);
        }
        Await.until("REGISTERING", () -> states.isCurrent(states.offlineState));
        int registers = sip.peer.registers.size();
        shadowOf(cm).setActiveNetworkInfo(info);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onAvailable(network);
        }
        Await.until("ONLINE again", () -> states.isCurrent(states.registeringState) && sip.peer.registers.size() > registers);
    }

    @Test
    public void forbiddenRegistrationGoesOfflineAndTellsTheUser() throws Exception {
        sip.peer.registerAnswer = 403;
        Robolectric.buildActivity(Activity.class).setup();
        CallStateMachine states = sip.startSipService();
        Await.until("403", () -> sip.peer.registers.size() == 2);
        Await.until("OFFLINE", () -> states.isCurrent(states.idleState) && ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Registration failed: wrong credentials (403).", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wrongPasswordGoesOfflineAfterOneAnsweredChallengeAndTellsTheUser() throws Exception {
        AppPreferences.getInstance().getSettingsManager().getConfig().getSipAccount().setPassword("n0t-the-pw");
        Robolectric.buildActivity(Activity.class).setup();
        CallStateMachine states = sip.startSipService();
        Await.until("OFFLINE", () -> states.isCurrent(states.idleState) && ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Registration failed: wrong credentials (401).", ShadowToast.getTextOfLatestToast());
        assertEquals(2, sip.peer.registers.size());
    }

    @Test
    public void serverErrorOnRegisterIsRetriedUntilTheAppIsOnline() throws Exception {
        sip.peer.registerAnswer = 500;
        Robolectric.buildActivity(Activity.class).setup();
        CallStateMachine states = sip.startSipService();
        Await.until("500", () -> sip.peer.registers.size() == 2);
        sip.peer.registerAnswer = 200;
        Await.until("ONLINE after a new REGISTER", () -> states.isCurrent(states.registeringState));
    }

    @Test
    public void silentRegistrarLeavesTheAppRegisteringAndRetrying() throws Exception {
        sip.peer.registerAnswer = 0;
        AppPreferences.getInstance().put(20, "AdvancedSipSettings.T1");
        Robolectric.buildActivity(Activity.class).setup();
        CallStateMachine states = sip.startSipService();
        Await.until("REGISTERING", () -> states.isCurrent(states.offlineState) && sip.peer.registers.size() == 1);
        Await.until("a new REGISTER after the timeout", () -> sip.peer.registers.size() == 2);
        assertEquals(states.offlineState, states.getStatus());
        assertFalse(PushManager.getInstance().getSipConnector().isConnected());
    }
}
