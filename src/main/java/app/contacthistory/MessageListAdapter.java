package app.contacthistory;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import app.contacthistory.ui.HistoryEntry;
import app.log.Log2;

import z0.s_2;

public final class MessageListAdapter extends s_2 {
    private final List<HistoryEntry> messages;

    public MessageListAdapter(ArrayList toBeShown) {
        this.messages = toBeShown;
    }

    @Override
    public final Object a(final int index) {
        try {
            return messages.get(index);
        } catch (Exception e) {
            Log2.logAt(Level.INFO, "ERROR" + e);
            return null;
        }
    }

    @Override
    public final int b(Object o) {
        return indexOfMessage((HistoryEntry) o);
    }

    public final int indexOfMessage(HistoryEntry msg) {
        try {
            return messages.indexOf(msg);
        } catch (Exception e) {
            return 0;
        }
    }
}
