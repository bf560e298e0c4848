package app.call.audio;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;

import app.log.Log2;

import com.garvirio.android.PrivateDroidApplication;

import java.io.IOException;

/** Call sounds: the ringtone, ringback and the end-of-call tones, and the loudspeaker switch. */
public final class SoundPlayer {

    private static SoundPlayer instance;

    private MediaPlayer mediaPlayer;
    private ToneGenerator toneGenerator;

    public static synchronized SoundPlayer getInstance() {
        if (instance == null) {
            instance = new SoundPlayer();
        }
        return instance;
    }

    private static AudioManager audioManager() {
        return (AudioManager) PrivateDroidApplication.getContext().getSystemService(Context.AUDIO_SERVICE);
    }

    public synchronized void stopSound() {
        if (toneGenerator != null) {
            toneGenerator.stopTone();
            toneGenerator.release();
            toneGenerator = null;
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private synchronized void playTone(int tone, int durationMs) {
        stopSound();
        toneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, ToneGenerator.MAX_VOLUME);
        toneGenerator.startTone(tone, durationMs);
    }

    private synchronized void playMedia(Uri uri, int usage, boolean looping, MediaPlayer.OnCompletionListener listener)
        throws IOException {
        stopSound();
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(PrivateDroidApplication.getContext(), uri);
            player.setAudioAttributes(new AudioAttributes.Builder().setUsage(usage)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
            player.setLooping(looping);
            player.setOnCompletionListener(listener);
            player.prepare();
            player.start();
        } catch (IOException | RuntimeException e) {
            player.release();
            throw e;
        }
        mediaPlayer = player;
    }

    public void playRingtone() throws IOException {
        playMedia(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
            AudioAttributes.USAGE_NOTIFICATION_RINGTONE, true, null);
    }

    public void playRingbackTone() {
        playTone(ToneGenerator.TONE_SUP_RINGTONE, -1);
    }

    public void playPushCallTone() {
        playTone(ToneGenerator.TONE_SUP_RINGTONE, -1);
    }

    public void playHangupTone(int sipCode) {
        Log2.logAt(Log2.infoLevel, "Call refused with " + sipCode);
        boolean busy = sipCode == 486 || sipCode == 600 || sipCode == 603;
        playTone(busy ? ToneGenerator.TONE_SUP_BUSY : ToneGenerator.TONE_SUP_CONGESTION, 3000);
    }

    public void playCallClosingTone() {
        playTone(ToneGenerator.TONE_PROP_PROMPT, 500);
    }

    public void playCallEndErrorTone() {
        playTone(ToneGenerator.TONE_SUP_ERROR, 1000);
    }

    // the push-called client is not reachable: a short notice, then the listener goes on
    public void playUnavailableTone(MediaPlayer.OnCompletionListener listener) {
        try {
            playMedia(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                AudioAttributes.USAGE_VOICE_COMMUNICATION_SIGNALLING, false, listener);
        } catch (IOException | RuntimeException e) {
            Log2.logError("Unavailable tone cannot be played", e);
            listener.onCompletion(null);
        }
    }

    public boolean isSpeakerphoneOn() {
        return audioManager().isSpeakerphoneOn();
    }

    public void setSpeakerphoneOn(boolean on) {
        audioManager().setSpeakerphoneOn(on);
    }

    // after a headset is plugged in: talk through it, or the earpiece, rather than the loudspeaker
    public void routeToPreferredDevice() {
        AudioManager am = audioManager();
        if (Build.VERSION.SDK_INT >= 31) {
            for (AudioDeviceInfo device : am.getAvailableCommunicationDevices()) {
                int type = device.getType();
                if (type == AudioDeviceInfo.TYPE_WIRED_HEADSET || type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                    || type == AudioDeviceInfo.TYPE_USB_HEADSET) {
                    am.setCommunicationDevice(device);
                    return;
                }
            }
            am.clearCommunicationDevice();
        } else {
            am.setSpeakerphoneOn(false);
        }
    }
}
