package app.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;

import com.garvirio.android.activity.wizard.ConfirmOldPinActivity;
import com.garvirio.beta.R;

import java.util.Date;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.contacthistory.ui.CallEntry;
import testing.Screens;
import testing.Singletons;
import testing.UnlockedStorage;

/** Removing the PIN: the history stays, and after a restart it opens with no PIN to enter. */
@RunWith(RobolectricTestRunner.class)
public class PinRemovalTest {

    @After
    public void forget() throws Exception {
        Singletons.reset();
    }

    @Test
    public void theHistoryKeptWhenThePinIsRemovedOpensWithoutOne() throws Exception {
        UnlockedStorage.withPin("135790");
        new HistoryLogDb(false).insertCall(new CallEntry(new Date(), "+39 06 5550002", "Ugo", 1, 30, 0));

        ConfirmOldPinActivity confirm = Screens.open(ConfirmOldPinActivity.class, new Intent().putExtra("actionType", 3));
        Screens.type(confirm, R.id.pin_text_field, "135790");
        assertTrue(confirm.isFinishing());
        assertFalse(PinManager.getInstance().hasPin());

        UnlockedStorage.restartLocked();
        assertFalse(PinManager.getInstance().isLocked());
        Cursor calls = new HistoryLogDb(false).getCallSummaries();
        assertTrue(calls.moveToFirst());
        assertEquals("+39065550002", calls.getString(calls.getColumnIndexOrThrow("normalized_phone_number")));
        calls.close();
    }
}
