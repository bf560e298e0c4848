package app.viewmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import androidx.lifecycle.LiveData;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.core.ActionType;
import app.storage.DatabaseManager;
import records.PairRecord;
import records.Record;

/** The picker's remote address book page: contacts filtered by name, and the contact the user picks. */
@RunWith(RobolectricTestRunner.class)
public class ContactPickerViewModelTest {

    @Test
    public void remoteContactsAreFilteredAndPicked() throws Exception {
        DatabaseManager.getInstance().open();
        DatabaseManager.getInstance().insertContact("Bob Rossi", "+39061234567");
        DatabaseManager.getInstance().insertContact("Ann Smith", "+442079460000");
        ContactPickerViewModel viewModel = new ContactPickerViewModel();
        Bundle arguments = new Bundle();
        arguments.putSerializable("actionType", ActionType.COMPOSE_NEW_MESSAGE);
        viewModel.setArguments(arguments);

        ArrayList<Record> contacts = await(viewModel.loadContacts(4, "Bob"));
        assertEquals(1, contacts.size());
        PairRecord bob = (PairRecord) contacts.get(0);
        assertEquals("Bob Rossi", bob.getValue());
        assertEquals("+39061234567", viewModel.getPhoneNumbers(bob).get(0).number);

        viewModel.onContactSelected(bob);
        assertSame(bob, viewModel.getContactList().getValue());
        assertEquals(ActionType.COMPOSE_NEW_MESSAGE, viewModel.getActionType());
    }

    private static <T> T await(LiveData<T> data) throws InterruptedException {
        for (int i = 0; i < 100 && data.getValue() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return data.getValue();
    }
}
