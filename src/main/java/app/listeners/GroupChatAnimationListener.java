/*
 * Animation listener for the group chat screen. When the animation ends, it swaps an ImageView's
 * icon: the flag picks between two themed icons. The swap is posted to the main thread through an
 * UpdateIconRunnable, which reads the activity back from this listener.
 */
package app.listeners;

import android.os.Handler;
import android.os.Looper;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.garvirio.android.activity.GroupChatActivity;

final class GroupChatAnimationListener implements Animation.AnimationListener {

    final boolean flag;
    final GroupChatActivity activity;
    final ImageView view;

    GroupChatAnimationListener(GroupChatActivity activity, ImageView view, boolean flag) {
        this.activity = activity;
        this.view = view;
        this.flag = flag;
    }

    public final void onAnimationStart(Animation animation) {
    }

    @Override
        public final void onAnimationEnd(Animation animation) {
        // Passes this listener so the runnable can reach the activity's application context. A
        // true flag later shows the add icon, and a false flag shows the clear icon.
        new Handler(Looper.getMainLooper()).post(new UpdateIconRunnable(this, this.view, this.flag));
    }

    public final void onAnimationRepeat(Animation animation) {
    }
}
