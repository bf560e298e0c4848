package app.contactpicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.garvirio.android.activity.BaseFragmentActivity;
import com.garvirio.android.activity.MainActivity;
import com.garvirio.beta.R;
import com.garvirio.mvp_Improved.history.ContactHistoryActivity;

import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.call2.CallInfo;
import app.callstate.CallStateMachine;
import app.contacthistory.ui.HistoryCache;
import app.core.ThemeUtils;
import testing.AddressBook;
import testing.Await;
import testing.History;
import testing.Lists;
import testing.Singletons;
import testing.SipAccount;

/** The call log and message list tabs: the calls shown, the missed ones marked, selected conversations deleted;
 * the conversations named by their contact and opened. */
@RunWith(RobolectricTestRunner.class)
public class GlobalHistoryFragmentTest {
    @Rule
    public final SipAccount sip = new SipAccount();


    @After
    public void forgetSingletons() throws Exception {
        Singletons.reset();
    }

    @Test
    public void theCallLogShowsCallsMarksMissedOnesAndDeletesTheSelected() throws Exception {
        AddressBook.install().add("Alice Rossi", "+39111");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // an unanswered call from Alice, then an answered one from an unknown number, as the call states log them
        History.missCall("<sips:+39111@example.org>");
        CallInfo call = CallInfo.getInstance();
        call.setCallNumber("+39444");
        call.setTimestamp(System.currentTimeMillis());
        HistoryCache.getInstance().recordMissedCall();
        NotificationManager notifications =
                (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(notifications).getNotification(103));

        ((ViewPager2) main.findViewById(R.id.pager)).setCurrentItem(2, false);
        Await.until("the call log", () -> main.getSupportFragmentManager().findFragmentByTag("f2") != null);
        GlobalHistoryFragment calls = (GlobalHistoryFragment) main.getSupportFragmentManager().findFragmentByTag("f2");
        RecyclerView list = calls.getView().findViewById(R.id.global_history_recycle_view);
        Await.until("the calls", () -> Lists.texts(list, R.id.global_history_single_row_name).size() == 2);
        assertEquals(Arrays.asList("+39444", "Alice Rossi"), Lists.texts(list, R.id.global_history_single_row_name));
        assertEquals(main.getString(R.string.QTN_MISSED_CALL_SMS_SUBJECT),
                Lists.texts(list, R.id.global_history_single_row_event_description).get(1));
        ImageView missed = list.getChildAt(1).findViewById(R.id.global_history_single_row_icon);
        assertEquals(ThemeUtils.resolveAttribute(main, R.attr.call_missed),
                shadowOf(missed.getDrawable()).getCreatedFromResId());
        assertNull(shadowOf(notifications).getNotification(103));

        Lists.longPress(list, list.getChildAt(1));
        assertTrue(list.getChildAt(1).isActivated());
        calls.actionMode.getMenu().performIdentifierAction(R.id.call_log_menu_delete, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Await.until("the deletion", () -> Lists.texts(list, R.id.global_history_single_row_name).size() == 1);
        assertEquals(Collections.singletonList("+39444"), Lists.texts(list, R.id.global_history_single_row_name));
        assertTrue(HistoryCache.loadHistory("+39111", HistoryKind.CALL_HISTORY).isEmpty());
        assertNull(calls.actionMode);
    }

    @Test
    public void theMessageListNamesTheSenderAndOpensTheirConversation() throws Exception {
        AddressBook.install().add("Alice Rossi", "+39111");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        History.receiveMessage("+39444", -1);
        History.receiveMessage("+39111", -1);

        // the user passes by the (empty) call log on the way to the messages
        ViewPager2 tabs = main.findViewById(R.id.pager);
        tabs.setCurrentItem(2, false);
        Await.until("the call log", () -> main.getSupportFragmentManager().findFragmentByTag("f2") != null);
        tabs.setCurrentItem(3, false);
        Await.until("the message list", () -> main.getSupportFragmentManager().findFragmentByTag("f3") != null);
        View messages = main.getSupportFragmentManager().findFragmentByTag("f3").getView();
        RecyclerView list = messages.findViewById(R.id.global_history_recycle_view);
        Await.until("the messages", () -> Lists.texts(list, R.id.global_history_single_row_name).size() == 2);
        assertEquals(list, ((ViewSwitcher) messages.findViewById(R.id.globalHistorySwitcher)).getCurrentView());
        assertEquals(Arrays.asList("Alice Rossi", "+39444"), Lists.texts(list, R.id.global_history_single_row_name));
        assertEquals(Arrays.asList("(1)", "(1)"), Lists.texts(list, R.id.global_history_single_row_unread_counter));

        list.getChildAt(0).findViewById(R.id.global_history_single_row_clickable_view).performClick();
        Intent conversation = shadowOf(main).getNextStartedActivity();
        assertEquals(ContactHistoryActivity.class.getName(), conversation.getComponent().getClassName());
        assertEquals("+39111", conversation.getStringExtra("PHONE_NUMBER"));
        assertEquals("Alice Rossi", conversation.getStringExtra("CONTACT_NAME"));
    }

    @Test
    public void tappingACallInTheLogCallsTheNumberBack() throws Exception {
        CallStateMachine states = sip.register();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(BaseFragmentActivity.getRequiredPermissions());
        History.missCall("<sips:200@example.org>");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager2) main.findViewById(R.id.pager)).setCurrentItem(2, false);
        Await.until("the call log", () -> main.getSupportFragmentManager().findFragmentByTag("f2") != null);
        RecyclerView list = main.getSupportFragmentManager().findFragmentByTag("f2").getView()
                .findViewById(R.id.global_history_recycle_view);
        Await.until("the call", () -> Lists.texts(list, R.id.global_history_single_row_name).size() == 1);

        list.getChildAt(0).findViewById(R.id.global_history_single_row_clickable_view).performClick();
        Await.until("DIALING", () -> states.isCurrent(states.dialingState));
        states.dialingState.sendInvite();
        String line = sip.peer.request("INVITE").startLine;
        assertTrue(line, line.startsWith("INVITE sips:200@"));
    }
}
