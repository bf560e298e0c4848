/*
 * Clears call or message history on a background thread and reports completion through a Boolean
 * LiveData. init must run first to set the kind and create the LiveData. clearHistory hands a task
 * to AppThreads; the task clears the cache, then posts to the main handler, which optionally
 * removes thumbnail files and calls notifyDone.
 */
package app.viewmodel;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.contactpicker.HistoryKind;
import app.contacthistory.ui.HistoryCache;
import app.thumbnail.ThumbnailCache;
import app.threads.AppThreads;

import java.util.concurrent.Callable;

public final class HistoryClearViewModel extends ViewModel implements HistoryClearCallback {
    private HistoryKind historyType;
    private MutableLiveData<Boolean> resultLiveData;

    public final void init(HistoryKind historyType) {
        this.historyType = historyType;
        this.resultLiveData = new MutableLiveData<>();
    }

    public final void clearHistory(boolean clearLog) {
        AppThreads.getInstance().submit(new ClearHistoryTask(clearLog, this.historyType, this));
    }

    public final MutableLiveData<Boolean> getResult() {
        return this.resultLiveData;
    }

    /**
     * Uses setValue, so it must run on the main thread, which is why the task reaches it through
     * the main handler.
     */
    public final void notifyDone() {
        this.resultLiveData.setValue(Boolean.TRUE);
    }

    private static final class ClearHistoryTask implements Callable {
        boolean clearLog;
        private HistoryKind historyType;
        private HistoryClearCallback listener;

        ClearHistoryTask(boolean clearLog, HistoryKind historyType, HistoryClearCallback listener) {
            this.clearLog = clearLog;
            this.historyType = historyType;
            this.listener = listener;
        }

        @Override
        public final Object call() throws Exception {
            // Goes by ordinal: 0 clears call history, 1 clears message and group history, and any
            // other ordinal clears nothing but still reports done.
            switch (this.historyType.ordinal()) {
                case 0:
                    HistoryCache.getInstance().clearHistoryType(HistoryKind.CALL_HISTORY);
                    break;
                case 1:
                    HistoryCache.getInstance().clearHistoryType(HistoryKind.MESSAGE_HISTORY);
                    HistoryCache.getInstance().clearHistoryType(HistoryKind.GROUP);
                    break;
            }
            // The listener is cast to HistoryClearViewModel, so only that implementation can be
            // passed in.
            AppThreads.getInstance().getMainHandler().post(() -> {
                if (clearLog) {
                    ThumbnailCache.getInstance().cleanupAllFiles();
                }
                ((HistoryClearViewModel) listener).notifyDone();
            });
            return null;
        }
    }
}
