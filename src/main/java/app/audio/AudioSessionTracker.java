package app.audio;

import android.content.Context;
import android.media.AudioManager;

import com.garvirio.android.PrivateDroidApplication;

import audio.AudioManager2;

/**
 * The audio of the call in progress: communication mode and audio focus while it lasts; another app's call
 * taking the focus pauses it until the focus comes back.
 */
public final class AudioSessionTracker implements AudioManager.OnAudioFocusChangeListener {
    private static AudioSessionTracker instance;

    private AudioManager2 session;
    private boolean pausedByFocusLoss;

    public static synchronized AudioSessionTracker getInstance() {
        if (instance == null) {
            instance = new AudioSessionTracker();
        }
        return instance;
    }

    public synchronized void attach(AudioManager2 session) {
        this.session = session;
        this.pausedByFocusLoss = false;
        AudioManager audio = audioManager();
        audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audio.requestAudioFocus(this, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
    }

    public synchronized void detach() {
        if (session == null) {
            return;
        }
        session = null;
        AudioManager audio = audioManager();
        audio.abandonAudioFocus(this);
        audio.setMode(AudioManager.MODE_NORMAL);
    }

    @Override
    public synchronized void onAudioFocusChange(int focusChange) {
        if (session == null) {
            return;
        }
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            session.pause();
            pausedByFocusLoss = true;
        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN && pausedByFocusLoss) {
            session.resume();
            pausedByFocusLoss = false;
        }
    }

    private static AudioManager audioManager() {
        return (AudioManager) PrivateDroidApplication.getContext().getSystemService(Context.AUDIO_SERVICE);
    }
}
