package app.viewmodel;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.contacthistory.ui.HistoryCache;
import app.contacthistory.ui.MessageEntry;
import app.contactpicker.HistoryKind;
import app.storage.HistoryLogDb;
import testing.Await;

/** "Clear history" on the call log empties the calls and leaves the messages. */
@RunWith(RobolectricTestRunner.class)
public class HistoryClearViewModelTest {

    @Test
    public void clearingTheCallLogKeepsTheMessages() throws Exception {
        HistoryCache cache = HistoryCache.getInstance();
        cache.openDatabase();
        cache.recordOutgoingCall("+39 06 9990001", "Ugo");
        new HistoryLogDb(false).insertMessage(new MessageEntry(new Date(), "Ugo", "+39069990001", new Date(), "clear-1", 1, 7,
                "application/vnd.privatewave.plain_message", "ciao", new Date(), new Date(), new Date(), 0, false, null, 0, null, null));

        HistoryClearViewModel viewModel = new HistoryClearViewModel();
        viewModel.init(HistoryKind.CALL_HISTORY);
        viewModel.clearHistory(false);
        Await.until("the history cleared", () -> Boolean.TRUE.equals(viewModel.getResult().getValue()));

        assertEquals(0, count(cache.getCursorForFilter(HistoryKind.CALL_HISTORY)));
        assertEquals(1, count(new HistoryLogDb(false).getHistoryByUuid("clear-1")));
    }

    private static int count(Cursor cursor) {
        int rows = cursor.getCount();
        cursor.close();
        return rows;
    }
}
