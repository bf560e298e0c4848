package app.callback2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.widget.TextView;

import app.core.ActionType;
import app.core.StringCipher;
import app.messaging.ThreadViewModel;
import app.messaging2.MessageHandler;
import app.model.Conversation;
import app.model.Message2;
import app.share.ui.ContactListAdapter;
import app.storage.GroupRepository;
import com.garvirio.android.activity.ContactSelectorActivity_;
import com.garvirio.android.activity.GroupChatActivity;
import com.garvirio.android.contacts.PhoneNumberInfo;
import com.garvirio.beta.R;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLooper;

import crypto.KeyPair2;
import testing.Singletons;
import testing.TestAccount;
import servers.GroupServer;
import servers.MessageServer;
import servers.WebServer;
import servers.KeyServer;
import testing.TestPeer;

/** Group chat against the group API: create, add members, send, and the events members and server send. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class GroupChatTest {
    private WebServer server;
    private KeyServer keys;
    private GroupServer groups;
    private final Map<String, TestPeer> peers = new HashMap<>();
    private KeyPair2 alice;

    @Before
    public void signIn() throws Exception {
        server = new WebServer();
        keys = new KeyServer(server);
        groups = new GroupServer(server, "1001", keys);
        for (String number : new String[] {"1002", "1003", "1004"}) {
            peers.put(number, new TestPeer(number, keys));
        }
        new MessageServer(server);
        TestAccount.signIn("1001", server);
        alice = TestAccount.installOwnKeyPair();
        Singletons.closeScreens();
    }

    @After
    public void stop() throws Exception {
        server.close();
        Singletons.reset();
    }

    @Test
    public void creatingAGroupRegistersItAndAnnouncesItToEachMember() throws Exception {
        ContactListAdapter selector = new ContactListAdapter();
        selector.init(new Intent().putExtra("actionType", ActionType.CREATE_NEW_GROUP).putExtra("name", "Team"));
        selector.selectNumber("bob", new PhoneNumberInfo("1002"), true);
        selector.selectNumber("carol", new PhoneNumberInfo("1003"), true);
        selector.submitSelection(null, null);

        JSONObject asked = new JSONObject(StringCipher.decryptWithIvPrefix(server.take("/msgGroups/set", 10000).text()));
        assertEquals("Team", asked.getString("name"));
        assertEquals(2, asked.getJSONArray("contacts").length());
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList("1002", "1003")), new java.util.HashSet<>(java.util.Arrays.asList(
                asked.getJSONArray("contacts").getString(0), asked.getJSONArray("contacts").getString(1))));

        Map<String, String> announced = new HashMap<>();
        while (announced.size() < 2) {
            String xml = server.take("/message/v2/send/", 10000, this::tick).text();
            String to = StringCipher.decryptWithIvPrefix(TestPeer.attr(xml, "to"));
            announced.put(to, TestPeer.element(peers.get(to).open(xml), "mime-type"));
            assertEquals("101", TestPeer.attr(xml, "group_uuid"));
            assertEquals("Team", StringCipher.decryptWithIvPrefix(TestPeer.attr(xml, "group_name")));
        }
        assertEquals("application/vnd.privatewave.message_group_created", announced.get("1002"));
        assertEquals("application/vnd.privatewave.message_group_created", announced.get("1003"));
        Conversation group = GroupRepository.getInstance().getGroup(101);
        assertNotNull(group);
        assertEquals("Team", group.getTitle());

        // a second new group's selector waits for its members: it does not open the first group's chat
        Intent next = new Intent(RuntimeEnvironment.getApplication(), ContactSelectorActivity_.class)
                .putExtra("actionType", ActionType.CREATE_NEW_GROUP).putExtra("name", "Chor");
        ContactSelectorActivity_ chor = Robolectric.buildActivity(ContactSelectorActivity_.class, next).setup().get();
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(chor).getNextStartedActivity());
    }

    @Test
    public void addingAMemberPostsItAndTellsEveryMemberWhoJoined() throws Exception {
        long id = knownGroup("1002");
        ContactListAdapter selector = new ContactListAdapter();
        selector.init(new Intent().putExtra("actionType", ActionType.ADD_GROUP_CONTACT).putExtra("id", id));
        selector.selectNumber("dave", new PhoneNumberInfo("1004"), true);
        selector.submitSelection(null, null);

        JSONObject asked = new JSONObject(StringCipher.decryptWithIvPrefix(server.take("/msgGroups/add", 10000).text()));
        assertEquals(id, asked.getLong("id"));
        assertEquals("[\"1004\"]", asked.getJSONArray("contacts").toString());
        Map<String, String> told = sealedGroupMessages(2);
        assertEquals("application/vnd.privatewave.message_group_added_person|1004", told.get("1002"));
        assertEquals("application/vnd.privatewave.message_group_added_person|1004", told.get("1004"));
    }

    @Test
    public void aGroupMessageGoesToEachMemberSealedForThatMember() throws Exception {
        long id = knownGroup("1002", "1003");
        ThreadViewModel thread = new ThreadViewModel();
        thread.initialize(id, "Team");
        thread.sendMessage("hi team", "", "");

        Map<String, String> got = sealedGroupMessages(2);
        assertEquals("application/vnd.privatewave.plain_message|hi team", got.get("1002"));
        assertEquals("application/vnd.privatewave.plain_message|hi team", got.get("1003"));
    }

    @Test
    public void aFilePickedInTheGroupChatIsPreviewedAndAnnouncedByItsName() throws Exception {
        long id = knownGroup("1002", "1003");
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "leseliste.txt");
        Files.write(picked.toPath(), "Buddenbrooks".getBytes("UTF-8"));
        GroupChatActivity chat = Robolectric.buildActivity(GroupChatActivity.class,
                new Intent().putExtra("id", id).putExtra("name", "Team")).setup().get();
        chat.onFileReady(Uri.fromFile(picked), "leseliste.txt", picked.length(), "text/plain", null);
        assertEquals("leseliste.txt", ((TextView) chat.findViewById(R.id.attachment_preview_layout_name_tv)).getText().toString());
        chat.findViewById(R.id.attachment_preview_layout_send_iv).performClick();

        String xml = server.take("/message/v2/send/", 20000, this::tick).text();
        assertEquals(String.valueOf(id), TestPeer.attr(xml, "group_uuid"));
        String to = StringCipher.decryptWithIvPrefix(TestPeer.attr(xml, "to"));
        assertEquals("leseliste.txt", TestPeer.element(peers.get(to).open(xml), "image_name"));
    }

    @Test
    public void aMembersGroupMessageIsStoredInTheConversationAndNotified() throws Exception {
        long id = knownGroup("1002", "1003");
        TestPeer bob = peers.get("1002");
        bob.deliver("1001", bob.seal("1001", alice, "application/vnd.privatewave.plain_message", "hi group",
                java.util.UUID.randomUUID().toString(), id, "Team"));

        ThreadViewModel thread = new ThreadViewModel();
        thread.initialize(id, "Team");
        java.util.List<?> rows = (java.util.List<?>) awaitValue(thread.getThread());
        assertEquals(1, rows.size());
        assertEquals("hi group", ((Message2) rows.get(0)).getText());
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification((int) id + 10000));
    }

    @Test
    public void aMembersGroupMessageShownInTheChatIsReadAndItsNotificationCleared() throws Exception {
        long id = knownGroup("1002", "1003");
        TestPeer bob = peers.get("1002");
        bob.deliver("1001", bob.seal("1001", alice, "application/vnd.privatewave.plain_message", "read me",
                java.util.UUID.randomUUID().toString(), id, "Team"));
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification((int) id + 10000));

        Robolectric.buildActivity(GroupChatActivity.class,
                new Intent().putExtra("id", id).putExtra("name", "Team")).setup();
        for (String mime = ""; !mime.equals("application/vnd.privatewave.read_notification"); ) {
            String xml = server.take("/message/v2/send/", 10000, this::tick).text();
            if ("1002".equals(StringCipher.decryptWithIvPrefix(TestPeer.attr(xml, "to")))) {
                mime = TestPeer.element("2".equals(TestPeer.attr(xml, "version")) ? bob.open(xml) : xml, "mime-type");
            }
        }
        assertEquals(null, shadowOf(nm).getNotification((int) id + 10000));
    }

    @Test
    public void theServersMemberUpdateAddsTheMembersToTheGroup() throws Exception {
        long id = knownGroup("1002");
        TestPeer bob = peers.get("1002");
        String update = new JSONObject().put("id", String.valueOf(id)).put("name", "Team")
                .put("contacts", new JSONArray().put("1003")).toString();
        bob.deliver("1001", bob.plain("1001", "application/vnd.privatewave.message_group_add",
                StringCipher.encryptWithRandomIv(update), id, "Team"));

        JSONArray members = GroupRepository.getInstance().getGroup(id).getParticipants();
        assertEquals("[\"1001\",\"1002\",\"1003\"]", members.toString());
    }

    private static <T> T awaitValue(androidx.lifecycle.LiveData<T> data) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; data.getValue() == null; ) {
            assertTrue("no value within 10 s", System.currentTimeMillis() < end);
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        return data.getValue();
    }

    private long knownGroup(String... others) throws Exception {
        JSONArray members = new JSONArray().put("1001");
        for (String other : others) {
            members.put(other);
        }
        long id = groups.add("Team", members).getLong("id");
        GroupChatManager.getInstance().getGroups();
        awaitValue(GroupChatManager.getInstance().getConversations());
        return id;
    }

    /** The next {@code count} group messages the server gets, opened by their recipients: "mime|body" by number. */
    private Map<String, String> sealedGroupMessages(int count) throws Exception {
        Map<String, String> got = new HashMap<>();
        while (got.size() < count) {
            String xml = server.take("/message/v2/send/", 10000, this::tick).text();
            String to = StringCipher.decryptWithIvPrefix(TestPeer.attr(xml, "to"));
            String payload = peers.get(to).open(xml);
            String body = TestPeer.element(payload, "body");
            got.put(to, TestPeer.element(payload, "mime-type") + "|" + (body == null ? "" : new String(Base64.decode(body, Base64.DEFAULT), "UTF-8")));
        }
        return got;
    }

    private void tick() {
        ShadowLooper.idleMainLooper();
        MessageHandler.getInstance().onSipKeepAlive();
    }
}
