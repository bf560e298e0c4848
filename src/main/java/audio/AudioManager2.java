/*
 * Drives one call's audio: captured AMR frames are packed into payloads of frameSize frames and
 * passed to the sender, while received audio flows from the jitter buffer to the player. start
 * reads the packet time, arms a 2048-byte entropy collection for audio format three or else sends
 * two initial silence packets, then starts capture and playback. A small state machine gates
 * sending: start sets DISABLED, startTiming and resume arm TIMING or INSERT_SILENCE, and the next
 * captured frame turns either into BORED, the only state in which finished packets are sent. Frame
 * and packet counters tie silence insertion to wall-clock time.
 */
package audio;

import app.call2.CallHandler;
import app.call2.SessionContext;
import app.config.AppConfig;
import app.context.AppPreferences;
import app.invite.SrtpRtpSender;
import app.log.Log2;
import jitter.JitterBuffer;

import com.garvirio.android.PrivateDroidApplication;

import java.io.IOException;
import java.io.InputStream;

import zorg.platform.android.AndroidPlatform;

/**
 * Audio manager
 */
public final class AudioManager2 implements AudioCaptureListener {

    // streaming not allowed
    private static final int DISABLED = -1;
    /**
     * BORED sends normally; TIMING restarts the clock on the next capture; INSERT_SILENCE pads the
     * stream up to wall-clock time on the next capture.
     */
    private static final int BORED = 0;
    private static final int TIMING = 1;
    private static final int INSERT_SILENCE = 2;

    private SessionContext controller;

    private JitterBuffer jitterBuffer;

    private AudioCapture capture;
    private AudioPlayer player;

    private boolean started;
    /**
     * Zero, that is BORED, until start sets DISABLED.
     */
    private int state;

    /**
     * Frames per packet, packet time divided by 20 ms; also the packer's capacity.
     */
    private int frameSize;
    private AmrFramePacker packer;

    /**
     * Statistics for stop's log line; frameCount also drives insertSilence.
     */
    private long captureCount;
    private long bytesCaptured;
    private long packetCount;
    private long frameCount;

    /**
     * Wall-clock zero point, set on the first capture after startTiming.
     */
    private long startTime;
    private SrtpRtpSender sender;

    /**
     * When armed, entropyRemaining counts down from 2048 as captured bytes are copied in; reaching
     * zero seeds the random generator once.
     */
    private byte[] entropyBuffer;
    private int entropyRemaining;

    private boolean muted;
    /**
     * Loaded on the first muted capture and used in place of captured bytes while muted.
     */
    private byte[] muteFrame;

    /**
     * Initializes a new {@code AudioManager}.
     * 
     * @param controller {@code Controller} the call controller handling this call.
     */
    public AudioManager2(SessionContext controller) {
        this.controller = controller;

        AppPreferences.getInstance().getSettingsManager().getConfig().getAudio();
        // Jitter buffer size from the preference, 2500 when unset.
        int jitterBufferSize = AppPreferences.getInstance().getInt(
            2500,
            "AudioSettings.mMaxJBSize");
        jitterBuffer = new JitterBuffer(jitterBufferSize);

        player = new AudioPlayer();
        player.setSource(jitterBuffer);

        capture = new AudioCapture(this);

        started = false;
        sender = null;
    }

    // Insert silence frames during timing event
    private void insertSilence() {
        // Frames due since startTime, rounded to the nearest 20 ms, minus frames already sent and
        // those waiting in the packer; e.g. 1010 ms gives (10+1010)/20 = 51, less 40 sent and 2
        // pending, so 9 silence frames.
        int count = (int) ((10 + (System.currentTimeMillis() - startTime)) / 20 - frameCount);
        count -= packer.getHeaderIndex();

        Log2.logAt(Log2.debugLevel, "AudioManager inserting " + count + " silence frames");

        while (count > 0) {
            // addSilence adds at most the room left in the packet and returns how many it added,
            // so a long gap is spread over several packets, each sent as soon as it fills.
            count -= packer.addSilence(count);
            final int numFrames = packer.getHeaderIndex();

            if (numFrames == frameSize) {
                final int sendLen = packer.finishPacket();
                sender.sendFrame(sendLen, packer.getBuffer(), numFrames);
                packetCount++;
                frameCount += numFrames;
            }
        }
    }

