package app.contacthistory.ui;

import java.util.Comparator;

/**
 * A row of the call log or message list: the latest entry of a conversation and its unread count.
 */
public final class HistoryRow {

    public static final Comparator<HistoryRow> COMPARATOR =
            (row1, row2) -> HistoryEntry.compareByDate(row1.entry, row2.entry);

    private final int unreadCount;
    private final HistoryEntry entry;

    public HistoryRow(int unreadCount, HistoryEntry entry) {
        this.unreadCount = unreadCount;
        this.entry = entry;
    }

    public final HistoryEntry getEntry() {
        return entry;
    }

    public final int getUnreadCount() {
        return unreadCount;
    }
}
