package app.call.audio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.garvirio.android.PrivateDroidApplication;
import com.garvirio.android.activity.AppLockedActivity;
import com.garvirio.android.activity.BaseFragmentActivity;
import com.garvirio.android.activity.CallProgressActivity;
import com.garvirio.android.activity.CryptoErrorPopupActivity;
import com.garvirio.android.activity.InsertPinActivity;
import com.garvirio.android.activity.NetworkErrorDialogActivity;

import java.util.Vector;

import app.context.PushManager;
import app.log.Log2;
import pin.PinManager;

/**
 * The app's security and screen hub: the PIN gate in front of the screens, the call screen, the crypto error
 * popup and the closing of the app.
 */
public final class AppSecurityController {
    private static AppSecurityController instance;
    private volatile boolean closing;

    private AppSecurityController() {
    }

    public static synchronized AppSecurityController getInstance() {
        if (instance == null) {
            instance = new AppSecurityController();
        }
        return instance;
    }

    private static void runOnMainThread(Runnable action) {
        new Handler(Looper.getMainLooper()).post(action);
    }

    /** True when the front screen of the app is of the given class. */
    public static boolean isActivityShowing(Class<?> activityClass) {
        Activity current = PrivateDroidApplication.getCurrentActivity();
        return current != null && !current.isFinishing() && activityClass.isInstance(current);
    }

    /** Opens the call screen; the message holds the remote party, the status label and, for incoming calls, the caller's URI. */
    public static void startCallProgress(Vector<String> message) {
        Context context = PrivateDroidApplication.getContext();
        Intent intent = BaseFragmentActivity.createIntent(context, CallProgressActivity.class);
        if (message != null && message.size() > 1) {
            intent.putExtra("CALLER", message.size() > 2 ? message.get(2) : message.get(0));
            intent.putExtra("CALL_STATUS_LABEL", message.get(1));
            if (message.size() > 2) {
                intent.putExtra("CALLER_NAME", message.get(0));
            }
        }
        context.startActivity(intent);
    }

    /** The keys or the encrypted storage can't be used: tells the user, whose only way on is to leave the app. */
    public static void showCryptoErrorPopup(Exception e) {
        Log2.logError("Crypto error", e);
        Context context = PrivateDroidApplication.getContext();
        context.startActivity(BaseFragmentActivity.createIntent(context, CryptoErrorPopupActivity.class));
    }

    /** Asks for the PIN in front of the current screen when a PIN is set and its unlock has run out. */
    public final void checkForPinProtectionAsync() {
        runOnMainThread(() -> {
            PinManager pinManager = PinManager.getInstance();
            Activity current = PrivateDroidApplication.getCurrentActivity();
            if (closing || current == null || current.isFinishing() || !pinManager.isPinSet() || pinManager.isUnlocked()) {
                return;
            }
            if (current instanceof InsertPinActivity || current instanceof AppLockedActivity
                    || (current instanceof BaseFragmentActivity && !((BaseFragmentActivity) current).shouldResetIdleTimer())) {
                return;
            }
            Class<?> gate = pinManager.isWaiting() ? AppLockedActivity.class : InsertPinActivity.class;
            Log2.logAt(Log2.infoLevel, "PIN required: opening " + gate.getSimpleName());
            current.startActivity(BaseFragmentActivity.createIntent(current, gate));
        });
    }

    public final void dismissNetworkErrorDialog() {
        runOnMainThread(() -> {
            Activity current = PrivateDroidApplication.getCurrentActivity();
            if (current instanceof NetworkErrorDialogActivity) {
                current.finish();
            }
        });
    }

    public final boolean isClosing() {
        return closing;
    }

    /** From now on every screen finishes: the ones shown now, and those that open later. */
    public final void closeApp() {
        closing = true;
        Activity current;
        while ((current = PrivateDroidApplication.getCurrentActivity()) != null && !current.isFinishing()) {
            current.finish();
        }
    }

    /** Closes the screens and stops the app's connection. */
    public final void exitApp() {
        closeApp();
        PushManager.exitApp();
    }
}
