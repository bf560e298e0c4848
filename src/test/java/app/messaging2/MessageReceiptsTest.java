package app.messaging2;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.util.Base64;

import app.contacthistory.ui.HistoryCache;
import app.contacthistory.ui.HistoryEntry;
import app.contacthistory.ui.MessageEntry;
import app.contactpicker.HistoryKind;
import app.core.StringCipher;
import com.garvirio.mvp_Improved.history.ContactHistoryActivity;
import com.garvirio.mvp_Improved.history.ContactHistoryPresenter;
import com.garvirio.beta.R;
import crypto.KeyPair2;

import net.sqlcipher.Cursor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import testing.AddressBook;
import testing.Singletons;
import testing.TestAccount;
import servers.MessageServer;
import servers.WebServer;
import servers.KeyServer;
import testing.TestPeer;

/** Receipts both ways: the app acknowledges and reads what it receives, and shows what the contact acknowledged. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MessageReceiptsTest {
    private WebServer server;
    private TestPeer bob;
    private KeyPair2 alice;

    @Before
    public void signIn() throws Exception {
        server = new WebServer();
        bob = new TestPeer("1002", new KeyServer(server));
        new MessageServer(server);
        TestAccount.signIn("1001", server);
        alice = TestAccount.installOwnKeyPair();
    }

    @After
    public void stop() throws Exception {
        server.close();
        Singletons.reset();
    }

    @Test
    public void aReceivedMessageIsAcknowledgedThenReadWhenTheConversationShowsIt() throws Exception {
        AddressBook.install().add("Bob", "1002");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
                + RuntimeEnvironment.getApplication().getPackageName() + "/" + R.raw.reload), new ShadowMediaPlayer.MediaInfo(500, 0));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContactHistoryActivity.class)
                .putExtra("PHONE_NUMBER", "1002").putExtra("HISTORY_TYPE", HistoryKind.MESSAGE_HISTORY);
        Robolectric.buildActivity(ContactHistoryActivity.class, intent).setup();
        String xml = bob.seal("1001", alice, "hi Alice");
        String uuid = TestPeer.attr(xml, "uuid");
        bob.deliver("1001", xml);

        String receipt = server.take("/message/v2/send/", 10000, MessageHandler.getInstance()::onSipKeepAlive).text();
        assertEquals("1002", StringCipher.decryptWithIvPrefix(TestPeer.attr(receipt, "to")));
        assertEquals("application/vnd.privatewave.receipt_notification", TestPeer.element(receipt, "mime-type"));
        assertEquals(uuid.toUpperCase(), decoded(TestPeer.element(receipt, "body")));

        String read = server.take("/message/v2/send/", 10000, () -> {
            ShadowLooper.idleMainLooper();
            MessageHandler.getInstance().onSipKeepAlive();
        }).text();
        assertEquals("1002", StringCipher.decryptWithIvPrefix(TestPeer.attr(read, "to")));
        String payload = bob.open(read);
        assertEquals("application/vnd.privatewave.read_notification", TestPeer.element(payload, "mime-type"));
        assertEquals(uuid.toUpperCase(), decoded(TestPeer.element(payload, "body")));
    }

    @Test
    public void theContactsReceiptsMarkTheSentMessageReceivedThenRead() throws Exception {
        ContactHistoryPresenter presenter = new ContactHistoryPresenter();
        presenter.init(HistoryKind.MESSAGE_HISTORY, "1002", "Bob", 0, 0);
        presenter.sendMessage("hello Bob", "", "");
        String uuid = TestPeer.attr(server.take("/message/v2/send/", 10000, MessageHandler.getInstance()::onSipKeepAlive).text(), "uuid");

        bob.deliver("1001", bob.plain("1001", "application/vnd.privatewave.receipt_notification", uuid.toUpperCase(), -1, null));
        assertEquals(7, status(uuid));
        bob.deliver("1001", bob.plain("1001", "application/vnd.privatewave.read_notification", uuid.toUpperCase(), -1, null));
        assertEquals(5, status(uuid));
    }

    private static int status(String uuid) {
        Cursor c = HistoryCache.getInstance().queryLatestByUuid(uuid);
        try {
            c.moveToFirst();
            return ((MessageEntry) HistoryEntry.fromCursor(c)).getStatus();
        } finally {
            c.close();
        }
    }

    private static String decoded(String base64) {
        return new String(Base64.decode(base64, Base64.DEFAULT));
    }
}
