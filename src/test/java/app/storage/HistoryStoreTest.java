package app.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.context.AppPreferences;
import app.contacthistory.ui.CallEntry;
import app.contacthistory.ui.HistoryCache;
import app.contactpicker.HistoryKind;
import app.upload.TransferDatabase;
import app.upload.TransferRecord;

/** The encrypted history database: calls (named from the remote address book) and file transfers. */
@RunWith(RobolectricTestRunner.class)
public class HistoryStoreTest {

    @Test
    public void callsToOneNumberShareOneSummaryRow() {
        HistoryCache cache = HistoryCache.getInstance();
        cache.openDatabase();
        cache.recordOutgoingCall("+39 06 1234567", "Bob");
        cache.recordOutgoingCall("+39061234567", "Bob");
        cache.recordOutgoingCall("+44 20 7946 0000", "Ann");

        assertEquals(1, summaryRowsOf("+39061234567"));
        assertEquals(1, summaryRowsOf("+442079460000"));
    }

    @Test
    public void aCallToARemoteAddressBookContactIsLoggedUnderItsName() {
        AppPreferences.getInstance().put(true, "ApplicationSettings.remoteAddressBook");
        DatabaseManager.getInstance().open();
        DatabaseManager.getInstance().insertContact("Carla Neri", "+39064445555");
        HistoryCache cache = HistoryCache.getInstance();
        cache.openDatabase();
        cache.recordOutgoingCall("06 4445555", null);

        Cursor summaries = cache.getCursorForFilter(HistoryKind.CALL_HISTORY);
        String name = null;
        while (summaries.moveToNext()) {
            if ("064445555".equals(summaries.getString(summaries.getColumnIndexOrThrow("normalized_phone_number")))) {
                name = summaries.getString(summaries.getColumnIndexOrThrow("contact_name"));
            }
        }
        summaries.close();
        assertEquals("Carla Neri", name);
    }

    @Test
    public void aConversationKeepsOnlyItsNewestEntriesTheHistorySizeAllows() throws Exception {
        app.crash.SipSettingsHelper.setCallLogSize(2);
        HistoryLogDb history = new HistoryLogDb(false);
        for (int i = 1; i <= 3; i++) {
            history.insertCall(new CallEntry(new Date(1000L * i), "+39 06 7770001", "Dora", 1, 30, 0));
        }

        Cursor calls = history.getConversation("+39 06 7770001", HistoryKind.CALL_HISTORY);
        assertEquals(2, calls.getCount());
        calls.moveToFirst();
        assertEquals(2000L, calls.getLong(calls.getColumnIndexOrThrow("timestamp")));
        calls.close();
    }

    private static int summaryRowsOf(String normalizedNumber) {
        Cursor summaries = HistoryCache.getInstance().getCursorForFilter(HistoryKind.CALL_HISTORY);
        int rows = 0;
        while (summaries.moveToNext()) {
            if (normalizedNumber.equals(summaries.getString(summaries.getColumnIndexOrThrow("normalized_phone_number")))) {
                rows++;
            }
        }
        summaries.close();
        return rows;
    }

    @Test
    public void aTransferIsFoundByItsFilePrefix() {
        TransferDatabase transfers = TransferDatabase.getInstance();
        transfers.ensureDataStore();
        transfers.insertTransfer(new TransferRecord(1000L, "+39 06 1234567", true, "f00d", "photo.jpg", 2048, 128, 0,
                false, "nonce", "image/jpeg", "", 3, 5000L, "key", -1L));

        Cursor found = transfers.queryByKey("f00d");
        assertTrue(found.moveToFirst());
        assertEquals("photo.jpg", found.getString(found.getColumnIndexOrThrow("display_name")));
        assertEquals("+39061234567", found.getString(found.getColumnIndexOrThrow("normalized_phone_number")));
        found.close();
        assertFalse(transfers.queryByKey("beef").moveToFirst());
    }
}
