package com.garvirio.android.activity;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.VideoView;

import androidx.appcompat.widget.Toolbar;

import com.garvirio.beta.R;

import java.io.File;

import app.listeners.ClickDispatcher2;
import app.listeners.VideoTouchListener;

public class PlayVideoActivity extends BaseFragmentActivity {
    VideoView videoView;
    SeekBar seekBar;
    final Handler handler = new Handler(Looper.getMainLooper());
    final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            seekBar.setProgress(videoView.getCurrentPosition());
            if (videoView.isPlaying()) {
                handler.postDelayed(this, 500L);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.play_video);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getIntent().getStringExtra("media_name"));
        }
        videoView = findViewById(R.id.video_view);
        seekBar = findViewById(R.id.video_seek_bar);
        ImageView controls = findViewById(R.id.video_play_pause);
        String uri = getIntent().getStringExtra("media_uri");
        String path = getIntent().getStringExtra("media_path");
        videoView.setVideoURI(!TextUtils.isEmpty(uri) ? Uri.parse(uri) : Uri.fromFile(new File(path)));
        videoView.setOnPreparedListener(player -> seekBar.setMax(player.getDuration()));
        videoView.setOnCompletionListener(player -> controls.setImageResource(android.R.drawable.ic_media_play));
        videoView.setOnTouchListener(new VideoTouchListener(this, controls, seekBar));
        controls.setOnClickListener(new ClickDispatcher2(3, this, controls));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (fromUser) {
                    videoView.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        togglePlayback(this, controls);
    }

    @Override
    protected void onPause() {
        super.onPause();
        videoView.pause();
        handler.removeCallbacks(progressTask);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    public boolean shouldResetIdleTimer() {
        return true;
    }

    public static void togglePlayback(PlayVideoActivity activity, ImageView button) {
        if (activity.videoView.isPlaying()) {
            activity.videoView.pause();
            button.setImageResource(android.R.drawable.ic_media_play);
        } else {
            activity.videoView.start();
            button.setImageResource(android.R.drawable.ic_media_pause);
            activity.handler.post(activity.progressTask);
        }
    }
}
