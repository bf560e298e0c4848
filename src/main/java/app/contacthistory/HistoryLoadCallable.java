/*
 * Callable that runs the presenter's static clearHistory when called and returns null, as the task
 * yields no value.
 */
package app.contacthistory;

import java.util.concurrent.Callable;

import com.garvirio.mvp_Improved.history.ContactHistoryPresenter;

public final class HistoryLoadCallable implements Callable {
    public final ContactHistoryPresenter presenter;

    public HistoryLoadCallable(final ContactHistoryPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public final Object call() {
        ContactHistoryPresenter.clearHistory(this.presenter);
        return null;
    }
}
