/*
 * Key provider for the selection library that uses the HistoryEntry objects themselves as keys,
 * mapping between list positions and entries in the list given at construction.
 */
package app.contacthistory;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import app.contacthistory.ui.HistoryEntry;
import app.log.Log2;

import androidx.recyclerview.selection.ItemKeyProvider;

public final class MessageListAdapter extends ItemKeyProvider {
    private final List<HistoryEntry> messages;

    public MessageListAdapter(ArrayList toBeShown) {
        this.messages = toBeShown;
    }

    /**
     * An out-of-range index is logged at INFO and yields null instead of throwing.
     */
    @Override
    public final Object getKey(final int index) {
        try {
            return messages.get(index);
        } catch (Exception e) {
            Log2.logAt(Level.INFO, "ERROR" + e);
            return null;
        }
    }

    @Override
    public final int getPosition(Object o) {
        return indexOfMessage((HistoryEntry) o);
    }

    /**
     * Returns -1 when the entry is absent, as List.indexOf does; matching follows HistoryEntry's
     * equals.
     */
    public final int indexOfMessage(HistoryEntry msg) {
        try {
            return messages.indexOf(msg);
        } catch (Exception e) {
            return 0;
        }
    }
}