    // Send initial silence packets
    private void sendInitialSilence() {
        // packetCount is reset just before this runs, so exactly two packets go out, each with
        // five silence frames or frameSize if that is smaller.
        while (packetCount != 2) {
            Log2.logAt(Log2.debugLevel, "NotifyAudioCaptureData() generate initial silence");
            packer.addSilence(5);
            final int numFrames = packer.getHeaderIndex();
            Log2.logAt(Log2.debugLevel, "NotifyAudioCaptureData() ready to send " + numFrames + " initial silence");

            // Sent even when the packet holds fewer than frameSize frames.
            final int sendLen = packer.finishPacket();
            sender.sendFrame(sendLen, packer.getBuffer(), numFrames);
            packetCount++;
            frameCount += numFrames;
        }
    }

    /**
     * Packs captured AMR frames and sends them to the RTP sender.
     * 
     * @param data captured AMR data.
     * @param length data length in bytes.
     */
    public void onAudioCaptured(final byte[] data, int length) {
        int srcPos = 0;

        bytesCaptured += length;
        captureCount++;

        Log2.logAt(Log2.debugLevel, "--AudioManager Data Captured, length " + length);

        // If the asset can't be read, the mute frame falls back to 32 zero bytes.
        if (muted && muteFrame == null) {
            try {
                final InputStream is = PrivateDroidApplication.getContext().getAssets().open("muteByte");
                muteFrame = new byte[is.available()];
                is.read(muteFrame);
            } catch (final IOException e) {
                muteFrame = new byte[32];
            }
        }

        // Entropy comes from the real captured data even while muted.
        if (entropyRemaining != 0) {
            int numBytes = length; // may truncate to store in the entropy buffer

            if (numBytes > entropyRemaining) {
                numBytes = entropyRemaining;
            }

            // Fills front to back: offset 2048 minus remaining is the next free byte.
            System.arraycopy(data, 0, entropyBuffer, 2048 - entropyRemaining, numBytes);
            entropyRemaining -= numBytes;

            // Full entropy buffer collected?

            if (entropyRemaining == 0) {
                // mix the entropy data into our random pool

                AndroidPlatform.getInstance().getRandomGenerator().seed(entropyBuffer);
            }
        }

        try {
            switch (state) {
                case TIMING:
                    // This capture becomes the zero point for insertSilence's frame arithmetic.
                    startTime = System.currentTimeMillis(); // synchronize timer
                    state = BORED;
                    break;

                case INSERT_SILENCE:
                    // After resume, fills the paused interval with silence so the frame count
                    // catches up with elapsed time.
                    insertSilence();
                    state = BORED;
                    break;

                case BORED:
                    break;

                default:
                    // sending not allowed
                    Log2.logAt(Log2.debugLevel, "NotifyAudioCaptureData() discarding data while streaming not allowed");
                    break;
            }

            // Encode new frame(s) starting at srcPos

            if (sender != null) {
                // Loops until the whole capture is packed: write can stop early when the packet is
                // full, and finishing that packet makes room for the rest.
                while (length != 0) {
                    int consumed;

                    if (muted) {
                        // While muted, the mute frame's bytes replace the captured ones at the
                        // same offset and length.
                        consumed = packer.write(srcPos, muteFrame, length);
                    } else {
                        consumed = packer.write(srcPos, data, length);
                    }

                    srcPos += consumed;
                    length -= consumed;

                    final int numFrames = packer.getHeaderIndex();
                    if (numFrames == frameSize) {
                        // A full packet is finished whether or not it is sent, so the packer
                        // restarts; outside BORED its frames are dropped.
                        final int sendLen = packer.finishPacket();
                        if (state == BORED) {
                            sender.sendFrame(sendLen, packer.getBuffer(), numFrames);
                            packetCount++;
                            frameCount += numFrames;
                        }
                    }
                }

            } else {
                Log2.logAt(Log2.warningLevel, "Error: RtpSender is NULL");
            }
        } catch (Throwable t) {
            // Catches everything so a packing or sending failure does not propagate into the
            // capture thread.
            Log2.logError("NotifyAudioCaptureData()", t);
        }

    }

