/*
 * Gives the selection library a string key for each history row and maps such keys back to
 * positions. A key is the entry's timestamp or phone number plus a one-digit suffix by entry kind.
 * buildPositionMap must run before getPosition, since the map is only created there, and again
 * whenever the shared row list changes so positions stay current.
 */
package app.contactpicker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.contacthistory.ui.CallEntry;
import app.contacthistory.ui.HistoryEntry;
import app.contacthistory.ui.HistoryRow;
import app.contacthistory.ui.MessageEntry;
import app.model.Message2;
import androidx.recyclerview.selection.ItemKeyProvider;

final class HistoryKeyProvider extends ItemKeyProvider {
    private final List<HistoryRow> items;
    private HashMap positionMap;

    HistoryKeyProvider(ArrayList items) {
        this.items = items;
    }

    // The suffix keeps keys of different entry kinds apart.
    @Override
    public final Object getKey(int position) {
        // Example: a CallEntry with number 123 yields key 1230, and a MessageEntry with the same
        // number yields 1231.
        HistoryEntry entry = this.items.get(position).getEntry();
        if (entry instanceof Message2) {
            return ((Message2) entry).getTimestamp() + "2";
        } else if (entry instanceof MessageEntry) {
            return ((MessageEntry) entry).getPhoneNumber() + "1";
        } else {
            return entry instanceof CallEntry ? ((CallEntry) entry).getPhoneNumber() + "0" : null;
        }
    }

    @Override
    public final int getPosition(Object key) {
        Integer position = (Integer) this.positionMap.get((String) key);
        // -1 tells the selection library the key has no row in the current list.
        return position != null ? position : -1;
    }

    // Maps each entry's selection key to its position in the list.
    final void buildPositionMap() {
        this.positionMap = new HashMap(this.items.size());
        int position = 0;
        for (HistoryRow item : this.items) {
            HistoryEntry entry = item.getEntry();
            if (entry instanceof MessageEntry) {
                // Rows sharing a key overwrite each other, so only the last position is kept.
                this.positionMap.put(((MessageEntry) entry).getPhoneNumber() + "1", position);
            } else if (entry instanceof Message2) {
                this.positionMap.put(((Message2) entry).getTimestamp() + "2", position);
            } else if (entry instanceof CallEntry) {
                this.positionMap.put(((CallEntry) entry).getPhoneNumber() + "0", position);
            }
            position++;
        }
    }
}
