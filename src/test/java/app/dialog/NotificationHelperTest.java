package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.History.missCall;
import static testing.History.receiveMessage;

import testing.History;
import testing.UnlockedStorage;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Message;

import app.callstate.IncomingCallHandler;
import app.context.AppPreferences;
import app.context.PushManager;
import app.storage.UnreadEventsStore;

import com.garvirio.android.activity.GroupChatActivity;
import com.garvirio.android.activity.IncomingCallDialogActivity;
import com.garvirio.mvp_Improved.history.ContactHistoryActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import testing.AppStatics;

/**
 * What the user finds in the notification shade after calls and messages arrive (each test with callers and groups
 * of its own: the history database outlives the test).
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationHelperTest {

    @After
    public void forgetSingletons() throws Exception {
        AppStatics.reset();
    }
    private static final String NUMBER = "3331234567";

    private Context context;
    private ShadowNotificationManager shade;

    @Before
    public void setUp() throws Exception {
        History.awaitUnreadRefresh();
        context = RuntimeEnvironment.getApplication();
        shade = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private static Intent contentIntent(Notification notification) {
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void aMissedCallIsNotifiedWithHowManyTimesTheCallerTried() {
        missCall("\"Bob\" <sips:" + NUMBER + "@example.org>");
        missCall("\"Bob\" <sips:" + NUMBER + "@example.org>");

        Notification missed = shade.getNotification((int) Long.parseLong(NUMBER) + 11111111);
        assertNotNull(missed);
        assertEquals("Bob", missed.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertTrue(missed.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("2 "));
        assertEquals(2, missed.number);
        Intent open = contentIntent(missed);
        assertEquals(ContactHistoryActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(NUMBER, open.getStringExtra("PHONE_NUMBER"));
        assertNotNull("group summary", shade.getNotification(103));
    }

    @Test
    public void anIncomingMessageIsNotifiedPerSender() {
        String sender = "3332000001";
        NotificationHelper.getInstance().showMessageNotification(receiveMessage(sender, -1));

        Notification notification = shade.getNotification((int) Long.parseLong(sender));
        assertNotNull(notification);
        assertEquals("com.garvirio.ent.MESSAGE", notification.getChannelId());
        assertEquals(1, notification.number);
        Intent open = contentIntent(notification);
        assertEquals(ContactHistoryActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(sender, open.getStringExtra("PHONE_NUMBER"));
        assertNotNull("group summary", shade.getNotification(102));

        NotificationHelper.getInstance().clearMessageNotifications();
        assertNull(shade.getNotification(102));
    }

    @Test
    public void aGroupMessageIsNotifiedPerGroup() {
        NotificationHelper.getInstance().showGroupMessageNotification(receiveMessage("3333000001", 7));
        NotificationHelper.getInstance().showGroupMessageNotification(receiveMessage("3333000002", 7));

        Notification notification = shade.getNotification(10007);
        assertNotNull(notification);
        assertEquals("Team", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(2, notification.number);
        Intent open = contentIntent(notification);
        assertEquals(GroupChatActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(7L, open.getLongExtra("id", -1));
        assertNotNull("group summary", shade.getNotification(101));

        NotificationHelper.getInstance().cancelGroupNotification(7);
        ShadowLooper.idleMainLooper();
        assertNull(shade.getNotification(10007));
        assertNull(shade.getNotification(101));
    }

    @Test
    public void theUnreadCountsAreKeptAndTheNotificationsRebuiltAtStart() throws Exception {
        String caller = "3334000001";
        String sender = "3334000002";
        missCall("<sips:" + caller + "@example.org>");
        missCall("<sips:" + caller + "@example.org>");
        receiveMessage(sender, -1);
        receiveMessage(sender, -1);
        receiveMessage(sender, 8);
        UnreadEventsStore store = UnreadEventsStore.getInstance();
        assertEquals(2, store.getUnreadCount(caller, 1));
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();

        NotificationHelper.getInstance().refreshUnreadNotifications();
        History.awaitUnreadRefresh();

        assertEquals(2, shade.getNotification((int) Long.parseLong(caller) + 11111111).number);
        assertEquals(2, shade.getNotification((int) Long.parseLong(sender)).number);
        assertEquals(1, shade.getNotification(10008).number);
        assertEquals(2, store.getUnreadCount(sender, 2));
        assertEquals(1, store.getUnreadGroupCount(8));
    }

    @Test
    public void whileTheHistoryIsLockedAMissedCallIsCountedFromTheBackupStore() throws Exception {
        String caller = "3334100001";
        UnlockedStorage.withPin("2468");
        missCall("<sips:" + caller + "@example.org>");
        UnlockedStorage.restartLocked();
        missCall("<sips:" + caller + "@example.org>");

        assertEquals(2, shade.getNotification((int) Long.parseLong(caller) + 11111111).number);
        assertEquals(2, UnreadEventsStore.getInstance().getUnreadCount(caller, 1));
    }

    @Test
    public void anIncomingCallInTheBackgroundOffersAcceptAndDecline() {
        Message ring = Message.obtain();
        ring.obj = false;
        new IncomingCallHandler(PushManager.callManager.ringingState).handleMessage(ring);

        Notification call = shade.getNotification(9000);
        assertNotNull(call);
        assertEquals(Notification.CATEGORY_CALL, call.category);
        assertEquals(IncomingCallDialogActivity.class.getName(),
            shadowOf(call.fullScreenIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(2, call.actions.length);
        assertEquals("ACCEPT_CALL_ACTION", shadowOf(call.actions[0].actionIntent).getSavedIntent().getAction());
        assertEquals("REFUSE_CALL_ACTION", shadowOf(call.actions[1].actionIntent).getSavedIntent().getAction());
    }

    @Test
    public void whenCallsAreAnsweredWithThePinTheLockedPhoneShowsNoAnswerButtons() {
        AppPreferences.getInstance().put(Boolean.TRUE, "ApplicationSettings.answerCallsWithPin");
        NotificationHelper.getInstance().showIncomingCall(NUMBER);
        assertEquals(0, shade.getNotification(9000).actions == null ? 0 : shade.getNotification(9000).actions.length);
    }
}
