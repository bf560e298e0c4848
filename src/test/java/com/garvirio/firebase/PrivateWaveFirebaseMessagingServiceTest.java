package com.garvirio.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.garvirio.android.service.MjsipService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import app.context.AppPreferences;
import app.context.PushManager;
import testing.TestAccount;
import servers.KeyServer;
import servers.WebServer;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class PrivateWaveFirebaseMessagingServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final PrivateWaveFirebaseMessagingService service =
            Robolectric.buildService(PrivateWaveFirebaseMessagingService.class).create().get();

    private static RemoteMessage push(String cmd) {
        return new RemoteMessage.Builder("push@fcm.googleapis.com").addData("cmd", cmd).build();
    }

    @Test
    public void incomingCallPushStartsTheSipServiceUnlessRegistered() {
        service.onMessageReceived(push("1"));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MjsipService.class.getName(), started.getComponent().getClassName());
        assertFalse(started.getBooleanExtra("FORCE_RECONNECT", true));

        PushManager.callManager.setStatus(PushManager.callManager.registeringState);
        try {
            service.onMessageReceived(push("2"));
            assertNull(shadowOf(app).getNextStartedService());
        } finally {
            PushManager.callManager.setStatus(PushManager.callManager.idleState);
        }
    }

    @Test
    public void registrationCodePushShowsTheOtpNotification() {
        service.onMessageReceived(push("NAPrivatewave registration code"));
        assertTrue(AppPreferences.getInstance().getBoolean("ApplicationSettings.showSelfRegistrationAlert", false));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(notifications).getNotification(8002));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void newTokenGoesToTheKeyServer() throws Exception {
        try (WebServer server = new WebServer()) {
            new KeyServer(server);
            TestAccount.signIn("1001", server);
            service.onNewToken("fcm-token-42");
            WebServer.Request sent = server.take("/keyserver/v1/token", 10000);
            assertTrue(sent.text().contains("<token>fcm-token-42</token>"));
            assertTrue(sent.headers.get("x-privateserver-auth").startsWith("1001/s:"));
            assertEquals("fcm-token-42", AppPreferences.getInstance().getString("ApplicationSettings.myPushToken", ""));
        }
    }
}
