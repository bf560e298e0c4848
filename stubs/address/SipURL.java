/* Stand-in for the SIP stack (MjSip-style, not served): a sip: or sips: URI. */
package address;

public final class SipURL {
    private final String scheme;
    private final String user;
    private final String host;
    private final int port;
    private final String params;

    public SipURL(String text) {
        text = text.trim();
        int colon = text.indexOf(':');
        String rest = text;
        if (colon > 0 && text.substring(0, colon).matches("(?i)sips?|tel")) {
            scheme = text.substring(0, colon).toLowerCase();
            rest = text.substring(colon + 1);
        } else {
            scheme = "sip";
        }
        int semi = rest.indexOf(';');
        params = semi < 0 ? "" : rest.substring(semi);
        rest = semi < 0 ? rest : rest.substring(0, semi);
        int at = rest.lastIndexOf('@');
        user = at < 0 ? null : rest.substring(0, at);
        String hostPort = at < 0 ? rest : rest.substring(at + 1);
        int portColon = hostPort.lastIndexOf(':');
        if (portColon > hostPort.lastIndexOf(']') && portColon > 0) {
            host = hostPort.substring(0, portColon);
            port = Integer.parseInt(hostPort.substring(portColon + 1));
        } else {
            host = hostPort;
            port = -1;
        }
    }

    /** The user part: the phone number in this app's URIs. */
    public String getNumber() {
        return user;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public boolean isSecure() {
        return "sips".equals(scheme);
    }

    /** The value of a URI parameter (";transport=tcp"), null when absent. */
    public String getParam(String name) {
        for (String p : params.split(";")) {
            int eq = p.indexOf('=');
            if ((eq < 0 ? p : p.substring(0, eq)).trim().equalsIgnoreCase(name)) {
                return eq < 0 ? "" : p.substring(eq + 1).trim();
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return scheme + ":" + (user == null ? "" : user + "@") + host + (port < 0 ? "" : ":" + port) + params;
    }
}
