package app.sdpcrypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.sdp.AttributeField;
import app.sdp.CryptoAttribute;
import app.sdp.MediaDescription;
import app.sdp.MediaField;
import app.sdp.SdpMessage;
import app.srtp.CryptoData;
import app.srtp.SrtpKey;

/** SDES keying of an Enterprise call, as DialingStatus and ConnectingCallStatus do it, and the hold offer. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CryptoNegotiatorTest {
    private static final String SUITE = "AES_256_CM_HMAC_SHA1_32";

    @Test
    public void callerAndCalleeEachSendWithTheKeyTheOtherReceivesWith() {
        CryptoData caller = CryptoNegotiator.createCryptoData(SUITE);
        SdpMessage offer = ownSdp("10.0.0.1", 4000);
        offer.getMedia().addCryptoAttribute(new CryptoAttribute("1 " + caller));

        MediaDescription offered = new SdpMessage(offer.toString()).getMedia();
        CryptoAttribute chosen = CryptoNegotiator.findCryptoAttribute(offered, SUITE);
        CryptoData callee = CryptoNegotiator.createCryptoData(chosen.getSuite());
        SdpMessage answer = CryptoNegotiator.buildAnswerSdp(ownSdp("10.0.0.2", 5000), offered, callee);

        CryptoAttribute answered = CryptoNegotiator.findCryptoAttribute(new SdpMessage(answer.toString()).getMedia(), SUITE);
        assertEquals("1", answered.getTag());
        caller.addKey(SrtpKey.create(32, answered.getKeys().firstElement().getKey()));

        assertEquals(2, caller.getMasterKeys().size());
        assertEquals(2, callee.getMasterKeys().size());
        for (int i = 0; i < 2; i++) {
            assertArrayEquals(caller.getMasterKeys().get(i).getKey(), callee.getMasterKeys().get(1 - i).getKey());
            assertArrayEquals(caller.getMasterKeys().get(i).getSalt(), callee.getMasterKeys().get(1 - i).getSalt());
        }
        assertEquals(32, caller.getMasterKeys().get(0).getKey().length);
        assertEquals("10.0.0.2", new SdpMessage(answer.toString()).getConnection().getAddress());
    }

    @Test
    public void anOfferWithoutTheSuiteIsNotAnswered() {
        SdpMessage offer = ownSdp("10.0.0.1", 4000);
        offer.getMedia().addCryptoAttribute(new CryptoAttribute(
                "1 " + CryptoNegotiator.createCryptoData("AES_CM_128_HMAC_SHA1_32")));
        MediaDescription offered = new SdpMessage(offer.toString()).getMedia();

        assertNull(CryptoNegotiator.findCryptoAttribute(offered, SUITE));
        assertNotNull(CryptoNegotiator.findCryptoAttribute(offered, "AES_CM_128_HMAC_SHA1_32"));
        assertNull(CryptoNegotiator.buildAnswerSdp(ownSdp("10.0.0.2", 5000), offered,
                CryptoNegotiator.createCryptoData(SUITE)));
    }

    @Test
    public void holdOfferIsSendOnlyAndANewVersion() {
        SdpMessage sdp = new SdpMessage(ownSdp("10.0.0.1", 4000).toString());
        sdp.replaceAttribute("sendrecv", "sendonly");
        sdp.rebuild();

        String text = sdp.toString();
        assertTrue(text, text.contains("a=sendonly\r\n"));
        assertTrue(text, text.matches("(?s).*o=100@example.org \\d+ 2 IN IP4 10.0.0.1\r\n.*"));
        assertTrue(text, text.contains("m=audio 4000 RTP/SAVP 114\r\na=rtpmap:114 AMR/8000\r\n"));
    }

    /** What CallHandler.getOwnSdp builds. */
    private static SdpMessage ownSdp(String address, int port) {
        SdpMessage sdp = new SdpMessage("100@example.org", address);
        Vector<AttributeField> attributes = new Vector<>();
        attributes.add(new AttributeField("rtpmap", "114 AMR/8000"));
        attributes.add(new AttributeField("fmtp", "114 octet-align=1"));
        sdp.addMedia(new MediaDescription(new MediaField(port, "RTP/SAVP", "114"), null, attributes));
        return sdp;
    }
}
