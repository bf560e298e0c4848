/*
 * Selection details for one list row, pairing its adapter position with the history entry that
 * acts as its selection key.
 */
package app.contacthistory;

import app.contacthistory.ui.HistoryEntry;

import androidx.recyclerview.selection.ItemDetailsLookup;

public final class ItemKeyPair extends ItemDetailsLookup.ItemDetails {
    private final int itemKey;
    private final HistoryEntry item;

    public ItemKeyPair(final int n, final HistoryEntry item) {
        this.itemKey = n;
        this.item = item;
    }

    /**
     * The int passed first to the constructor is reported as the position, and the entry itself is
     * the key, so selection keys are HistoryEntry objects.
     */
    @Override
    public final int getPosition() {
        return this.itemKey;
    }

    @Override
    public final Object getSelectionKey() {
        return this.item;
    }
}