    /**
     * Notify thread error and send notification to phone handler
     * 
     * @param e thread exception to be notified.
     */
    public void onCaptureError(final Exception e) {
        // Reported to the call handler with status -3 after logging.
        Log2.logError("Audio Capture Exception occurred", e);
        ((CallHandler) controller).notifyAudioStatus(-3, "Audio Capture Exception occurred");
    }

    /**
     * Pauses looping
     */
    public void pause() {
        if (capture != null) {
            capture.stop();

        }
        if (player != null) {
            player.stop();
        }
    }

    /**
     * Resume looping
     */
    public void resume() {
        // Set before capture restarts, so the first new frame pads the pause with silence measured
        // from the existing startTime.
        state = INSERT_SILENCE;

        if (player != null) {
            player.start3();
        }

        if (capture != null) {
            capture.start2();
        }
    }

    /**
     * Change talking state
     * 
     * @param isMuted whether updated status should be muted.
     */
    public void setMuted(final boolean isMuted) {
        Log2.logAt(Log2.debugLevel, "AudioManager.setMute =" + isMuted);
        muted = isMuted;
    }

    /**
     * Starts audio capture looping
     */
    public synchronized void start() {
        Log2.logAt(Log2.infoLevel, "AudioManager.start()");

        // A second start only reports status -1 and changes nothing.
        if (started) {
            ((CallHandler) controller).notifyAudioStatus(-1, "AudioManager already started");
            return;
        }

        // Setup sending
        final AppConfig config = AppPreferences.getInstance().getSettingsManager().getConfig();
        // For example, a 60 ms packet time gives 3 frames per packet.
        frameSize = config.getAudio().getPacketTime() / 20;
        if (config.getSipAccount().isAudioFormatThree()) {
            entropyBuffer = new byte[2048];
            entropyRemaining = 2048;
        } else {
            entropyRemaining = 0;
        }

        packer = new AmrFramePacker(frameSize);
        // Sending stays off until startTiming or resume changes the state.
        state = DISABLED;

        bytesCaptured = captureCount = packetCount = frameCount = 0L;

        if (!config.getSipAccount().isAudioFormatThree()) {
            sendInitialSilence();
        }

        ((CallHandler) controller).notifyAudioStatus(1, "AudioManager Starting Capture");
        capture.start2();

        ((CallHandler) controller).notifyAudioStatus(2, "AudioManager Starting Player");
        player.start3();

        started = true;
    }

    /**
     * Stops audio capture.
     */
    public void stop() {
        Log2.logAt(Log2.infoLevel, "AudioManager stopping");
        if (started) {
            // Disabled first, so frames still arriving from capture are packed but not sent.
            state = DISABLED;

            // Guarded so the averages never divide by zero.
            if (captureCount > 0) {
                Log2.logAt(Log2.infoLevel, new StringBuilder()
                    .append("--!").append(captureCount)
                    .append(" captures, ").append(bytesCaptured)
                    .append(" bytes (av ").append(bytesCaptured / captureCount).append(')')
                    .append(", ").append(packetCount)
                    .append(" packets (av ").append(packetCount / captureCount).append(')')
                    .append(", ").append(frameCount)
                    .append(" frames (av ").append(frameCount / captureCount).append(")").toString());
            }

            if (sender != null) {
                sender.printStats();
            }

            bytesCaptured = captureCount = packetCount = frameCount = 0L;
            player.stop();
            capture.stop();

            entropyBuffer = null;
            started = false;

            Log2.logAt(Log2.infoLevel, "AudioManager stopped");
        }
    }

    /**
     * @return the jitter buffer used for decoding received frames
     */
    public JitterBuffer getJitterBuffer() {
        return jitterBuffer;
    }

    // Enable sending
    public void setSender(SrtpRtpSender sender) {
        // Until set, captures are not packed and each one logs an error.
        this.sender = sender;
    }

    public void startTiming() {
        // The next capture resets startTime and enables sending.
        state = TIMING;
    }
}
