/*
 * Touch handler for the video player that toggles the control image and seek bar on each press.
 * Visible controls fade out and are set to GONE by a FadeOutListener once the fade ends. Hidden
 * controls are made VISIBLE and faded in.
 */
package app.listeners;

import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.garvirio.android.activity.PlayVideoActivity;

public final class VideoTouchListener implements View.OnTouchListener {

    public final PlayVideoActivity activity;
    public final ImageView controls;

    public final SeekBar seekBar;

    public VideoTouchListener(PlayVideoActivity playVideoActivity, ImageView imageView, SeekBar seekBar) {
        this.activity = playVideoActivity;
        this.controls = imageView;
        this.seekBar = seekBar;
    }

    @Override
        public final boolean onTouch(View view, MotionEvent motionEvent) {
        // Only ACTION_DOWN toggles the controls. Move and up events are ignored, so one tap causes
        // one toggle.
        if (motionEvent.getAction() == 0) {
            if (controls.getVisibility() == 0) {
                // The views stay visible while fading and are hidden only in FadeOutListener once
                // the animation ends.
                Animation animation = AnimationUtils.loadAnimation(activity, android.R.anim.fade_out);
                animation.setAnimationListener(new FadeOutListener(controls, seekBar));
                controls.startAnimation(animation);
                // One Animation instance is started on both views, so they fade together and its
                // listener is attached for both.
                seekBar.startAnimation(animation);
            } else {
                Animation animation = AnimationUtils.loadAnimation(activity, android.R.anim.fade_in);
                // Made visible before the fade-in starts, because an animation on a hidden view
                // would not be seen.
                controls.setVisibility(0);
                seekBar.setVisibility(0);
                controls.startAnimation(animation);
                seekBar.startAnimation(animation);
            }
        }
        // Every touch event is consumed, so none of them reach the views underneath.
        return true;
    }
}
