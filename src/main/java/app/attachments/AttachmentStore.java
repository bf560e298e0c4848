package app.attachments;

import app.contacthistory.ui.HistoryCache;
import app.contacthistory.ui.HistoryEntry;
import app.threads.AppThreads;

import java.util.ArrayList;

public final class AttachmentStore {
    private static AttachmentStore instance;

    private AttachmentStore() {
    }

    public static synchronized AttachmentStore getInstance() {
        if (instance == null) {
            instance = new AttachmentStore();
        }
        return instance;
    }

    public static void saveAll(ArrayList<HistoryEntry> entries) {
        AppThreads.getInstance().execute(() -> HistoryCache.getInstance().updateSyncedEntries(entries));
    }
}
