package app.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.Uri;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import app.listeners.ClickDispatcher;
import app.log.Log2;
import app.wizard.callbacks.OtpInputClickListener;

import com.garvirio.beta.R;

import g8.MediaPlayback;

import java.io.IOException;

/** Plays an audio attachment or voice message in a small dialog: play/pause, seek bar, elapsed time, close. */
public final class FileOpener {

    private static AlertDialog dialog;

    public static void open(Activity activity, String name, String uuid, Uri uri) {
        release(activity);
        MediaPlayback playback = MediaPlayback.getInstance();
        try {
            playback.setSource(activity, uri);
        } catch (IOException e) {
            Log2.logError("Cannot play attachment " + uuid, e);
            Toast.makeText(activity, R.string.ATTACHMENT_PREVIEW_NOT_AVAILABLE, Toast.LENGTH_SHORT).show();
            return;
        }
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        SeekBar bar = new SeekBar(activity);
        bar.setMax(playback.getDuration());
        TextView time = new TextView(activity);
        time.setText("0:00");
        Button button = new Button(activity);
        button.setText(R.string.AUDIO_PLAY);
        Button close = new Button(activity);
        close.setText(R.string.QTN_CLOSE);
        layout.addView(bar);
        layout.addView(time);
        layout.addView(button);
        layout.addView(close);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    playback.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        button.setOnClickListener(new OtpInputClickListener(1, bar, button, time));
        close.setOnClickListener(new ClickDispatcher(activity, 4));
        dialog = new AlertDialog.Builder(activity).setTitle(name).setView(layout).setCancelable(false).show();
    }

    public static void onButtonClick(SeekBar bar, TextView time, Button button) {
        MediaPlayback playback = MediaPlayback.getInstance();
        if (playback.isPlaying()) {
            playback.stop(null);
            button.setText(R.string.AUDIO_PLAY);
        } else {
            playback.play(null, bar, time);
            button.setText(R.string.AUDIO_PAUSE);
        }
    }

    public static void release(Activity activity) {
        MediaPlayback.getInstance().release();
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog = null;
        }
    }
}
