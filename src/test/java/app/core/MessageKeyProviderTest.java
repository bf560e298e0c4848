package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static testing.History.missCall;
import static testing.History.receiveMessage;

import testing.History;

import android.app.NotificationManager;
import android.content.Context;

import app.contactpicker.HistoryKind;
import app.contacthistory.ui.HistoryCache;
import app.dialog.NotificationHelper;
import app.storage.UnreadEventsStore;

import com.garvirio.firebase.PrivateWaveFirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import testing.AppStatics;

/** Remote wipe: the push that orders it leaves no message, call or notification of them behind. */
@RunWith(RobolectricTestRunner.class)
public class MessageKeyProviderTest {

    @After
    public void forgetSingletons() throws Exception {
        AppStatics.reset();
    }

    @Test
    public void theRemoteWipePushClearsTheHistoryAndItsNotifications() throws Exception {
        History.awaitUnreadRefresh();
        String caller = "3336000001";
        String sender = "3336000002";
        missCall("<sips:" + caller + "@example.org>");
        NotificationHelper.getInstance().showMessageNotification(receiveMessage(sender, -1));
        HistoryCache history = HistoryCache.getInstance();
        assertEquals(1, history.countEntries(sender, HistoryKind.MESSAGE_HISTORY));
        ShadowNotificationManager shade = shadowOf((NotificationManager)
            RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
        assertNotNull(shade.getNotification(103));
        assertNotNull(shade.getNotification(102));

        Robolectric.setupService(PrivateWaveFirebaseMessagingService.class).onMessageReceived(
            new RemoteMessage.Builder("push@example.org").addData("cmd", "14 - id:IPHONE_NOTIFY_REMOTE_WIPE").build());
        ShadowLooper.idleMainLooper();

        assertEquals(0, history.countEntries(sender, HistoryKind.MESSAGE_HISTORY));
        assertEquals(0, history.countEntries(caller, HistoryKind.CALL_HISTORY));
        assertEquals(0, UnreadEventsStore.getInstance().getUnreadCount(caller, 1));
        // the group summaries go, and Android takes each group's notifications with its summary
        assertNull(shade.getNotification(103));
        assertNull(shade.getNotification(102));
    }
}
