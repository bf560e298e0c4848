/* Stand-in for the SIP stack (MjSip-style, not served): the stack-wide timers (ms) and agent names. */
package provider;

public final class SipTimers {
    public static int timerT1;
    public static int timerT2;
    public static int timerT4;
    public static int timerD;
    public static String userAgent;
    public static String serverName;

    static {
        reset();
    }

    private SipTimers() {
    }

    /** Back to the RFC 3261 values. */
    public static void reset() {
        timerT1 = 500;
        timerT2 = 4000;
        timerT4 = 5000;
        timerD = 32000;
        userAgent = null;
        serverName = null;
    }
}
