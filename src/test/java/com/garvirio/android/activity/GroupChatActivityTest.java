package com.garvirio.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garvirio.beta.R;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.context.AppPreferences;
import app.contacthistory.ui.HistoryCache;
import app.core.ActionType;
import app.messaging2.SecureMessage;
import app.model.Conversation;
import app.storage.GroupRepository;
import testing.AppSetup;
import testing.Await;
import testing.NewProcess;
import testing.Singletons;
import testing.UnlockedStorage;

/** A group's chat: its messages, the composer, the actions on selected messages, and a sent message's delivery. */
@RunWith(RobolectricTestRunner.class)
public class GroupChatActivityTest {
    private static final long GROUP = 921L;

    @Rule
    public final NewProcess process = new NewProcess();

    @Before
    public void groupWithAMessage() throws Exception {
        AppSetup.finishSetup();
        AppPreferences.getInstance().put("100", "SipAccountSettings.mUserName");
        UnlockedStorage.withPin("135790");
        GroupRepository groups = GroupRepository.getInstance();
        groups.initialize();
        Conversation team = new Conversation();
        team.setTimestamp(GROUP);
        team.setTitle("Team");
        team.setParticipants(new JSONArray().put("100").put("201").put("202"));
        team.setSubtitle("201");
        team.setAttachments(new JSONArray());
        team.setReactions(new JSONArray());
        team.setRead(true);
        groups.insertGroup(team);
        HistoryCache.getInstance().markMessageOutgoing(message("201", "100", "hello team"));
    }

    @After
    public void forget() throws Exception {
        Singletons.reset();
    }

    private static SecureMessage message(String from, String to, String body) {
        SecureMessage message = new SecureMessage(2);
        message.setSender(from);
        message.setRecipient(to);
        message.setBody(body);
        message.setMimeType("application/vnd.privatewave.plain_message");
        message.setGroupUuid(GROUP);
        message.setGroupName("Team");
        return message;
    }

    private static GroupChatActivity openChat() throws InterruptedException {
        GroupChatActivity chat = Robolectric.buildActivity(GroupChatActivity.class,
                new Intent().putExtra("id", GROUP).putExtra("name", "Team")).setup().get();
        RecyclerView list = chat.findViewById(R.id.groupHistory_recycle_view);
        Await.until("the group's messages", () -> list.getAdapter().getItemCount() > 0);
        layout(list);
        return chat;
    }

    private static void layout(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
    }

    private static void longPress(RecyclerView list, int position) {
        testing.Lists.longPress(list, position);
    }

    private static void chooseAction(GroupChatActivity chat, int item) {
        assertNotNull("no action mode", chat.actionMode);
        chat.actionMode.getMenu().performIdentifierAction(item, 0);
        ShadowLooper.idleMainLooper();
    }

    private static void signIn() throws Exception {
        AppPreferences.getInstance().getSettingsManager().getConfig().getSipAccount().setPassword("c0ffee42");
        AppPreferences.getInstance().put("127.0.0.1", "SipAccountSettings.mSipServerIp");
        AppPreferences.getInstance().put(5060, "SipAccountSettings.mSipServerPort");
    }

