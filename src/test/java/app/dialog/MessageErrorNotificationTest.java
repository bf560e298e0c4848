package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.garvirio.mvp_Improved.history.ContactHistoryPresenter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import app.contactpicker.HistoryKind;
import app.context.AppPreferences;
import app.messaging2.MessageHandler;
import testing.Singletons;
import testing.TestAccount;
import servers.WebServer;
import servers.KeyServer;
import testing.TestPeer;

/** A message the server refuses for good: the user is told it could not be sent, and to whom unless names are hidden. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MessageErrorNotificationTest {

    @After
    public void forgetSingletons() throws Exception {
        Singletons.reset();
    }

    private static String refusedMessageNotice() throws Exception {
        try (WebServer server = new WebServer()) {
            new TestPeer("1002", new KeyServer(server));
            server.on("/message/v2/send/", r -> new WebServer.Response(200,
                    "<response><error code=\"5\" message=\"unknown recipient\"/></response>"));
            TestAccount.signIn("1001", server);
            TestAccount.installOwnKeyPair();
            ContactHistoryPresenter presenter = new ContactHistoryPresenter();
            presenter.init(HistoryKind.MESSAGE_HISTORY, "1002", "Bob", 0, 0);
            presenter.sendMessage("hello Bob", "", "");
            server.take("/message/v2/send/", 10000, MessageHandler.getInstance()::onSipKeepAlive);
            NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
            long end = System.currentTimeMillis() + 10000;
            while (shadowOf(nm).getNotification(5000) == null && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            return shadowOf(nm).getNotification(5000).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        }
    }

    @Test
    public void theUserIsToldTheMessageToTheNumberWasNotSent() throws Exception {
        assertEquals("The message to 1002 could not be sent.", refusedMessageNotice());
    }

    @Test
    public void withNamesHiddenInNotificationsTheContactIsNotNamed() throws Exception {
        AppPreferences.getInstance().put(Boolean.FALSE, "ApplicationSettings.contactNameVisibleInNotif");
        assertEquals("A message could not be sent.", refusedMessageNotice());
    }
}
