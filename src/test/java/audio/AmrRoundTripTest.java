package audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.kvh.media.amr.AmrDecoder;
import io.kvh.media.amr.AmrEncoder;

import jitter.Frame;

import org.junit.Test;

/**
 * Sound sent is sound heard: 20 ms frames of a tone go as AudioCapture encodes them, are packed into RTP payloads
 * as AudioManager2 sends them, are taken out of the payload as the jitter buffer does and decoded as AudioPlayer does.
 */
public class AmrRoundTripTest {

    @Test
    public void aToneSurvivesEncodePackUnpackDecode() {
        AmrEncoder.init(0);
        long decoder = AmrDecoder.init();
        AmrFramePacker packer = new AmrFramePacker(1);
        Frame frame = new Frame();
        double dot = 0, sent = 0, heard = 0;
        for (int n = 0; n < 10; n++) {
            short[] pcm = new short[160];
            for (int i = 0; i < 160; i++) {
                pcm[i] = (short) (8000 * Math.sin(2 * Math.PI * 200 * (n * 160 + i) / 8000.0));
            }
            byte[] amr = new byte[32];
            int size = AmrEncoder.encode(0, pcm, amr);
            assertEquals(13, size);
            assertEquals(size, packer.write(0, amr, size));
            int length = packer.finishPacket();
            byte[] payload = packer.getBuffer();
            int type = (payload[1] & 0x7F) >> 3;
            frame.setPayload(type, payload, 2, length - 2);
            short[] out = new short[160];
            AmrDecoder.decode(decoder, frame.getData(), out);
            for (int i = 0; i < 160; i++) {
                dot += pcm[i] * (double) out[i];
                sent += pcm[i] * (double) pcm[i];
                heard += out[i] * (double) out[i];
            }
        }
        AmrEncoder.exit();
        assertTrue("correlation " + dot / Math.sqrt(sent * heard), dot / Math.sqrt(sent * heard) > 0.9);
        assertTrue(heard > 0.5 * sent && heard < 1.5 * sent);
    }
}
