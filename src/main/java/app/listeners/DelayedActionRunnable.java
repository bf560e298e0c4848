/*
 * Runnable that performs one of two deferred actions on its target. Kind 0 treats the target as a
 * GroupChatAnimationEndListener and changes its activity's panel visibility. Any other kind treats
 * the target as an AppLockedActivity and reports that the lock has expired.
 */
package app.listeners;

import com.garvirio.android.activity.AppLockedActivity;

public final class DelayedActionRunnable implements Runnable {
    public final Object target;
    public final int kind;

    public DelayedActionRunnable(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }


    @Override
        public final void run() {
        switch (kind) {
            case 0:
                ((GroupChatAnimationEndListener) target).activity.setPanelVisibility(8);
                break;
                        default:
                AppLockedActivity.onLockExpired((AppLockedActivity) target);
        }
    }
}
