/*
 * Removes the attachment preview from its parent once the slide-out ends, posting the removal to
 * the main looper so the view is not detached inside the animation callback itself.
 */
package app.upload;

import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.animation.Animation;

final class PreviewAnimationListener implements Animation.AnimationListener {
    final ViewGroup group;

    PreviewAnimationListener(ViewGroup group) {
        this.group = group;
    }

    @Override
    public final void onAnimationEnd(Animation animation) {
        new Handler(Looper.getMainLooper()).post(new RemovePreviewRunnable(group));
    }

    @Override
    public final void onAnimationRepeat(Animation animation) {
    }

    @Override
    public final void onAnimationStart(Animation animation) {
    }
}
