package app.listeners;

import app.contacthistory.ui.HistoryEntry;
import app.messaging.ThreadViewModel;

public final class IndexedResultHandler {
    public final ThreadViewModel viewModel;
    public final int kind;

    public IndexedResultHandler(ThreadViewModel viewModel, int kind) {
        this.viewModel = viewModel;
        this.kind = kind;
    }

    public final Object apply(Object entry) {
        return ThreadViewModel.filterMessage(viewModel, (HistoryEntry) entry);
    }
}
