package retry;

import android.os.Handler;
import android.os.Message;

import com.garvirio.android.PrivateDroidApplication;

/** Runs the entropy capture of the application again when a failed capture asks for a retry. */
public final class RetryCallback implements Handler.Callback {
    private final PrivateDroidApplication application;

    public RetryCallback(PrivateDroidApplication application) {
        this.application = application;
    }

    @Override
    public final boolean handleMessage(Message message) {
        application.startEntropyCapture();
        return true;
    }
}
