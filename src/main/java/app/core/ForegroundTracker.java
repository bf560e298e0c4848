/*
 * Tracks whether the app has a resumed activity by receiving lifecycle callbacks for all of its
 * activities, and tells ForegroundListeners when that changes. A resume switches to foreground at
 * once. A pause only schedules a background check 500 ms later, so moving from one activity to the
 * next (pause, then resume) never reports background. When DeskPhone.isGrandstream() holds, it
 * also broadcasts a SKIPHOOK intent: true on entering foreground, false on leaving unless the call
 * status id is 7. init must run with the Application before getInstance is called.
 */
package app.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import app.context.PushManager;

import java.util.Iterator;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ForegroundTracker implements Application.ActivityLifecycleCallbacks {

    private static ForegroundTracker instance;
    private static Context appContext;
    /**
     * The delayed background check now scheduled, kept so the next pause or resume can cancel it.
     */
    private Runnable pendingBackground;
    /**
     * Set on every resume and cleared only when a background check fires. isInForeground reports
     * it.
     */
    private boolean resumed = false;
    /**
     * True from a pause until the next resume. It starts true because nothing is active before the
     * first resume.
     */
    private boolean paused = true;
    /**
     * Created without a Looper argument, so it binds to the looper of the thread that runs init,
     * and the delayed checks run there.
     */
    private Handler handler = new Handler();
    /**
     * Copy-on-write lets iteration proceed while the list changes.
     */
    private CopyOnWriteArrayList listeners = new CopyOnWriteArrayList();
    public static final String TAG = ForegroundTracker.class.getName();

    public static ForegroundTracker getInstance() {
        if (ForegroundTracker.instance == null) {
            throw new IllegalStateException("Foreground is not initialised - invoke at "
                + "least once with parameterised init/get");
        } else {
            return instance;
        }
    }

    public static void init(Application app) {
        // Later calls are ignored, so the first Application's context is the one kept.
        if (instance == null) {
            final ForegroundTracker holder = new ForegroundTracker();

            instance = holder;
            app.registerActivityLifecycleCallbacks(instance);
            appContext = app.getApplicationContext();
        }

    }

    public final void onActivityPaused(Activity activity) {
        this.paused = true;
        // Cancelling first keeps at most one check pending, so a burst of pauses reports
        // background once, 500 ms after the last pause.
        if (this.pendingBackground != null) {
            this.handler.removeCallbacks(this.pendingBackground);
        }

        // background is reported only if no activity resumes within the delay
        handler.postDelayed(
            pendingBackground = new Runnable() {
                public final void run() {
                    // Both flags must hold. resumed false means background was already reported,
                    // and paused false means an activity resumed meanwhile. Example: pause at t=0
                    // and resume at t=200 cancels this runnable; with no resume it fires at t=500.
                    if (resumed && paused) {
                        resumed = false;
                        if (DeskPhone.isGrandstream()) {
                            // The broadcast is skipped when the status id is 7, and the toString
                            // result is discarded.
                            if (PushManager.callManager.getStatus().getId() != 7) {
                                Objects.toString(PushManager.callManager.getStatus());

                                Context context = appContext;
                                Intent intent = new Intent("com.base.module.phone.SKIPHOOK");
                                intent.putExtra("skiphook", false);
                                context.sendBroadcast(intent);
                            }
                        }

                        Iterator iterator = listeners.iterator();
                        while (iterator.hasNext()) {
                            ForegroundTracker.ForegroundListener listener = (ForegroundTracker
                                .ForegroundListener) iterator.next();

                            // Each listener is wrapped separately, so one that throws does not
                            // stop the rest.
                            try {
                                listener.onEnteredBackground();
                            } catch (Exception e) {
                                Log.e(ForegroundTracker.TAG, "Listener threw exception!",
                                    e);
                            }
                        }
                    }

                }
            },
            500L);
    }

    public final boolean isInBackground() {
        return !this.resumed;
    }

    public final boolean isInForeground() {
        return this.resumed;
    }

    public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    public final void onActivityDestroyed(Activity activity) {
    }

    public final void onActivityResumed(Activity activity) {
        this.paused = false;
        // Captured before resumed is set, so only a background-to-foreground change notifies.
        // Resuming another activity while already in front just cancels the pending check.
        boolean wasBackground = !this.resumed;
        this.resumed = true;
        // Cancels the background check scheduled by the pause that came just before this resume.
        if (this.pendingBackground != null) {
            this.handler.removeCallbacks(this.pendingBackground);
        }

        if (wasBackground) {
            if (DeskPhone.isGrandstream()) {
                Context context = appContext;
                Intent intent = new Intent("com.base.module.phone.SKIPHOOK");
                intent.putExtra("skiphook", true);
                context.sendBroadcast(intent);
            }

            Iterator iterator = this.listeners.iterator();

            while (iterator.hasNext()) {
                ForegroundTracker.ForegroundListener li = (ForegroundTracker.ForegroundListener) iterator.next();

                try {
                    li.onEnteredForeground();
                } catch (Exception ex) {
                    Log.e(TAG, "Listener threw exception!", ex);
                }
            }
        }
    }

    public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    public final void onActivityStarted(Activity activity) {
    }

    public final void onActivityStopped(Activity activity) {
    }

    public interface ForegroundListener {

        void onEnteredBackground();

        void onEnteredForeground();
    }
}
