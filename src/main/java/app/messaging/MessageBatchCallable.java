/*
 * A Callable that removes each given HistoryEntry from the HistoryCache instance in list order and
 * returns null. Every item must be a HistoryEntry, or the cast throws.
 */
package app.messaging;

import app.contacthistory.ui.HistoryCache;
import app.contacthistory.ui.HistoryEntry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.Callable;

public final class MessageBatchCallable implements Callable {
    public final ArrayList items;

    @Override
    public final Object call() {
        Iterator it = this.items.iterator();
        while (it.hasNext()) {
            HistoryCache.getInstance().deleteEntry((HistoryEntry) it.next());
        }
        return null;
    }

    public MessageBatchCallable(ArrayList messages) {
        this.items = messages;
    }
}
