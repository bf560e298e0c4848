package app.sdp;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * One media of a session description: its m= line, its own c= line if any, and its attributes.
 */
public final class MediaDescription {
    private final MediaField mediaField;
    private final ConnectionField connection;
    private final Vector<AttributeField> attributes;
    private final List<String> otherLines = new ArrayList<>();

    public MediaDescription(MediaField mediaField, ConnectionField connection, Vector<AttributeField> attributes) {
        this.mediaField = mediaField;
        this.connection = connection;
        this.attributes = attributes != null ? attributes : new Vector<>();
    }

    static MediaDescription parse(List<String> lines) {
        MediaDescription media = new MediaDescription(MediaField.parse(lines.get(0).substring(2)),
                lines.stream().filter(l -> l.startsWith("c=")).map(l -> ConnectionField.parse(l.substring(2)))
                        .findFirst().orElse(null), null);
        for (String line : lines.subList(1, lines.size())) {
            if (line.startsWith("a=")) {
                media.attributes.add(AttributeField.parse(line.substring(2)));
            } else if (!line.startsWith("c=")) {
                media.otherLines.add(line);
            }
        }
        return media;
    }

    public MediaField getMediaField() {
        return mediaField;
    }

    ConnectionField getConnection() {
        return connection;
    }

    /** The first attribute of that name, null when there is none. */
    public AttributeField getAttribute(String name) {
        for (AttributeField attribute : attributes) {
            if (attribute.getName().equals(name)) {
                return attribute;
            }
        }
        return null;
    }

    public Vector<AttributeField> getAttributes() {
        return attributes;
    }

    /** Adds an SDES key (a=crypto). */
    public void addCryptoAttribute(CryptoAttribute crypto) {
        attributes.add(crypto);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(mediaField.toString()).append("\r\n");
        for (String line : otherLines) {
            sb.append(line).append("\r\n");
        }
        if (connection != null) {
            sb.append(connection).append("\r\n");
        }
        for (AttributeField attribute : attributes) {
            sb.append(attribute).append("\r\n");
        }
        return sb.toString();
    }
}
