package app.upload;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import androidx.recyclerview.widget.RecyclerView;

import app.core.ActionType;
import app.core.StringCipher;
import app.messaging2.MessageHandler;
import app.crypto.CipherEngine;
import app.keymanager.KeyManager2;
import com.garvirio.android.activity.ContactSelectorActivity_;
import com.garvirio.android.activity.MainActivity;
import com.garvirio.beta.R;
import crypto.KeyPair2;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLooper;

import testing.AddressBook;
import testing.Await;
import testing.Lists;
import testing.Singletons;
import testing.TestAccount;
import servers.MessageServer;
import servers.WebServer;
import servers.KeyServer;
import testing.TestPeer;

/** The contact selector's sends: a text shared from another app, and a received message forwarded. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ShareTest {
    private WebServer server;
    private TestPeer bob;
    private TestPeer carol;
    private KeyPair2 alice;
    private MessageServer files;

    @Before
    public void signIn() throws Exception {
        server = new WebServer();
        KeyServer keys = new KeyServer(server);
        bob = new TestPeer("1002", keys);
        carol = new TestPeer("1003", keys);
        files = new MessageServer(server);
        TestAccount.signIn("1001", server);
        alice = TestAccount.installOwnKeyPair();
        AddressBook addressBook = AddressBook.install();
        addressBook.add("Bob", "1002");
        addressBook.add("Carol", "1003");
        Singletons.closeScreens();
    }

    @After
    public void stop() throws Exception {
        server.close();
        Singletons.reset();
    }

    @Test
    public void aTextSharedFromAnotherAppReachesTheContactSealedForThem() throws Exception {
        ContactSelectorActivity_ selector = confirm(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "see this"), "Bob");

        assertEquals("1002|see this", sent(bob));
        Await.until("the selector closed", selector::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(selector).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aReceivedMessageForwardedToAnotherContactGoesOutSealedForThem() throws Exception {
        String uuid = UUID.randomUUID().toString();
        bob.deliver("1001", bob.seal("1001", alice, "application/vnd.privatewave.plain_message", "meet at noon",
                uuid, -1, null));
        ContactSelectorActivity_ selector = confirm(new Intent().putExtra("actionType", ActionType.FORWARD_MESSAGE)
                .putExtra("UUID", uuid).putExtra("MESSAGE_GROUP_ID_KEY", -1L), "Carol");

        assertEquals("1003|meet at noon", sent(carol));
        Await.until("the selector closed", selector::isFinishing);
    }

    @Test
    public void aFileSharedFromAnotherAppIsUploadedSealedForTheContact() throws Exception {
        KeyManager2.getInstance().requestKey("1002");
        Await.until("bob's key", () -> {
            try {
                return KeyManager2.getInstance().findKey("1002") != null;
            } catch (Exception e) {
                return false;
            }
        });
        File shared = new File(RuntimeEnvironment.getApplication().getCacheDir(), "report.txt");
        Files.write(shared.toPath(), "quarterly report".getBytes(StandardCharsets.UTF_8));
        confirm(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared)), "Bob");

        String xml = server.take("/message/v2/send/", 20000, () -> {
            ShadowLooper.idleMainLooper();
            MessageHandler.getInstance().onSipKeepAlive();
        }).text();
        String payload = bob.open(xml);
        assertEquals("report.txt", TestPeer.element(payload, "image_name"));
        byte[] opened = new CipherEngine(Base64.decode(TestPeer.element(payload, "attachmentSK"), Base64.NO_WRAP),
                bob.keys.getPrivateKey().getEncoded()).decrypt(Base64.decode(
                TestPeer.element(payload, "base64_encoded_nonce_or_iv"), Base64.NO_WRAP),
                files.file(TestPeer.attr(xml, "attachment_uuid")));
        assertEquals("quarterly report", new String(opened, StandardCharsets.UTF_8));
    }

    @Test
    public void aSharedFileOfUnknownTypeOpensInAViewerWhenItsPreviewIsTapped() throws Exception {
        File shared = new File(RuntimeEnvironment.getApplication().getCacheDir(), "report");
        Files.write(shared.toPath(), "quarterly report".getBytes(StandardCharsets.UTF_8));
        ContactSelectorActivity_ selector = Robolectric.buildActivity(ContactSelectorActivity_.class,
                new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared))
                        .setClass(RuntimeEnvironment.getApplication(), ContactSelectorActivity_.class)).setup().get();
        RecyclerView previews = selector.findViewById(R.id.share_attach_rv);
        Await.until("the preview", () -> previews.getChildCount() == 1);

        previews.getChildAt(0).findViewById(R.id.media_item_imgv).performClick();

        Intent viewer = shadowOf(selector).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals(Uri.fromFile(shared), viewer.getData());
    }

    /** The contact selector the app opens for {@code intent}: the named contacts picked, then confirmed. */
    private static ContactSelectorActivity_ confirm(Intent intent, String... names) throws Exception {
        ContactSelectorActivity_ selector = Robolectric.buildActivity(ContactSelectorActivity_.class,
                intent.setClass(RuntimeEnvironment.getApplication(), ContactSelectorActivity_.class)).setup().get();
        RecyclerView list = selector.findViewById(R.id.contact_picker_recycle_view);
        Await.until("the contacts", () -> Lists.texts(list, R.id.contact_picker_row_name).size() == 2);
        for (String name : names) {
            Lists.longPress(list, Lists.texts(list, R.id.contact_picker_row_name).indexOf(name));
        }
        selector.findViewById(R.id.confirm_action_img_view).performClick();
        return selector;
    }

    /** The next message the server gets for {@code to}, opened by them: "to|body". */
    private String sent(TestPeer to) throws Exception {
        while (true) {
            String xml = server.take("/message/v2/send/", 10000, () -> {
                ShadowLooper.idleMainLooper();
                MessageHandler.getInstance().onSipKeepAlive();
            }).text();
            String recipient = StringCipher.decryptWithIvPrefix(TestPeer.attr(xml, "to"));
            if (recipient.equals(to.number)) {
                String body = TestPeer.element(to.open(xml), "body");
                return recipient + "|" + new String(Base64.decode(body, Base64.DEFAULT), "UTF-8");
            }
        }
    }
}
