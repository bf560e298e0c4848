package app.messaging2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.contacthistory.ui.HistoryCache;
import app.contacthistory.ui.HistoryEntry;
import app.contacthistory.ui.MessageEntry;
import app.contactpicker.HistoryKind;
import com.garvirio.beta.R;
import com.garvirio.mvp_Improved.history.ContactHistoryActivity;
import crypto.KeyPair2;
import net.sqlcipher.Cursor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLooper;

import testing.Singletons;
import testing.TestAccount;
import servers.MessageServer;
import servers.WebServer;
import servers.KeyServer;
import testing.TestPeer;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SecureMessageReceiveTest {

    @After
    public void forgetSingletons() throws Exception {
        Singletons.reset();
    }

    @Test
    public void aSipMessageFromAContactIsDecryptedStoredShownAndNotified() throws Exception {
        try (WebServer server = new WebServer()) {
            KeyServer keys = new KeyServer(server);
            TestPeer bob = new TestPeer("1002", keys);
            new MessageServer(server);
            TestAccount.signIn("1001", server);
            KeyPair2 alice = TestAccount.installOwnKeyPair();
            Singletons.closeScreens();

            String xml = bob.seal("1001", alice, "hi Alice");
            bob.deliver("1001", xml);
            ShadowLooper.idleMainLooper();

            NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
            assertTrue(shadowOf(nm).getAllNotifications().stream()
                    .anyMatch(n -> "1002".equals(String.valueOf(n.extras.get(Notification.EXTRA_TITLE)))));

            Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContactHistoryActivity.class)
                    .putExtra("PHONE_NUMBER", "1002").putExtra("HISTORY_TYPE", HistoryKind.MESSAGE_HISTORY);
            ContactHistoryActivity activity = Robolectric.buildActivity(ContactHistoryActivity.class, intent).setup().get();
            RecyclerView list = activity.findViewById(R.id.contact_history_recycle_view);
            for (long end = System.currentTimeMillis() + 5000; list.getChildCount() == 0 && System.currentTimeMillis() < end; ) {
                Thread.sleep(20);
                ShadowLooper.idleMainLooper();
            }
            TextView text = list.getChildAt(0).findViewById(R.id.contact_history_single_row_content);
            assertEquals("hi Alice", text.getText().toString());
        }
    }

    @Test
    public void aMessageSentWithoutEndToEndEncryptionIsStoredAsWritten() throws Exception {
        try (WebServer server = new WebServer()) {
            TestPeer bob = new TestPeer("1002", new KeyServer(server));
            new MessageServer(server);
            TestAccount.signIn("1001", server);
            TestAccount.installOwnKeyPair();
            String xml = bob.plain("1001", "application/vnd.privatewave.plain_message", "no key yet", -1, null);
            bob.deliver("1001", xml);

            Cursor c = HistoryCache.getInstance().queryLatestByUuid(TestPeer.attr(xml, "uuid"));
            assertTrue(c.moveToFirst());
            assertEquals("no key yet", ((MessageEntry) HistoryEntry.fromCursor(c)).getBody());
            c.close();
        }
    }

    @Test
    public void aMessageLateAfterAGapIsTakenButAReplayedOneIsDropped() throws Exception {
        try (WebServer server = new WebServer()) {
            TestPeer bob = new TestPeer("1002", new KeyServer(server));
            new MessageServer(server);
            TestAccount.signIn("1001", server);
            KeyPair2 alice = TestAccount.installOwnKeyPair();
            String first = bob.seal("1001", alice, "one");
            String late = bob.seal("1001", alice, "two");
            String third = bob.seal("1001", alice, "three");

            bob.deliver("1001", first);
            bob.deliver("1001", third);
            bob.deliver("1001", late);
            bob.deliver("1001", first);

            assertEquals(1, rowsOf(first));
            assertEquals(1, rowsOf(late));
            assertEquals(1, rowsOf(third));
        }
    }

    private static int rowsOf(String xml) {
        Cursor c = HistoryCache.getInstance().queryLatestByUuid(TestPeer.attr(xml, "uuid"));
        int rows = c.getCount();
        c.close();
        return rows;
    }
}
