package app.sdp;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * A session description (RFC 4566): the session lines, the connection address and the media.
 */
public final class SdpMessage {
    private final List<String> sessionLines = new ArrayList<>();
    private final Vector<MediaDescription> media = new Vector<>();

    /** Reads an SDP text. */
    public SdpMessage(String text) {
        List<String> mediaLines = null;
        for (String line : text.split("\r?\n")) {
            line = line.trim();
            if (line.length() < 2 || line.charAt(1) != '=') {
                continue;
            }
            if (line.startsWith("m=")) {
                if (mediaLines != null) {
                    media.add(MediaDescription.parse(mediaLines));
                }
                mediaLines = new ArrayList<>();
            }
            (mediaLines != null ? mediaLines : sessionLines).add(line);
        }
        if (mediaLines != null) {
            media.add(MediaDescription.parse(mediaLines));
        }
    }

    /** A new description of this agent: owner (the SIP user) and address. */
    public SdpMessage(String owner, String address) {
        ConnectionField connection = new ConnectionField(address);
        sessionLines.add("v=0");
        sessionLines.add("o=" + owner.replace(' ', '_') + " " + (System.currentTimeMillis() / 1000) + " 1 "
                + connection.toString().substring(2));
        sessionLines.add("s=-");
        sessionLines.add(connection.toString());
        sessionLines.add("t=0 0");
    }

    /** The connection address: the session's c= line, or the first media's. */
    public ConnectionField getConnection() {
        for (String line : sessionLines) {
            if (line.startsWith("c=")) {
                return ConnectionField.parse(line.substring(2));
            }
        }
        for (MediaDescription m : media) {
            if (m.getConnection() != null) {
                return m.getConnection();
            }
        }
        return null;
    }

    public Vector<MediaDescription> getMediaDescriptors() {
        return media;
    }

    /** The audio media, or the first one; null when there is none. */
    public MediaDescription getMedia() {
        for (MediaDescription m : media) {
            if (m.getMediaField().getMedia().equals("audio")) {
                return m;
            }
        }
        return media.isEmpty() ? null : media.firstElement();
    }

    public void addMedia(MediaDescription description) {
        media.add(description);
    }

    /** Puts attribute newName in place of attribute oldName in every media, adding it where oldName is missing
     * (for the direction attributes: sendrecv, sendonly, ...). */
    public void replaceAttribute(String oldName, String newName) {
        for (MediaDescription m : media) {
            Vector<AttributeField> attributes = m.getAttributes();
            attributes.removeIf(a -> a.getName().equals(oldName) || a.getName().equals(newName));
            attributes.add(new AttributeField(newName, null));
        }
    }

    /** Makes this a new version of the description (o= version + 1), as a changed offer must be. */
    public void rebuild() {
        for (int i = 0; i < sessionLines.size(); i++) {
            String[] o = sessionLines.get(i).split(" ");
            if (o[0].startsWith("o=") && o.length >= 6) {
                o[2] = Long.toString(Long.parseLong(o[2]) + 1);
                sessionLines.set(i, String.join(" ", o));
            }
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (String line : sessionLines) {
            sb.append(line).append("\r\n");
        }
        for (MediaDescription m : media) {
            sb.append(m);
        }
        return sb.toString();
    }
}
