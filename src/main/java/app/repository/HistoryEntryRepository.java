package app.repository;

import androidx.lifecycle.MutableLiveData;

import java.util.ArrayList;
import java.util.Collections;

import app.contacthistory.ui.HistoryCache;
import app.contacthistory.ui.HistoryEntry;
import app.contactpicker.HistoryKind;
import app.threads.AppThreads;
import net.sqlcipher.Cursor;

// The starred (favourite) 1:1 and group messages, newest first.
public final class HistoryEntryRepository {
    private static HistoryEntryRepository instance;
    private final MutableLiveData<ArrayList<HistoryEntry>> entries = new MutableLiveData<>();

    private HistoryEntryRepository() {
    }

    public static synchronized HistoryEntryRepository getInstance() {
        if (instance == null) {
            instance = new HistoryEntryRepository();
        }
        return instance;
    }

    // Reloads the favourites off the main thread; observers get the list.
    public MutableLiveData<ArrayList<HistoryEntry>> getEntries() {
        AppThreads.getInstance().execute(() -> {
            ArrayList<HistoryEntry> list = new ArrayList<>();
            readInto(list, HistoryCache.getInstance().getCursorForType(HistoryKind.MESSAGE_HISTORY));
            readInto(list, HistoryCache.getInstance().getCursorForType(HistoryKind.GROUP));
            Collections.sort(list, HistoryEntry::compareByDate);
            entries.postValue(list);
        });
        return entries;
    }

    private static void readInto(ArrayList<HistoryEntry> list, Cursor cursor) {
        if (cursor == null) {
            return;
        }
        try {
            while (cursor.moveToNext()) {
                list.add(HistoryEntry.fromCursor(cursor));
            }
        } finally {
            cursor.close();
        }
    }

    // Stores the favourite flags of the given entries (un-starred messages leave the list).
    public static void setEntries(ArrayList<HistoryEntry> list) {
        AppThreads.getInstance().execute(() -> HistoryCache.getInstance().updateSyncedEntries(list));
    }
}
