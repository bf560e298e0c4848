package com.garvirio.android.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.garvirio.beta.R;
import com.garvirio.mvp_Improved.history.ContactHistoryActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import app.contactpicker.HistoryKind;
import app.core.ActionType;
import app.keymanager.KeyManager2;
import testing.AddressBook;
import testing.Await;
import testing.Singletons;
import testing.TestAccount;
import servers.WebServer;
import servers.KeyServer;
import testing.UnlockedStorage;

/**
 * A contact's details: its message icon opens the conversation, opened to invite, a number is invited by SMS, and a
 * number is shown and its key asked for as written, '+' and all (its spelling with 00 is the same number).
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ContactInfoActivityTest {

    @After
    public void forgetSingletons() throws Exception {
        Singletons.reset();
    }

    @Test
    public void aNumberWithItsPlusIsShownAndItsKeyAskedAsWritten() throws Exception {
        WebServer server = new WebServer();
        try {
            new KeyServer(server).addPeer("+39061234567");
            TestAccount.signIn("390001", server);
            UnlockedStorage.withPin("135790");
            String carla = AddressBook.install().add("Carla Neri", "+39 06 1234567", "0039 06 1234567");
            ListView numbers = numbers(carla, ActionType.MAKE_CALL);

            assertEquals(1, numbers.getChildCount());
            assertEquals("+39061234567", ((TextView) numbers.getChildAt(0)
                    .findViewById(R.id.contact_info_row_phone_number)).getText().toString());
            Await.until("the key of +39061234567", () -> {
                try {
                    return KeyManager2.getInstance().findKey("+39061234567") != null;
                } catch (Exception notYet) {
                    return false;
                }
            });
        } finally {
            server.close();
        }
    }

    private static ListView numbers(String lookup, ActionType action) {
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ContactInfoActivity.class)
                .putExtra("CONTACT_LOOKUP_KEY", lookup).putExtra("CONTACT_TYPE", 0).putExtra("actionType", action);
        ContactInfoActivity info = Robolectric.buildActivity(ContactInfoActivity.class, open).setup().get();
        ListView numbers = info.findViewById(R.id.contact_info_phone_list);
        numbers.layout(0, 0, 480, 800);
        return numbers;
    }

    @Test
    public void theMessageIconOpensTheConversationWithTheNumber() throws Exception {
        String alice = AddressBook.install().add("Alice Rossi", "06 1234");
        ListView numbers = numbers(alice, ActionType.MAKE_CALL);
        numbers.getChildAt(0).findViewById(R.id.contact_info_row_message_icon).performClick();

        Intent conversation = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ContactHistoryActivity.class.getName(), conversation.getComponent().getClassName());
        assertEquals(HistoryKind.MESSAGE_HISTORY, conversation.getSerializableExtra("HISTORY_TYPE"));
        assertEquals("061234", conversation.getStringExtra("PHONE_NUMBER"));
        assertEquals("Alice Rossi", conversation.getStringExtra("CONTACT_NAME"));
    }

    @Test
    public void openedToInviteTheNumberTappedIsInvitedBySms() throws Exception {
        String alice = AddressBook.install().add("Alice Rossi", "06 1234");
        ListView numbers = numbers(alice, ActionType.INVITE);
        numbers.getChildAt(0).findViewById(R.id.contact_info_row_clickable_view).performClick();

        Intent sms = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:061234", sms.getDataString());
    }
}
