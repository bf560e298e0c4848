package testing;

import android.database.Cursor;

import app.upload.AttachmentManager;
import app.upload.TransferDatabase;
import crypto.KeyPair2;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.robolectric.shadows.ShadowLooper;

/**
 * The attachment server on a {@link TestHttpsServer}: "message/v2/openSlot/" opens a slot (204),
 * "message/v2/attachment/&lt;uuid&gt;" takes a resumable upload (POST answers the stored length in "Range",
 * each PUT appends a part, 201) and serves a download (GET, from the offset a "Range" header names).
 */
public final class TestFileServer {
    private final Map<String, ByteArrayOutputStream> files = new HashMap<>();
    private int puts;
    private int refusedPut;

    public TestFileServer(TestHttpsServer server) {
        server.on("/message/v2/openSlot/", r -> new TestHttpsServer.Response(204, ""));
        server.on("/message/v2/attachment/", r -> {
            String uuid = r.path.substring(r.path.lastIndexOf('/') + 1);
            synchronized (this) {
                ByteArrayOutputStream file = files.computeIfAbsent(uuid, k -> new ByteArrayOutputStream());
                switch (r.method) {
                    case "POST":
                        return new TestHttpsServer.Response(200, "").header("Range", String.valueOf(file.size()));
                    case "PUT":
                        if (++puts == refusedPut) {
                            return new TestHttpsServer.Response(500, "");
                        }
                        file.write(r.body);
                        return new TestHttpsServer.Response(201, "");
                    default:
                        byte[] all = file.toByteArray();
                        int from = r.headers.containsKey("range") ? Integer.parseInt(r.headers.get("range")) : 0;
                        return new TestHttpsServer.Response(200, Arrays.copyOfRange(all, from, all.length));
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

    /** {@code from} sends {@code to} (number 1001) a file; the app downloads and opens it, as a tap on the row does. */
    public void receive(TestPeer from, KeyPair2 to, String name, String mimeType, byte[] content) throws Exception {
        String fileUuid = UUID.randomUUID().toString();
        byte[] nonce = new byte[24];
        new SecureRandom().nextBytes(nonce);
        byte[] sealed = from.sealFile(to, content, nonce);
        put(fileUuid, sealed);
        from.deliver("1001", from.announceFile("1001", to, fileUuid, name, mimeType, sealed, nonce));
        AttachmentManager.getInstance().startDownloadTask(fileUuid, from.number, -1);
        for (long end = System.currentTimeMillis() + 10000; ; ) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the file was not opened within 10 s");
            }
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            try (Cursor c = TransferDatabase.getInstance().queryByKey(fileUuid)) {
                if (c.moveToFirst() && c.getInt(c.getColumnIndexOrThrow("file_status")) == 7) {
                    return;
                }
            }
        }
    }
}
