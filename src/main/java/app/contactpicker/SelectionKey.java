package app.contactpicker;

import app.contacthistory.ui.CallEntry;
import app.contacthistory.ui.HistoryEntry;
import app.contacthistory.ui.MessageEntry;
import app.model.Message2;
import z0.r_2;

final class SelectionKey extends r_2.a_2 {
    private final int position;
    private final HistoryEntry item;

    @Override
    public final Object b() {
        HistoryEntry entry = this.item;
        if (entry instanceof Message2) {
            return ((Message2) this.item).getTimestamp() + "2";
        } else if (entry instanceof MessageEntry) {
            return ((MessageEntry) this.item).getMessageId() + "1";
        } else {
            return entry instanceof CallEntry ? ((CallEntry) this.item).getCallId() + "0" : null;
        }
    }

    @Override
    public final int a() {
        return this.position;
    }

    SelectionKey(int position, HistoryEntry item) {
        this.position = position;
        this.item = item;
    }
}
