/*
 * A Callable that picks its action by kind: 0 deletes the conversation of a ThreadViewModel
 * target, and any other value starts an SslPinningManager connection. The target must match that
 * type, or the cast throws.
 */
package app.messaging;

import app.connectiontest.SslPinningManager;

import java.util.concurrent.Callable;

public final class DispatchCallable implements Callable {
    public final int kind;
    public final Object target;

    public DispatchCallable(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object call() {
        switch (kind) {
            case 0:
                ThreadViewModel.deleteConversation((ThreadViewModel) target);
                return null;
            default:
                SslPinningManager.startAsyncConnection((SslPinningManager) target);
                return null;
        }
    }
}
