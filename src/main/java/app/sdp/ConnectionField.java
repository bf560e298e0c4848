package app.sdp;

/**
 * An SDP connection line, "c=IN IP4 address".
 */
public final class ConnectionField {
    private final String address;

    public ConnectionField(String address) {
        this.address = address;
    }

    static ConnectionField parse(String text) {
        String[] parts = text.trim().split("\\s+");
        return new ConnectionField(parts[parts.length - 1]);
    }

    public String getAddress() {
        return address;
    }

    @Override
    public String toString() {
        return "c=IN " + (address.contains(":") ? "IP6 " : "IP4 ") + address;
    }
}
