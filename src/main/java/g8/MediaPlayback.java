package g8;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import app.listeners.CompletionImageListener;

import com.garvirio.beta.R;

import java.io.IOException;
import java.util.Locale;

/** The one audio player of voice messages and audio attachments; shows its progress on a seek bar and a time label. */
public final class MediaPlayback {

    private static MediaPlayback instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    private Runnable ticker;

    public static MediaPlayback getInstance() {
        if (instance == null) {
            instance = new MediaPlayback();
        }
        return instance;
    }

    public void setSource(Context context, Uri uri) throws IOException {
        release();
        MediaPlayer mp = new MediaPlayer();
        try {
            mp.setDataSource(context, uri);
            mp.prepare();
        } catch (IOException | RuntimeException e) {
            mp.release();
            throw e instanceof IOException ? (IOException) e : new IOException(e);
        }
        player = mp;
    }

    public int getDuration() {
        return player == null ? 0 : player.getDuration();
    }

    public void seekTo(int millis) {
        if (player != null) {
            player.seekTo(millis);
        }
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    public void play(ImageView icon, SeekBar bar, TextView time) {
        if (player == null) {
            return;
        }
        player.start();
        if (icon != null) {
            icon.setImageResource(R.drawable.ic_pause);
            player.setOnCompletionListener(new CompletionImageListener(icon));
        }
        handler.removeCallbacks(ticker);
        ticker = new Runnable() {
            @Override
            public void run() {
                if (player == null) {
                    return;
                }
                int position = player.getCurrentPosition();
                bar.setMax(player.getDuration());
                bar.setProgress(position);
                time.setText(String.format(Locale.US, "%d:%02d", position / 60000, position / 1000 % 60));
                if (player.isPlaying()) {
                    handler.postDelayed(this, 200);
                }
            }
        };
        handler.post(ticker);
    }

    public void stop(ImageView icon) {
        handler.removeCallbacks(ticker);
        if (player != null && player.isPlaying()) {
            player.pause();
        }
        if (icon != null) {
            icon.setImageResource(R.drawable.ic_media_play);
        }
    }

    public void release() {
        handler.removeCallbacks(ticker);
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
