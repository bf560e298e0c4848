package app.invite;

import app.log.Log2;

import java.net.DatagramSocket;
import java.util.Random;

public final class PortFinder {

    /** Lock that serializes the port probing. */
    private static final Object LOCK = new Object();

    /** Finds a UDP port that can be opened.
     * A preferred port of 0 picks a random port from 10105 to 18994.
     * The test socket is closed again before returning.
     *
     * @param preferredPort the port to try, or 0
     * @return A UDP port that should be available.
     */
    public static int getSafeUdpPort2(int preferredPort) throws NetworkException {
        int myAvailablePortNumber = 0;
        // The lock only serializes callers of this method. The port is known free only during the
        // check and can be taken once the test socket closes.
        synchronized (PortFinder.LOCK) {
            boolean cycleAgain = true;
            DatagramSocket testWaiter = null;

            String localHostIp = "";
            // The loop body runs once, because success clears cycleAgain and any failure throws.
            // No other port is tried.
            while (cycleAgain) {
                try {
                    if (preferredPort == 0) {
                        // Pick a random port when none is preferred.
                        preferredPort = 10105 + new Random().nextInt(8890);
                    }
                    Log2.logAt(Log2.debugLevel, "[Network] getSafeUdpPort() Opening socket on port " + preferredPort);
                    testWaiter = new DatagramSocket(preferredPort);
                    localHostIp = testWaiter.getLocalAddress().getHostAddress();
                    Log2.logAt(Log2.infoLevel, "[Network] getSafeUdpPort() Local IP automatically found: " + localHostIp);
                    cycleAgain = false;
                    myAvailablePortNumber = preferredPort;
                } catch (Throwable e) {
                    Log2.logError("[Network] getSafeUdpPort() Exception finding local IP", e);
                    throw new NetworkException();
                } finally {
                    try {
                        if (testWaiter != null) {
                            testWaiter.close();
                        }
                    } catch (Throwable e) {
                        Log2.logError("[Network] getSafeUdpPort() Exception closing test socket @" + localHostIp + ":" + preferredPort, e);
                        throw new NetworkException();
                    }
                }
            }
        }
        return myAvailablePortNumber;
    }

    /**
     * Carries no message or cause; the cause is logged just before it is thrown.
     */
    public static final class NetworkException extends Exception {

        NetworkException() {
        }

        @Override
        public final String toString() {
            return "NetworkException";
        }
    }
}
