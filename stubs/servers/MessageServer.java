/*
 * Stand-in for the message API (can't be had here), on a {@link WebServer}: the push sends and the attachment server.
 */
package servers;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The message API: "message/v2/send/" takes a message for a recipient (200, an empty answer: the recipient's device
 * is woken), "message/v2/openSlot/" opens a slot (204), "message/v2/attachment/&lt;uuid&gt;" takes a resumable
 * upload (POST answers the stored length in "Range", each PUT appends a part, 201) and serves a download (GET, from
 * the offset a "Range" header names).
 */
public final class MessageServer {
    private final Map<String, ByteArrayOutputStream> files = new HashMap<>();
    private int puts;
    private int refusedPut;

    public MessageServer(WebServer server) {
        server.on("/message/v2/send/", r -> new WebServer.Response(200, ""));
        server.on("/message/v2/openSlot/", r -> new WebServer.Response(204, ""));
        server.on("/message/v2/attachment/", r -> {
            String uuid = r.path.substring(r.path.lastIndexOf('/') + 1);
            synchronized (this) {
                ByteArrayOutputStream file = files.computeIfAbsent(uuid, k -> new ByteArrayOutputStream());
                switch (r.method) {
                    case "POST":
                        return new WebServer.Response(200, "").header("Range", String.valueOf(file.size()));
                    case "PUT":
                        if (++puts == refusedPut) {
                            return new WebServer.Response(500, "");
                        }
                        file.write(r.body);
                        return new WebServer.Response(201, "");
                    default:
                        byte[] all = file.toByteArray();
                        int from = r.headers.containsKey("range") ? Integer.parseInt(r.headers.get("range")) : 0;
                        return new WebServer.Response(200, Arrays.copyOfRange(all, from, all.length));
                }
            }
        });
    }

    /** The {@code nth} part uploaded from now on is refused, as by a connection that breaks. */
    public synchronized void refusePut(int nth) {
        puts = 0;
        refusedPut = nth;
    }

    /** The bytes stored under an attachment id. */
    public synchronized byte[] file(String uuid) {
        ByteArrayOutputStream file = files.get(uuid);
        return file == null ? null : file.toByteArray();
    }

    /** An attachment another user uploaded. */
    public synchronized void put(String uuid, byte[] bytes) {
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        file.write(bytes, 0, bytes.length);
        files.put(uuid, file);
    }
}
