/*
 * Animation listener for the group chat screen. When the animation ends, it posts a
 * DelayedActionRunnable of kind 0, which later reaches the activity through this listener's
 * activity field.
 */
package app.listeners;

import android.os.Handler;
import android.os.Looper;
import android.view.animation.Animation;

import com.garvirio.android.activity.GroupChatActivity;

final class GroupChatAnimationEndListener implements Animation.AnimationListener {

    final GroupChatActivity activity;

    GroupChatAnimationEndListener(GroupChatActivity activity) {
        this.activity = activity;
    }

    @Override
        public final void onAnimationEnd(Animation animation) {
        // Posting queues the work on the main thread, so it runs after the current animation
        // callback has returned rather than inside it.
        new Handler(Looper.getMainLooper()).post(new DelayedActionRunnable(this, 0));
    }

    public final void onAnimationRepeat(Animation animation) {
    }

    public final void onAnimationStart(Animation animation) {
    }
}
