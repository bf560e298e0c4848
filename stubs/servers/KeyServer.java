/*
 * Stand-in for the key server (can't be had here), on a {@link WebServer}.
 */
package servers;

import android.util.Base64;

import app.core.StringCipher;
import crypto.KeyPair2;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * The key server ("keyserver/v1/publish", "keyserver/v1/get", "keyserver/v1/token", the push call's "hangup" and the
 * account's "settings") on a {@link WebServer}: it keeps the key the app publishes and each account's push token,
 * hands out the public keys of the peers added, and answers a push call by whether the callee has a push token.
 */
public final class KeyServer {
    private static final SimpleDateFormat DATE = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z");

    private final Map<String, KeyPair2> peers = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    /** The account settings the operator set ("ATTACHMENT_EXPORT", ...), which "settings" hands out by key. */
    public final Map<String, String> accountSettings = new java.util.concurrent.ConcurrentHashMap<>();
    private volatile String publishedKey;
    private volatile String publishedKeyId;

    public KeyServer(WebServer server) {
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
                return new WebServer.Response(404, "");
            }
            return ok("<caller_id>" + StringCipher.encryptWithRandomIv(callerId) + "</caller_id>"
                    + "<key_id>" + keyId(peer) + "</key_id>"
                    + "<encoded_key>" + Base64.encodeToString(peer.getPublicKey().getEncoded(), Base64.NO_WRAP)
                    + "</encoded_key>" + validity() + remoteSettings(account(r)) + pushCall(r.text(), callerId));
        });
        server.on("/hangup", r -> new WebServer.Response(200, ""));
        server.on("/settings", r -> {
            String value = accountSettings.get(new JSONObject(StringCipher.decryptWithIvPrefix(r.text())).getString("key"));
            return value == null ? new WebServer.Response(404, "")
                    : new WebServer.Response(200, StringCipher.encryptWithRandomIv(new JSONObject().put("value", value).toString()));
        });
        server.on("/keyserver/v1/token", r -> {
            synchronized (this) {
                tokens.put(account(r), tag(r.text(), "token"));
            }
            return new WebServer.Response(200, "");
        });
    }

    /** A push call wakes the callee through its push token: 200, or 410 when it has none. */
    private synchronized String pushCall(String request, String callee) throws Exception {
        String push = tag(request, "push_call");
        if (push == null || !"true".equals(StringCipher.decryptWithIvPrefix(push))) {
            return "";
        }
        String answer = tokens.containsKey(callee) ? "200" : "410";
        return "<call_response>" + StringCipher.encryptWithRandomIv(answer) + "</call_response>";
    }

    /** The account a request comes from: the user its "X-PrivateServer-Auth" header names. */
    private static String account(WebServer.Request r) {
        String auth = r.headers.get("x-privateserver-auth");
        return auth == null ? "" : auth.split("/s:")[0];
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

    /** The account's remote settings that ride on each key download: attachments on, the push token it sent. */
    private synchronized String remoteSettings(String account) throws Exception {
        String token = tokens.get(account);
        return (token == null ? "" : "<token>" + StringCipher.encryptWithRandomIv(token) + "</token>")
                + "<support_attachments>" + StringCipher.encryptWithRandomIv("true") + "</support_attachments>"
                + "<attachments_enabled>" + StringCipher.encryptWithRandomIv("true") + "</attachments_enabled>"
                + "<attachments_expiration_age>" + StringCipher.encryptWithRandomIv("24") + "</attachments_expiration_age>"
                + "<attachments_max_size>" + StringCipher.encryptWithRandomIv("10") + "</attachments_max_size>";
    }

    private static WebServer.Response ok(String inner) {
        return new WebServer.Response(200, "<?xml version='1.0' encoding='UTF-8'?><response>" + inner + "</response>");
    }
}
