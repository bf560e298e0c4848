package app.sdp;

/**
 * An SDP media line, "m=audio port RTP/AVP formats".
 */
public final class MediaField {
    private final String media;
    private final int port;
    private final String protocol;
    private final String formats;

    public MediaField(int port, String protocol, String formats) {
        this("audio", port, protocol, formats);
    }

    private MediaField(String media, int port, String protocol, String formats) {
        this.media = media;
        this.port = port;
        this.protocol = protocol;
        this.formats = formats;
    }

    static MediaField parse(String text) {
        String[] parts = text.trim().split("\\s+", 4);
        return new MediaField(parts[0], Integer.parseInt(parts[1].split("/")[0]), parts[2], parts.length > 3 ? parts[3] : "");
    }

    public String getMedia() {
        return media;
    }

    public int getPort() {
        return port;
    }

    public String getProtocol() {
        return protocol;
    }

    @Override
    public String toString() {
        return "m=" + media + " " + port + " " + protocol + (formats.isEmpty() ? "" : " " + formats);
    }
}
