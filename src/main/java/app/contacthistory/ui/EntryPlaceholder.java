package app.contacthistory.ui;

/**
 * An entry that stands for no history event.
 */
public final class EntryPlaceholder extends HistoryEntry {

    public EntryPlaceholder(int type) {
        super(null, type);
    }
}
