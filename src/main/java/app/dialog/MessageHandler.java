package app.dialog;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.garvirio.android.PrivateDroidApplication;

/** Shows the toasts NotificationHelper posts: what 0 a message (long), what 1 a notice (short). */
public final class MessageHandler extends Handler {

    public MessageHandler(Looper looper) {
        super(looper);
    }

    @Override
    public void handleMessage(Message msg) {
        int length = msg.what == 0 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;
        Toast.makeText(PrivateDroidApplication.getContext(), String.valueOf(msg.obj), length).show();
    }
}
