/*
 * Wraps ThreadViewModel.deleteMessages as a Callable so that deleting the given messages can run
 * on an executor. The result is always null.
 */
package app.messaging;

import java.util.ArrayList;
import java.util.concurrent.Callable;

public final class DeleteMessagesCallable implements Callable {
    public final ThreadViewModel viewModel;
    public final ArrayList messages;

    public DeleteMessagesCallable(ThreadViewModel viewModel, ArrayList messages) {
        this.viewModel = viewModel;
        this.messages = messages;
    }

    @Override
    public final Object call() {
        ThreadViewModel.deleteMessages(this.viewModel, this.messages);
        return null;
    }
}
