package com.garvirio.android.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.garvirio.beta.R;
import com.garvirio.mvp_Improved.history.ContactHistoryActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.contactpicker.HistoryKind;
import app.core.ActionType;
import testing.AddressBook;
import testing.Singletons;

/** A contact's details: its message icon opens the conversation, and opened to invite, a number is invited by SMS. */
@RunWith(RobolectricTestRunner.class)
public class ContactInfoActivityTest {

    @After
    public void forgetSingletons() throws Exception {
        Singletons.reset();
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
