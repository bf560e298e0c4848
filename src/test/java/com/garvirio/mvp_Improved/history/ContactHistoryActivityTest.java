package com.garvirio.mvp_Improved.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garvirio.beta.R;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.contactpicker.HistoryKind;
import app.dialog.NotificationHelper;
import app.messaging2.MessageHandler;
import app.upload.AttachmentManager;
import app.upload.FileDownloadTask;
import crypto.KeyPair2;
import testing.Await;
import testing.History;
import testing.Lists;
import testing.Singletons;
import testing.TestAccount;
import servers.MessageServer;
import servers.WebServer;
import servers.KeyServer;
import testing.TestPeer;

/** A contact's history screen: its calls, its messages, a message written and sent from it. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ContactHistoryActivityTest {
    private WebServer server;
    private TestPeer bob;
    private KeyPair2 alice;

    @Before
    public void signIn() throws Exception {
        server = new WebServer();
        KeyServer keys = new KeyServer(server);
        bob = new TestPeer("1002", keys);
        new MessageServer(server);
        TestAccount.signIn("1001", server);
        alice = TestAccount.installOwnKeyPair();
    }

    @After
    public void close() throws Exception {
        server.close();
        Singletons.reset();
    }

    @Test
    public void callsThenMessagesOfAContactAndAMessageSentFromThemReachesTheServer() throws Exception {
        History.missCall("<sips:1002@example.org>");
        History.receiveMessage("1002", -1);

        ActivityController<ContactHistoryActivity> callsScreen = open("1002", HistoryKind.CALL_HISTORY);
        ContactHistoryActivity calls = callsScreen.get();
        RecyclerView callList = calls.findViewById(R.id.contact_history_recycle_view);
        Await.until("the calls", () -> !Lists.texts(callList, R.id.contact_history_single_row_content).isEmpty());
        assertEquals(Collections.singletonList(calls.getString(R.string.QTN_MISSED_CALL_SMS_SUBJECT)),
                Lists.texts(callList, R.id.contact_history_single_row_content));
        ((Toolbar) calls.findViewById(R.id.toolbar)).getMenu()
                .performIdentifierAction(R.id.contact_history_menu_send_message, 0);
        Intent toMessages = shadowOf(calls).getNextStartedActivity();
        assertEquals(HistoryKind.MESSAGE_HISTORY, toMessages.getSerializableExtra("HISTORY_TYPE"));
        assertTrue(calls.isFinishing());
        callsScreen.pause().stop().destroy();

        ContactHistoryActivity messages = Robolectric.buildActivity(ContactHistoryActivity.class, toMessages).setup().get();
        RecyclerView messageList = messages.findViewById(R.id.contact_history_recycle_view);
        Await.until("the messages", () -> !Lists.texts(messageList, R.id.contact_history_single_row_content).isEmpty());
        assertEquals(Collections.singletonList("hello"), Lists.texts(messageList, R.id.contact_history_single_row_content));

        ((EditText) messages.findViewById(R.id.contact_history_chat_edit_text)).setText("hello Bob");
        messages.findViewById(R.id.send_message_button).performClick();
        Await.until("the sent message", () -> Lists.texts(messageList, R.id.contact_history_single_row_content).size() == 2);
        assertEquals(Arrays.asList("hello", "hello Bob"), Lists.texts(messageList, R.id.contact_history_single_row_content));
        // the message read on screen is acknowledged to Bob, then the one written goes out sealed for him
        assertEquals(Arrays.asList("application/vnd.privatewave.read_notification", "hello Bob"),
                Arrays.asList(sentToBob(), sentToBob()));
    }

    @Test
    public void aSentMessageDeletedForEveryoneIsWithdrawnFromTheContact() throws Exception {
        ContactHistoryActivity messages = open("1002", HistoryKind.MESSAGE_HISTORY).get();
        RecyclerView list = messages.findViewById(R.id.contact_history_recycle_view);
        ((EditText) messages.findViewById(R.id.contact_history_chat_edit_text)).setText("hello Bob");
        messages.findViewById(R.id.send_message_button).performClick();
        Await.until("the sent message", () -> Lists.texts(list, R.id.contact_history_single_row_content).size() == 1);
        assertEquals("hello Bob", sentToBob());

        Lists.longPress(list, list.getChildAt(0));
        messages.actionMode.getMenu().performIdentifierAction(R.id.contact_history_context_menu_delete, 0);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        assertEquals("application/vdn.privatewave.delete_single_message_notification", sentToBob());
    }

    @Test
    public void aMessageSelectedAloneAgainOffersItsInfoAndForward() throws Exception {
        ContactHistoryActivity chat = open("1002", HistoryKind.MESSAGE_HISTORY).get();
        RecyclerView list = chat.findViewById(R.id.contact_history_recycle_view);
        for (String text : new String[] {"one", "two"}) {
            ((EditText) chat.findViewById(R.id.contact_history_chat_edit_text)).setText(text);
            chat.findViewById(R.id.send_message_button).performClick();
        }
        Await.until("the messages", () -> Lists.texts(list, R.id.contact_history_single_row_content).size() == 2);

        Lists.longPress(list, 0);
        tap(list, list.getChildAt(1));
        assertFalse(chat.actionMode.getMenu().findItem(R.id.contact_history_context_menu_info).isVisible());
        tap(list, list.getChildAt(1));
        assertTrue(chat.actionMode.getMenu().findItem(R.id.contact_history_context_menu_info).isVisible());
        assertTrue(chat.actionMode.getMenu().findItem(R.id.contact_history_context_menu_forward).isVisible());
    }

    /** A tap on a row, which toggles it while a selection exists. */
    private static void tap(RecyclerView list, View row) {
        float x = row.getLeft() + 10;
        float y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    /** The next message the server receives for Bob: its text, or its type when it is not a plain message. */
    private String sentToBob() throws Exception {
        String payload = bob.open(server.take("/message/v2/send/", 10000, MessageHandler.getInstance()::onSipKeepAlive).text());
        String type = TestPeer.element(payload, "mime-type");
        if (!"application/vnd.privatewave.plain_message".equals(type)) {
            return type;
        }
        return new String(Base64.decode(TestPeer.element(payload, "body"), Base64.DEFAULT), "UTF-8");
    }

    @Test
    public void searchFindsTheMatchingMessagesAndItsArrowsStepBetweenThem() throws Exception {
        ContactHistoryActivity chat = open("1002", HistoryKind.MESSAGE_HISTORY).get();
        RecyclerView list = chat.findViewById(R.id.contact_history_recycle_view);
        for (String text : new String[] {"pizza tonight?", "ok", "the pizza was great"}) {
            ((EditText) chat.findViewById(R.id.contact_history_chat_edit_text)).setText(text);
            chat.findViewById(R.id.send_message_button).performClick();
        }
        Await.until("the messages", () -> Lists.texts(list, R.id.contact_history_single_row_content).size() == 3);

        SearchView search = (SearchView) ((Toolbar) chat.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.search_text_item_menu).getActionView();
        search.setQuery("pizza", true);
        TextView found = chat.findViewById(R.id.searchTextOccurenceTxv);
        Await.until("the search", () -> found.getText().toString().equals(chat.getString(R.string.RESULTS_FOUND, 1, 2)));
        View up = chat.findViewById(R.id.arrow_up_previous_occurrence_imgView);
        View down = chat.findViewById(R.id.arrow_down_next_occurrence_imgView);
        assertTrue(up.isEnabled());
        assertFalse(down.isEnabled());

        up.performClick();
        assertEquals(chat.getString(R.string.RESULTS_FOUND, 2, 2), found.getText().toString());
        assertFalse(up.isEnabled());
        assertTrue(down.isEnabled());
        down.performClick();
        assertEquals(chat.getString(R.string.RESULTS_FOUND, 1, 2), found.getText().toString());
    }

    @Test
    public void readingTheMessagesOfAFullLengthNumberClearsTheirNotification() throws Exception {
        String number = "393331234567";
        NotificationHelper.getInstance().showMessageNotification(History.receiveMessage(number, -1));
        int id = (int) Long.parseLong(number);
        assertNotNull(notifications().getNotification(id));

        ContactHistoryActivity messages = open(number, HistoryKind.MESSAGE_HISTORY).get();
        RecyclerView list = messages.findViewById(R.id.contact_history_recycle_view);
        Await.until("the message read", () -> notifications().getNotification(id) == null);
        assertEquals(Collections.singletonList("hello"), Lists.texts(list, R.id.contact_history_single_row_content));
    }

    @Test
    public void seeingTheMissedCallsOfAFullLengthNumberClearsTheirNotification() throws Exception {
        String number = "393337654321";
        History.missCall("<sips:" + number + "@example.org>");
        int id = (int) Long.parseLong(number) + 11111111;
        assertNotNull(notifications().getNotification(id));

        open(number, HistoryKind.CALL_HISTORY);
        Await.until("the calls seen", () -> notifications().getNotification(id) == null);
        assertNull(notifications().getNotification(id));
    }

    private static ActivityController<ContactHistoryActivity> open(String number, HistoryKind type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContactHistoryActivity.class)
                .putExtra("PHONE_NUMBER", number).putExtra("HISTORY_TYPE", type);
        return Robolectric.buildActivity(ContactHistoryActivity.class, intent).setup();
    }

    @Test
    public void aPauseSentWhileTheConversationIsShownStopsTheFilesDownload() throws Exception {
        String fileUuid = UUID.randomUUID().toString();
        byte[] nonce = new byte[24];
        byte[] sealed = bob.sealFile(alice, "minutes".getBytes(StandardCharsets.UTF_8), nonce);
        CountDownLatch asked = new CountDownLatch(1);
        CountDownLatch paused = new CountDownLatch(1);
        server.on("/message/v2/attachment/", r -> {
            asked.countDown();
            paused.await(10, TimeUnit.SECONDS);
            return new WebServer.Response(200, sealed);
        });
        bob.deliver("1001", bob.announceFile("1001", alice, fileUuid, "minutes.txt", "text/plain", sealed, nonce));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContactHistoryActivity.class)
                .putExtra("PHONE_NUMBER", "1002").putExtra("HISTORY_TYPE", HistoryKind.MESSAGE_HISTORY);
        ContactHistoryActivity screen = Robolectric.buildActivity(ContactHistoryActivity.class, intent).setup().get();

        AttachmentManager.getInstance().startDownloadTask(fileUuid, "1002", -1);
        assertTrue(asked.await(10, TimeUnit.SECONDS));
        LocalBroadcastManager.getInstance(screen).sendBroadcast(
                new Intent("PAUSE_UPLOAD_INTENT_FILTER").putExtra("FILE_UUID", fileUuid));
        paused.countDown();
        FileDownloadTask task = AttachmentManager.getInstance().uploadTasks.get(fileUuid);
        Await.until("the paused download", () -> task.getStatus() == AsyncTask.Status.FINISHED);
        assertTrue(task.isCancelled());
    }

    private static org.robolectric.shadows.ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE));
    }
}
