package testing;

import android.util.Base64;

import app.core.StringCipher;
import crypto.KeyPair2;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The key server ("keyserver/v1/publish" and "keyserver/v1/get") on a {@link TestHttpsServer}: it keeps the key
 * the app publishes and hands out the public keys of the peers a test adds.
 */
public final class TestKeyServer {
    private static final SimpleDateFormat DATE = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z");

    private final Map<String, KeyPair2> peers = new HashMap<>();
    private volatile String publishedKey;
    private volatile String publishedKeyId;

    public TestKeyServer(TestHttpsServer server) {
        server.on("/keyserver/v1/publish", r -> {
            synchronized (this) {
                publishedKey = tag(r.text(), "encoded_key");
                publishedKeyId = publishedKey;
            }
            return ok("<key_id>" + publishedKeyId + "</key_id>" + validity());
        });
        server.on("/keyserver/v1/get", r -> {
            String callerId = StringCipher.decryptWithIvPrefix(tag(r.text(), "caller_id"));
            KeyPair2 peer;
            synchronized (this) {
                peer = peers.get(callerId);
            }
            if (peer == null) {
                return new TestHttpsServer.Response(404, "");
            }
            return ok("<caller_id>" + StringCipher.encryptWithRandomIv(callerId) + "</caller_id>"
                    + "<key_id>" + keyId(peer) + "</key_id>"
                    + "<encoded_key>" + Base64.encodeToString(peer.getPublicKey().getEncoded(), Base64.NO_WRAP)
                    + "</encoded_key>" + validity() + remoteSettings());
        });
    }

    /** A peer with a fresh key pair, whose public key the server hands out. */
    public synchronized KeyPair2 addPeer(String number) {
        KeyPair2 pair = new KeyPair2();
        peers.put(number, pair);
        return pair;
    }

    /** A key's identifier on this server: the Base64 public key, as group details hand it out ("keyIdentifier"). */
    public static String keyId(KeyPair2 pair) {
        return Base64.encodeToString(pair.getPublicKey().getEncoded(), Base64.NO_WRAP);
    }

    /** The public key (Base64) the server holds for a peer, null for an unknown number. */
    public synchronized String publicKeyOf(String number) {
        KeyPair2 peer = peers.get(number);
        return peer == null ? null : keyId(peer);
    }

    /** The last public key the app published (Base64), null before. */
    public String publishedKey() {
        return publishedKey;
    }

    public String publishedKeyId() {
        return publishedKeyId;
    }

    static String tag(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(xml);
        return m.find() ? m.group(1).trim() : null;
    }

    private static String validity() {
        long now = System.currentTimeMillis();
        return "<validity_start>" + DATE.format(new Date(now - 3600000L)) + "</validity_start>"
                + "<validity_end>" + DATE.format(new Date(now + 86400000L)) + "</validity_end>";
    }

    /** The account's remote settings that ride on each key download: attachments on, the push token known. */
    private static String remoteSettings() throws Exception {
        return "<token>" + StringCipher.encryptWithRandomIv(TestAccount.PUSH_TOKEN) + "</token>"
                + "<support_attachments>" + StringCipher.encryptWithRandomIv("true") + "</support_attachments>"
                + "<attachments_enabled>" + StringCipher.encryptWithRandomIv("true") + "</attachments_enabled>"
                + "<attachments_expiration_age>" + StringCipher.encryptWithRandomIv("24") + "</attachments_expiration_age>"
                + "<attachments_max_size>" + StringCipher.encryptWithRandomIv("10") + "</attachments_max_size>";
    }

    private static TestHttpsServer.Response ok(String inner) {
        return new TestHttpsServer.Response(200, "<?xml version='1.0' encoding='UTF-8'?><response>" + inner + "</response>");
    }
}
