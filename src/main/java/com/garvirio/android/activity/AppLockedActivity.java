/*
 * Shows the screen used while PIN entry is blocked, filling its text with the retry limit and the
 * wait time from PinManager. onCreate starts a 500 ms LockTimerTask, which is stopped either in
 * onLockExpired or in onDestroy. Once the wait time drops below zero, the lockout is applied, the
 * user is sent to PIN entry unless a call is busy, and this screen closes. The back button is
 * shown only while the call manager is in its secure state, and then it leads to call progress.
 */
package com.garvirio.android.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garvirio.beta.R;

import app.context.PushManager;
import core.LockTimerTask;
import app.listeners.DelayedActionRunnable;
import app.listeners.DialogClickListener;
import app.tasks.ResultRunnable;
import pin.PinManager;

public class AppLockedActivity extends BaseFragmentActivity {
    private LockTimerTask timerTask;

    TextView bodyText;
    Button backButton;

    /**
     * The format arguments are max retries first and wait seconds second, so the string resource
     * must expect them in that order.
     */
    public static void updateBodyText(AppLockedActivity activity) {
        activity.bodyText.setText(
                String.format(activity.getString(R.string.PIN_APP_BLOCKED_BODY), PinManager.getInstance().getMaxRetries(), PinManager.getInstance().getWaitSeconds())
        );
    }

    public static void onLockExpired(AppLockedActivity activity) {
        // Only a negative wait ends the block. At zero the else branch runs and the UI runnable is
        // posted once more.
        if(PinManager.getInstance().getWaitSeconds() < 0) {
            activity.timerTask.stop();
            PinManager.getInstance().applyLockout();
            try {
                // If the start fails, the exception is printed and ignored, so finish() below
                // still runs.
                if(!PushManager.callManager.isBusy()) {
                    activity.startActivity(createIntent(activity, InsertPinActivity.class));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            activity.finish();
        } else {
            activity.runOnUiThread(new ResultRunnable(activity, 1));
        }
    }

    public static void openCallProgress(AppLockedActivity activity) {
        activity.startActivity(createIntent(activity, CallProgressActivity.class));
    }

    @Override
    public final boolean shouldResetIdleTimer() {
        return false;
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_locked);
        setHeaderTitle(R.string.PIN_APP_BLOCKED_HEADER);
        bodyText = findViewById(R.id.app_locked_body);
        runOnUiThread(new ResultRunnable(this, 1));
        timerTask = new LockTimerTask(500L, new DelayedActionRunnable(this, 1), "APP_LOCKED_TIMER_TASK");
        timerTask.start();
        backButton = findViewById(R.id.app_locked_button_back);
        backButton.setOnClickListener(new DialogClickListener(this, 0));
    }

    @Override
    public final void onBackPressed() {
        if(PushManager.callManager.isCurrent(PushManager.callManager.secureState)) {
            startActivity(createIntent(this, CallProgressActivity.class));
        }
    }

    @Override
    protected final void onResume() {
        super.onResume();
        // This is rechecked on every resume because the call state can change while the screen is
        // hidden.
        if(!PushManager.callManager.isCurrent(PushManager.callManager.secureState)) {
            backButton.setVisibility(View.GONE);
        } else {
            backButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected final void onDestroy() {
        // This is null if onCreate never reached the timer creation.
        if(timerTask != null) {
            timerTask.stop();
        }
        super.onDestroy();
    }
}
