package app.contactpicker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.contacthistory.ui.CallEntry;
import app.contacthistory.ui.HistoryEntry;
import app.contacthistory.ui.HistoryListItem;
import app.contacthistory.ui.MessageEntry;
import app.model.Message2;
import z0.s_2;

final class HistoryKeyProvider extends s_2 {
    private final List<HistoryListItem> items;
    private HashMap positionMap;

    HistoryKeyProvider(ArrayList items) {
        this.items = items;
    }

    // The suffix keeps keys of different entry kinds apart.
    @Override
    public final Object a(int position) {
        HistoryEntry entry = this.items.get(position).getEntry();
        if (entry instanceof Message2) {
            return ((Message2) entry).getTimestamp() + "2";
        } else if (entry instanceof MessageEntry) {
            return ((MessageEntry) entry).getMessageId() + "1";
        } else {
            return entry instanceof CallEntry ? ((CallEntry) entry).getCallId() + "0" : null;
        }
    }

    @Override
    public final int b(Object key) {
        Integer position = (Integer) this.positionMap.get((String) key);
        return position != null ? position : -1;
    }

    // Maps each entry's selection key to its position in the list.
    final void buildPositionMap() {
        this.positionMap = new HashMap(this.items.size());
        int position = 0;
        for (HistoryListItem item : this.items) {
            HistoryEntry entry = item.getEntry();
            if (entry instanceof MessageEntry) {
                this.positionMap.put(((MessageEntry) entry).getMessageId() + "1", position);
            } else if (entry instanceof Message2) {
                this.positionMap.put(((Message2) entry).getTimestamp() + "2", position);
            } else if (entry instanceof CallEntry) {
                this.positionMap.put(((CallEntry) entry).getCallId() + "0", position);
            }
            position++;
        }
    }
}
