package app.messaging2;

import static org.junit.Assert.assertEquals;

import android.util.Base64;

import app.contactpicker.HistoryKind;
import app.core.StringCipher;
import com.garvirio.mvp_Improved.history.ContactHistoryPresenter;
import crypto.KeyPair2;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import testing.AddressBook;
import testing.Singletons;
import testing.TestAccount;
import servers.MessageServer;
import servers.WebServer;
import servers.KeyServer;
import testing.TestPeer;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SecureMessageSendTest {

    @After
    public void forgetSingletons() throws Exception {
        Singletons.reset();
    }

    @Test
    public void aMessageToAContactReachesTheServerSealedForTheContactsKey() throws Exception {
        try (WebServer server = new WebServer()) {
            KeyServer keys = new KeyServer(server);
            TestPeer bob = new TestPeer("1002", keys);
            new MessageServer(server);
            TestAccount.signIn("1001", server);
            KeyPair2 alice = TestAccount.installOwnKeyPair();
            AddressBook.install().add("Bob", "1002");

            ContactHistoryPresenter presenter = new ContactHistoryPresenter();
            presenter.init(HistoryKind.MESSAGE_HISTORY, "1002", "Bob", 0, 0);
            presenter.sendMessage("hello Bob", "", "");

            String xml = server.take("/message/v2/send/", 10000, MessageHandler.getInstance()::onSipKeepAlive).text();
            assertEquals("1002", StringCipher.decryptWithIvPrefix(TestPeer.attr(xml, "to")));
            assertEquals("1001", StringCipher.decryptWithIvPrefix(TestPeer.attr(xml, "from")));
            assertEquals(KeyServer.keyId(bob.keys), TestPeer.attr(xml, "rk"));
            assertEquals(Base64.encodeToString(alice.getPublicKey().getEncoded(), Base64.NO_WRAP), TestPeer.attr(xml, "sk"));
            String payload = bob.open(xml);
            assertEquals("application/vnd.privatewave.plain_message", TestPeer.element(payload, "mime-type"));
            assertEquals("hello Bob", new String(Base64.decode(TestPeer.element(payload, "body"), Base64.DEFAULT), "UTF-8"));
        }
    }

    @Test
    public void aMessageTheServerRefusesSealedGoesAgainWithoutEndToEndEncryption() throws Exception {
        try (WebServer server = new WebServer()) {
            TestPeer bob = new TestPeer("1002", new KeyServer(server));
            java.util.concurrent.atomic.AtomicInteger sends = new java.util.concurrent.atomic.AtomicInteger();
            server.on("/message/v2/send/", r -> new WebServer.Response(200, sends.getAndIncrement() == 0
                    ? "<?xml version=\"1.0\"?><response><error code=\"12\" message=\"end to end not supported\"/></response>" : ""));
            TestAccount.signIn("1001", server);
            TestAccount.installOwnKeyPair();

            ContactHistoryPresenter presenter = new ContactHistoryPresenter();
            presenter.init(HistoryKind.MESSAGE_HISTORY, "1002", "Bob", 0, 0);
            presenter.sendMessage("hello Bob", "", "");

            String sealed = server.take("/message/v2/send/", 10000, MessageHandler.getInstance()::onSipKeepAlive).text();
            assertEquals("2", TestPeer.attr(sealed, "version"));
            String plain = sealed;
            while (!"1".equals(TestPeer.attr(plain, "version"))) {
                plain = server.take("/message/v2/send/", 10000, MessageHandler.getInstance()::onSipKeepAlive).text();
            }
            assertEquals(TestPeer.attr(sealed, "uuid"), TestPeer.attr(plain, "uuid"));
            assertEquals("hello Bob", new String(Base64.decode(TestPeer.element(plain, "body"), Base64.DEFAULT), "UTF-8"));
        }
    }
}
