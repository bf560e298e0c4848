package app.invite;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.DatagramSocket;

import org.junit.Test;

/** The local RTP port: a free one from 10105..18994, or the configured one when it can be opened. */
public class PortFinderTest {

    @Test
    public void aFreePortIsFoundAndABusyOneRefused() throws Exception {
        int port = PortFinder.getSafeUdpPort2(0);
        assertTrue(port >= 10105 && port <= 18994);
        try (DatagramSocket taken = new DatagramSocket(port)) {
            PortFinder.getSafeUdpPort2(port);
            fail("a port in use was offered");
        } catch (PortFinder.NetworkException expected) {
        }
    }
}
