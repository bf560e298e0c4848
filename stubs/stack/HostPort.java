/* Stand-in for the SIP stack (an MjSip-style stack, renamed, not served): a host and a port. */
package stack;

public final class HostPort {
    private final String host;
    private final int port;

    public HostPort(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /** "host:port", "[v6]:port" or "host" (port -1). */
    public static HostPort parse(String text) {
        text = text.trim();
        int colon = text.lastIndexOf(':');
        if (colon > 0 && colon > text.lastIndexOf(']') && text.indexOf(':') == colon) {
            return new HostPort(text.substring(0, colon), Integer.parseInt(text.substring(colon + 1).trim()));
        }
        if (text.startsWith("[") && text.contains("]:")) {
            int end = text.indexOf("]:");
            return new HostPort(text.substring(1, end), Integer.parseInt(text.substring(end + 2)));
        }
        return new HostPort(text, -1);
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    @Override
    public String toString() {
        return port < 0 ? host : host + ":" + port;
    }
}
