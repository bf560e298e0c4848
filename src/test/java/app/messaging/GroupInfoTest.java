package app.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.callback2.GroupChatManager;
import app.core.StringCipher;
import com.garvirio.android.activity.ContactSelectorActivity_;
import com.garvirio.android.activity.GroupChatActivity;
import com.garvirio.android.activity.GroupInfoActivity;
import com.garvirio.beta.R;

import java.util.HashSet;
import java.util.Set;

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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import testing.AddressBook;
import testing.Await;
import testing.Lists;
import testing.Singletons;
import testing.TestAccount;
import servers.GroupServer;
import servers.MessageServer;
import servers.WebServer;
import servers.KeyServer;

/** A group's info screen: the members the server lists, and a member leaving the group. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class GroupInfoTest {
    private WebServer server;
    private GroupServer groups;

    @Before
    public void signIn() throws Exception {
        server = new WebServer();
        KeyServer keys = new KeyServer(server);
        groups = new GroupServer(server, "1001", keys);
        new MessageServer(server);
        TestAccount.signIn("1001", server);
        TestAccount.installOwnKeyPair();
        Singletons.closeScreens();
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
    }

    @After
    public void stop() throws Exception {
        server.close();
        Singletons.reset();
    }

    @Test
    public void theMembersAreListedAndAMemberLeavesTheGroup() throws Exception {
        JSONObject team = groups.add("Team", new JSONArray().put("1001").put("1002").put("1003"));
        team.put("admin", "1002").put("isAdmin", false);
        long id = team.getLong("id");
        GroupInfoActivity info = open(id);
        RecyclerView members = info.findViewById(R.id.group_contacts_rview);
        assertEquals(3, members.getAdapter().getItemCount());
        members.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        members.layout(0, 0, 1000, 2000);
        Set<String> numbers = new HashSet<>();
        for (int i = 0; i < members.getChildCount(); i++) {
            numbers.add(((TextView) members.getChildAt(i).findViewById(R.id.contact_phone_txv)).getText().toString());
        }
        assertEquals(new HashSet<>(java.util.Arrays.asList("1001", "1002", "1003")), numbers);

        info.onOptionsItemSelected(new RoboMenuItem(R.id.leave_groupMenuItem));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        JSONObject asked = new JSONObject(StringCipher.decryptWithIvPrefix(server.take("/msgGroups/exit", 10000).text()));
        assertEquals(id, asked.getLong("id"));
        Await.until("the group left", () -> {
            ShadowLooper.idleMainLooper();
            return !app.storage.GroupRepository.getInstance().getGroup(id).isRead();
        });
    }

    @Test
    public void theAdminDeletesTheGroupWithItsHistory() throws Exception {
        long id = groups.add("Team", new JSONArray().put("1001").put("1002")).getLong("id");
        GroupInfoActivity info = open(id);
        app.messaging2.SecureMessage hello = new app.messaging2.SecureMessage(2);
        hello.setSender("1002");
        hello.setRecipient("1001");
        hello.setBody("hello team");
        hello.setMimeType("application/vnd.privatewave.plain_message");
        hello.setGroupUuid(id);
        hello.setGroupName("Team");
        app.contacthistory.ui.HistoryCache.getInstance().markMessageOutgoing(hello);
        assertEquals(1, groupRows(id));

        info.onOptionsItemSelected(new RoboMenuItem(R.id.deleteGroupMenuItem));
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(info.getString(R.string.GROUP_CHAT_DELETE_GROUP_AND_HISTORY), choice.getListView().getAdapter().getItem(1));
        shadowOf(choice).clickOnItem(1);
        JSONObject asked = new JSONObject(StringCipher.decryptWithIvPrefix(server.take("/msgGroups/exit", 10000).text()));
        assertEquals(id, asked.getLong("id"));
        Await.until("the group's messages gone", () -> {
            ShadowLooper.idleMainLooper();
            return groupRows(id) == 0;
        });
        assertTrue(app.storage.GroupRepository.getInstance().searchGroups("Team").isEmpty());
    }

    @Test
    public void theAdminRemovesAMember() throws Exception {
        long id = groups.add("Team", new JSONArray().put("1001").put("1002").put("1003")).getLong("id");
        GroupInfoActivity info = open(id);
        RecyclerView members = info.findViewById(R.id.group_contacts_rview);
        members.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        members.layout(0, 0, 1000, 2000);
        View carol = null;
        for (int i = 0; i < members.getChildCount(); i++) {
            if ("1003".equals(((TextView) members.getChildAt(i).findViewById(R.id.contact_phone_txv)).getText().toString())) {
                carol = members.getChildAt(i);
            }
        }
        carol.findViewById(R.id.btnItemMenu).performClick();
        android.widget.PopupMenu menu = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.remove_contact));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        JSONObject asked = new JSONObject(StringCipher.decryptWithIvPrefix(server.take("/msgGroups/exit", 10000).text()));
        assertEquals("[\"1003\"]", asked.getJSONArray("contacts").toString());
        Await.until("the member removed", () -> {
            ShadowLooper.idleMainLooper();
            return !app.storage.GroupRepository.getInstance().getGroup(id).getParticipants().toString().contains("1003");
        });
    }

    @Test
    public void theAdminAddsAMemberAndTheSelectorOpensTheGroup() throws Exception {
        AddressBook.install().add("Carol", "1003");
        long id = groups.add("Team", new JSONArray().put("1001").put("1002")).getLong("id");
        GroupInfoActivity info = open(id);
        info.onOptionsItemSelected(new RoboMenuItem(R.id.addContactMenuItem));
        Await.until("the member selector", () -> shadowOf(info).peekNextStartedActivity() != null);
        ContactSelectorActivity_ selector = Robolectric.buildActivity(ContactSelectorActivity_.class,
                shadowOf(info).getNextStartedActivity()).setup().get();
        RecyclerView contacts = selector.findViewById(R.id.contact_picker_recycle_view);
        Await.until("the contacts", () -> !Lists.texts(contacts, R.id.contact_picker_row_name).isEmpty());
        Lists.longPress(contacts, 0);
        selector.findViewById(R.id.confirm_action_img_view).performClick();

        JSONObject asked = new JSONObject(StringCipher.decryptWithIvPrefix(server.take("/msgGroups/add", 10000).text()));
        assertEquals("[\"1003\"]", asked.getJSONArray("contacts").toString());
        Await.until("the group opened", () -> shadowOf(selector).peekNextStartedActivity() != null);
        Intent chat = shadowOf(selector).getNextStartedActivity();
        assertEquals(GroupChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(id, chat.getLongExtra("id", 0));
    }

    /** The group's messages in the history (its own events, such as its deletion on the way out, aside). */
    private static int groupRows(long id) {
        android.database.Cursor rows = app.contacthistory.ui.HistoryCache.getInstance().queryByRowId(id);
        int count = 0;
        while (rows.moveToNext()) {
            if ("application/vnd.privatewave.plain_message".equals(rows.getString(rows.getColumnIndexOrThrow("message_mime_type")))) {
                count++;
            }
        }
        rows.close();
        return count;
    }

    /** The info screen of a group this account knows, once its members are listed. */
    private static GroupInfoActivity open(long id) throws Exception {
        GroupChatManager.getInstance().getGroups();
        Await.until("the known groups", () -> {
            ShadowLooper.idleMainLooper();
            return GroupChatManager.getInstance().getConversations().getValue() != null;
        });
        GroupInfoActivity info = Robolectric.buildActivity(GroupInfoActivity.class,
                new Intent().putExtra("id", id).putExtra("name", "Team")).setup().get();
        RecyclerView members = info.findViewById(R.id.group_contacts_rview);
        Await.until("the members", () -> {
            ShadowLooper.idleMainLooper();
            return members.getAdapter().getItemCount() > 0;
        });
        return info;
    }
}
