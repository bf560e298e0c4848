/*
 * Sends call progress updates to the call progress screen as local broadcasts. Each update has its
 * own action string and carries its value in an extra. Every public update method builds an Intent
 * and passes it to dispatchIntent. That method sends the intent at once when CallProgressActivity
 * is showing, and otherwise adds it to a shared pending list. When the screen is next found
 * showing, the held intents go out in arrival order, ahead of the new one. init must run before
 * any update, because it supplies the broadcast manager and the context used to resolve string
 * resources.
 */
package app.listeners;

import android.content.Context;
import android.content.Intent;

import app.call.audio.AppSecurityController;
import app.log.Log2;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garvirio.android.activity.CallProgressActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class CallProgressNotifier {
    /**
     * A synchronized list guards single calls such as add. Iterating still needs the manual lock
     * on the list that the methods below take.
     */
    private final List<Intent> pendingIntents = Collections.synchronizedList(new ArrayList());
    private Context context;
    private LocalBroadcastManager settings;

    /**
     * Created lazily on the first getInstance call and shared by all callers afterwards.
     */
    private static CallProgressNotifier instance = null;

    private CallProgressNotifier() {
    }

    public static CallProgressNotifier getInstance() {
        if (instance == null) {
            instance = new CallProgressNotifier();
        }
        return instance;
    }

    /**
     * Builds text such as "com.garvirio.CPAB.setState - Extras: Bundle[...]". When the intent has
     * no extras, only the action is returned.
     */
    public static String describeIntent(final Intent i) {
        final StringBuffer sb = new StringBuffer(i.getAction());
        if (i.getExtras() != null) {
            sb.append(" - Extras: ");
            sb.append(i.getExtras());
        }
        return sb.toString();
    }

    // Sends the intent once CallProgressActivity is shown, otherwise queues it until then.
    private void dispatchIntent(final Intent i) {
        // Frequent updates, such as duration ticks and quality icons, are left out of the log so
        // it does not fill up.
        if (shouldLog(i)) {
            Log2.logAt(Log2.infoLevel, new StringBuilder("Sending intent ").append(describeIntent(i)).toString());
        }
        if (AppSecurityController.getInstance().isActivityShowing(CallProgressActivity.class)) {
            if (shouldLog(i)) {
                Log2.logAt(Log2.infoLevel, "CallProgressActivity is available");
            }
            // avoid concurrent access, error while iterating
            synchronized (pendingIntents) {
                // Pending intents are flushed before the current one. For example, if setState and
                // then setSas were queued while the screen was hidden, the screen receives
                // setState, then setSas, then the new intent.
                if (pendingIntents.size() != 0) {
                    for (final Iterator<Intent> iterator = pendingIntents.iterator(); iterator.hasNext(); ) {
                        final Intent intent2 = iterator.next();
                        Log2.logAt(Log2.infoLevel, "Send 'pending' intent " + describeIntent(intent2));
                        settings.sendBroadcast(intent2);
                        // Each queued intent is removed right after it is sent, so it is delivered
                        // at most once.
                        iterator.remove();
                    }
                }
            }
            settings.sendBroadcast(i);
        } else {
            Log2.logAt(Log2.warningLevel, "CallProgressActivity is not available");
            // avoid concurrent access, error while iterating
            synchronized (pendingIntents) {
                // Appended under the list lock so it cannot interleave with a flush running on
                // another thread.
                pendingIntents.add(i);
            }
        }
    }

    /**
     * Drops all queued updates, so a later flush delivers none of them.
     */
    public final void clearPending() {
        synchronized (pendingIntents) {
            pendingIntents.clear();
        }
    }

    public final void enableAdvancedCallButton() {
        final Intent advancedCallIntent = new Intent("com.garvirio.CPAB.enableAdvancedCallButton");
        dispatchIntent(advancedCallIntent);
    }

    public final void requestFinish() {
        final Intent finishIntent = new Intent("com.garvirio.CPAB.finish");
        dispatchIntent(finishIntent);
    }

    /**
     * Must be called before any update method. dispatchIntent broadcasts through the manager set
     * here, and the resource-id overload of showBlockingHangupMsg reads strings through this
     * context.
     */
    public final void init(final Context context) {
        this.context = context;
        settings = LocalBroadcastManager.getInstance(context);
    }

    public final void setCallQualityIcon(final int securityIconNumber) {
        final Intent callQualityUpdateIntent = new Intent("com.garvirio.CPAB.setCallQualityIcon");
        callQualityUpdateIntent.putExtra("com.garvirio.CPAB.setCallQualityIconExtra", securityIconNumber);
        dispatchIntent(callQualityUpdateIntent);
    }

    public final void setSas(final String sasResult) {
        final Intent setSasIntent = new Intent("com.garvirio.CPAB.setSas");
        setSasIntent.putExtra("com.garvirio.CPAB.setSasExtra", sasResult);
        dispatchIntent(setSasIntent);
    }

    public final void setState(final int callState) {
        final Intent setStateIntent = new Intent("com.garvirio.CPAB.setState");
        setStateIntent.putExtra("com.garvirio.CPAB.setStateExtra", callState);
        dispatchIntent(setStateIntent);
    }

    public final void setTrustState(final boolean trusted) {
        final Intent setTrustStateIntent = new Intent("com.garvirio.CPAB.setTrustState");
        setTrustStateIntent.putExtra("com.garvirio.CPAB.setTrustStateExtra", trusted);
        dispatchIntent(setTrustStateIntent);
    }

    public final void showBlockingHangupMsg(final int reasonStringResourceId) {
        final Intent showBlockingHangupMsgIntent = new Intent("com.garvirio.CPAB.showblockingHangupMsg");
        // The resource id is resolved to text here, on the sender's side, so the receiver gets a
        // plain string in the same extra that the String overload fills.
        showBlockingHangupMsgIntent.putExtra("com.garvirio.CPAB.showblockingHangupMsgExtra", context.getString(reasonStringResourceId));
        dispatchIntent(showBlockingHangupMsgIntent);
    }

    public final void showBlockingHangupMsg(final String reasonString) {
        final Intent showBlockingHangupMsgIntent = new Intent("com.garvirio.CPAB.showblockingHangupMsg");
        showBlockingHangupMsgIntent.putExtra("com.garvirio.CPAB.showblockingHangupMsgExtra", reasonString);
        dispatchIntent(showBlockingHangupMsgIntent);
    }

    public final void showBlockingOnHoldMsg(final boolean blockingOnHold) {
        final Intent showBlockingOnHoldMsgIntent = new Intent("com.garvirio.CPAB.showblockingOnHoldMsg");
        showBlockingOnHoldMsgIntent.putExtra("com.garvirio.CPAB.showblockingOnHoldMsgExtra", blockingOnHold);
        dispatchIntent(showBlockingOnHoldMsgIntent);
    }

    public final void updateCallDuration() {
        final Intent updateCallDurationIntent = new Intent("com.garvirio.CPAB.updateCallDuration");
        dispatchIntent(updateCallDurationIntent);
    }

    /**
     * Returns false only for the duration update and the call quality icon actions. Every other
     * action is logged.
     */
    public static boolean shouldLog(final Intent i) {
        return !(i.getAction().equals("com.garvirio.CPAB.updateCallDuration") || i.getAction().equals("com.garvirio.CPAB.setCallQualityIcon"));
    }
}
