package com.garvirio.android.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import app.callback2.GroupChatManager;
import app.core.StringCipher;
import app.messaging.ThreadViewModel;
import app.messaging2.MessageHandler;
import com.garvirio.beta.R;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import testing.Await;
import testing.Lists;
import testing.Singletons;
import testing.TestAccount;
import servers.GroupServer;
import servers.MessageServer;
import servers.WebServer;
import servers.KeyServer;
import testing.TestPeer;

/** A group message the user sent, deleted for everyone: each member is told to delete its copy. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class GroupMessageDeleteTest {
    private WebServer server;
    private GroupServer groups;
    private final Map<String, TestPeer> peers = new HashMap<>();

    @Before
    public void signIn() throws Exception {
        server = new WebServer();
        KeyServer keys = new KeyServer(server);
        groups = new GroupServer(server, "1001", keys);
        peers.put("1002", new TestPeer("1002", keys));
        peers.put("1003", new TestPeer("1003", keys));
        new MessageServer(server);
        TestAccount.signIn("1001", server);
        TestAccount.installOwnKeyPair();
        Singletons.closeScreens();
    }

    @After
    public void stop() throws Exception {
        server.close();
        Singletons.reset();
    }

    @Test
    public void aSentMessageDeletedForEveryoneIsDeletedAtEachMember() throws Exception {
        long id = groups.add("Team", new JSONArray().put("1001").put("1002").put("1003")).getLong("id");
        GroupChatManager.getInstance().getGroups();
        Await.until("the known groups", () -> {
            ShadowLooper.idleMainLooper();
            return GroupChatManager.getInstance().getConversations().getValue() != null;
        });
        ThreadViewModel thread = new ThreadViewModel();
        thread.initialize(id, "Team");
        thread.sendMessage("wrong group", "", "");
        received("application/vnd.privatewave.plain_message");

        GroupChatActivity chat = Robolectric.buildActivity(GroupChatActivity.class,
                new Intent().putExtra("id", id).putExtra("name", "Team")).setup().get();
        RecyclerView list = chat.findViewById(R.id.groupHistory_recycle_view);
        Await.until("the message", () -> {
            ShadowLooper.idleMainLooper();
            return Lists.texts(list, R.id.messageBody_Txv).size() == 1;
        });
        Lists.longPress(list, 0);
        chat.actionMode.getMenu().performIdentifierAction(R.id.contact_history_context_menu_delete, 0);
        ShadowLooper.idleMainLooper();
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(chat.getString(R.string.MESSAGE_DELETE_FOR_EVERYONE), choice.getListView().getAdapter().getItem(1));
        shadowOf(choice).clickOnItem(1);

        received("application/vdn.privatewave.delete_single_message_notification");
    }

    /** Waits until each member got a message of {@code mimeType}. */
    private void received(String mimeType) throws Exception {
        Set<String> got = new HashSet<>();
        while (got.size() < peers.size()) {
            String xml = server.take("/message/v2/send/", 10000, () -> {
                ShadowLooper.idleMainLooper();
                MessageHandler.getInstance().onSipKeepAlive();
            }).text();
            String to = StringCipher.decryptWithIvPrefix(TestPeer.attr(xml, "to"));
            if (mimeType.equals(TestPeer.element(peers.get(to).open(xml), "mime-type"))) {
                got.add(to);
            }
        }
    }
}