    private static void type(GroupChatActivity chat, String text) {
        ((TextView) chat.findViewById(R.id.contact_history_chat_edit_text)).setText(text);
        chat.findViewById(R.id.send_message_imgv).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void showsTheMessagesAndWithoutALicenceASendIsRefused() throws Exception {
        signIn();
        // no licence, and the grace period that a missing licence server grants is over
        AppPreferences.getInstance().put(System.currentTimeMillis() - 60000L, "LicenseSettings.graceDate");
        GroupChatActivity chat = openChat();
        RecyclerView list = chat.findViewById(R.id.groupHistory_recycle_view);
        assertEquals("Team", chat.getSupportActionBar().getTitle());
        assertEquals("hello team", ((TextView) list.getChildAt(0).findViewById(R.id.messageBody_Txv)).getText().toString());

        type(chat, "hi all");
        TextView refusal = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(chat.getString(R.string.QTN_NO_LIC_DIALOG_TEXT), refusal.getText().toString());
        assertEquals(1, ((RecyclerView) chat.findViewById(R.id.groupHistory_recycle_view)).getAdapter().getItemCount());
    }

    @Test
    public void aLongPressedMessageIsStarredAndForwarded() throws Exception {
        GroupChatActivity chat = openChat();
        RecyclerView list = chat.findViewById(R.id.groupHistory_recycle_view);
        longPress(list, 0);
        chooseAction(chat, R.id.set_favorite_item_menu);
        assertNull(chat.actionMode);
        assertTrue(chat.items.get(0).isFavorite());
        Cursor starred = HistoryCache.getInstance().getCursorForType(app.contactpicker.HistoryKind.GROUP);
        assertEquals(1, starred.getCount());
        starred.close();

        longPress(list, 0);
        chooseAction(chat, R.id.contact_history_context_menu_forward);
        Intent forward = shadowOf(chat).getNextStartedActivity();
        assertEquals(ContactSelectorActivity_.class.getName(), forward.getComponent().getClassName());
        assertEquals(ActionType.FORWARD_MESSAGE, forward.getSerializableExtra("actionType"));
        assertEquals(GROUP, forward.getLongExtra("MESSAGE_GROUP_ID_KEY", 0));
    }

    @Test
    public void aMessageDeletedForTheUserLeavesTheChat() throws Exception {
        GroupChatActivity chat = openChat();
        RecyclerView list = chat.findViewById(R.id.groupHistory_recycle_view);
        longPress(list, 0);
        chooseAction(chat, R.id.contact_history_context_menu_delete);
        android.app.AlertDialog choice = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(chat.getString(R.string.MESSAGE_DELETE_FOR_YOU), choice.getListView().getAdapter().getItem(0));
        shadowOf(choice).clickOnItem(0);

        Await.until("the message deleted", () -> {
            ShadowLooper.idleMainLooper();
            Cursor group = HistoryCache.getInstance().queryByRowId(GROUP);
            int left = group.getCount();
            group.close();
            return left == 0;
        });
        Await.until("the chat emptied", () -> {
            ShadowLooper.idleMainLooper();
            return list.getAdapter().getItemCount() == 0;
        });
    }

    @Test
    public void aSentMessagesInfoShowsWhichMembersReceivedIt() throws Exception {
        // stored as the group sender stores the user's own message (SecureMessage.isOutgoing() is true for a received one)
        HistoryCache.getInstance().markMessageIncoming(message("100", "[\"201\",\"202\"]", "meeting at 9"));
        GroupChatActivity chat = openChat();
        RecyclerView list = chat.findViewById(R.id.groupHistory_recycle_view);
        Await.until("both messages", () -> list.getAdapter().getItemCount() == 2);
        layout(list);
        long row = chat.items.get(1).getId();
        Cursor members = HistoryCache.getInstance().queryStatusByRowId(row);
        while (members.moveToNext()) {
            if ("201".equals(members.getString(members.getColumnIndexOrThrow("phone_number")))) {
                // 201's receipt: the message reached its phone
                SecureMessage receipt = message("201", "100", members.getString(members.getColumnIndexOrThrow("message_uuid")));
                HistoryCache.getInstance().markMessageRead(receipt);
            }
        }
        members.close();

        ShadowLooper.idleMainLooper();
        layout(list);
        longPress(list, 1);
        chooseAction(chat, R.id.contact_history_context_menu_info);
        Intent intent = shadowOf(chat).getNextStartedActivity();
        assertEquals(GroupMessageInfoActivity.class.getName(), intent.getComponent().getClassName());
        GroupMessageInfoActivity info = Robolectric.buildActivity(GroupMessageInfoActivity.class, intent).setup().get();
        assertEquals("meeting at 9", ((TextView) info.findViewById(R.id.message_group_text_txv)).getText().toString());
        RecyclerView delivered = info.findViewById(R.id.messageDelivered_RecycleView);
        RecyclerView queued = info.findViewById(R.id.messageQueued_RecycleView);
        Await.until("the members", () -> delivered.getAdapter().getItemCount() == 2);
        layout(delivered);
        layout(queued);
        for (int i = 0; i < 2; i++) {
            String member = ((TextView) delivered.getChildAt(i).findViewById(R.id.contact_name_txv)).getText().toString();
            String receivedAt = ((TextView) delivered.getChildAt(i).findViewById(R.id.message_tstamp_txv)).getText().toString();
            assertEquals(member, "201".equals(member), !receivedAt.isEmpty());
            assertEquals("", ((TextView) queued.getChildAt(i).findViewById(R.id.message_tstamp_txv)).getText().toString());
        }
    }
}
