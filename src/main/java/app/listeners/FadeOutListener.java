/*
 * Animation listener used when the video controls fade out. Only the end of the animation matters:
 * both views are then set to GONE, so they take no layout space and get no touches. Start and
 * repeat are ignored.
 */
package app.listeners;

import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.SeekBar;

final class FadeOutListener implements Animation.AnimationListener {

    final SeekBar bar;

    final ImageView view;

    FadeOutListener(ImageView imageView, SeekBar seekBar) {
        this.view = imageView;
        this.bar = seekBar;
    }

    public final void onAnimationStart(Animation animation) {
    }

    @Override
        public final void onAnimationEnd(Animation animation) {
        view.setVisibility(8);
        bar.setVisibility(8);
    }

    public final void onAnimationRepeat(Animation animation) {
    }
}
