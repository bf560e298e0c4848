/*
 * Each time the MediaPlayer it is registered on reaches the end of playback, sets the held
 * ImageView back to one fixed drawable.
 */
package app.listeners;

import android.media.MediaPlayer;
import android.widget.ImageView;

public final class CompletionImageListener implements MediaPlayer.OnCompletionListener {

    public final ImageView imageView;

    public CompletionImageListener(ImageView imageView) {
        this.imageView = imageView;
    }

    @Override
        public final void onCompletion(MediaPlayer mediaPlayer) {
        imageView.setImageResource(2131231523);
    }
}
