package app.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.Cursor;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.contacthistory.ui.CallEntry;
import pin.PinException;
import testing.UnlockedStorage;

/** The history's password is a secret that only the PIN's key decrypts. */
@RunWith(RobolectricTestRunner.class)
public class PinBoundHistoryTest {

    @Test
    public void aWrongPinDoesNotOpenTheHistory() throws Exception {
        UnlockedStorage.withPin("2468");
        new HistoryLogDb(false).insertCall(new CallEntry(new Date(), "+39 06 5550001", "Zoe", 1, 30, 0));
        UnlockedStorage.restartLocked();

        assertFalse(pin.PinManager.getInstance().verifyPinAndUnlock("1357"));
        assertTrue(PinManager.getInstance().isLocked());
        try {
            new HistoryLogDb(false);
            fail("the history opened without the PIN");
        } catch (PinException expected) {
        }
        assertTrue(pin.PinManager.getInstance().verifyPinAndUnlock("2468"));
        assertEquals(1, callsTo(new HistoryLogDb(false), "+39065550001"));
    }

    @Test
    public void changingThePinKeepsTheDatabasePassword() throws Exception {
        UnlockedStorage.withPin("2468");
        String password = PinManager.getInstance().derivePassword();

        pin.PinManager.getInstance().storePin("97531");
        UnlockedStorage.restartLocked();
        assertFalse(pin.PinManager.getInstance().verifyPinAndUnlock("2468"));
        assertTrue(pin.PinManager.getInstance().verifyPinAndUnlock("97531"));
        assertEquals(password, PinManager.getInstance().derivePassword());
    }

    private static int callsTo(HistoryLogDb history, String normalizedNumber) {
        Cursor calls = history.getCallSummaries();
        int rows = 0;
        while (calls.moveToNext()) {
            if (normalizedNumber.equals(calls.getString(calls.getColumnIndexOrThrow("normalized_phone_number")))) {
                rows++;
            }
        }
        calls.close();
        return rows;
    }
}
