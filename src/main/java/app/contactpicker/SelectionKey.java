/*
 * Selection details for one touched history row, holding its adapter position and entry. Its key
 * uses the same timestamp or phone-number-plus-suffix scheme as HistoryKeyProvider, so keys from
 * taps match keys in the provider's position map.
 */
package app.contactpicker;

import app.contacthistory.ui.CallEntry;
import app.contacthistory.ui.HistoryEntry;
import app.contacthistory.ui.MessageEntry;
import app.model.Message2;
import androidx.recyclerview.selection.ItemDetailsLookup;

final class SelectionKey extends ItemDetailsLookup.ItemDetails {
    private final int position;
    private final HistoryEntry item;

    @Override
    public final Object getSelectionKey() {
        HistoryEntry entry = this.item;
        if (entry instanceof Message2) {
            return ((Message2) this.item).getTimestamp() + "2";
        } else if (entry instanceof MessageEntry) {
            return ((MessageEntry) this.item).getPhoneNumber() + "1";
        } else {
            // Entries of any other kind have no key.
            return entry instanceof CallEntry ? ((CallEntry) this.item).getPhoneNumber() + "0" : null;
        }
    }

    @Override
    public final int getPosition() {
        return this.position;
    }

    SelectionKey(int position, HistoryEntry item) {
        this.position = position;
        this.item = item;
    }
}
