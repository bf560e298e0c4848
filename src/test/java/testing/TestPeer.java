package testing;

import android.database.Cursor;
import android.util.Base64;

import app.call2.CallHandler;
import app.core.StringCipher;
import app.crypto.CipherEngine;
import app.upload.AttachmentManager;
import app.upload.TransferDatabase;
import crypto.KeyPair2;

import message.SipMessage;
import provider.SipProvider;
import servers.KeyServer;
import servers.MessageServer;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.shadows.ShadowLooper;

/**
 * Another user's device, as the app sees it through the message server: it seals secure messages (version 2,
 * a NaCl box from its key to the app's) and opens the ones the app sends it.
 */
public final class TestPeer {
    private static final SimpleDateFormat DATE = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z");

    public final String number;
    public final KeyPair2 keys;
    private int sequence;

    public TestPeer(String number, KeyServer keyServer) {
        this.number = number;
        this.keys = keyServer.addPeer(number);
    }

    /** A message from this peer to {@code to}, whose published key is {@code toKey}. */
    public String seal(String to, KeyPair2 toKey, String mimeType, String body, String uuid,
            long groupId, String groupName) throws Exception {
        return seal(to, toKey, mimeType, body, uuid, groupId, groupName, "", "");
    }

    /** A file this peer sent {@code to}: its {@code sealed} bytes ({@link #sealFile}) wait on the file server. */
    public String announceFile(String to, KeyPair2 toKey, String fileUuid, String name, String mimeType,
            byte[] sealed, byte[] nonce) throws Exception {
        String inner = "<image_name>" + name + "</image_name><base64_encoded_nonce_or_iv>" + b64(nonce)
                + "</base64_encoded_nonce_or_iv><image_size_encrypted>" + sealed.length + "</image_size_encrypted>"
                + "<mimetype_file>" + mimeType + "</mimetype_file><uuid>" + fileUuid + "</uuid><attachmentSK>"
                + b64(keys.getPublicKey().getEncoded()) + "</attachmentSK>";
        return seal(to, toKey, "application/vnd.privatewave.plain_message", null, UUID.randomUUID().toString(), -1,
                null, inner, fileUuid);
    }

    /** A file's content sealed for {@code toKey}, as the app seals an attachment for one contact. */
    public byte[] sealFile(KeyPair2 toKey, byte[] content, byte[] nonce) throws Exception {
        return new CipherEngine(toKey.getPublicKey().getEncoded(), keys.getPrivateKey().getEncoded()).encrypt(nonce, content);
    }

    /** Sends the app (number 1001, key {@code to}) a file; the app downloads and opens it, as a tap on the row does. */
    public void sendFile(MessageServer files, KeyPair2 to, String name, String mimeType, byte[] content) throws Exception {
        String fileUuid = UUID.randomUUID().toString();
        byte[] nonce = new byte[24];
        new SecureRandom().nextBytes(nonce);
        byte[] sealed = sealFile(to, content, nonce);
        files.put(fileUuid, sealed);
        deliver("1001", announceFile("1001", to, fileUuid, name, mimeType, sealed, nonce));
        AttachmentManager.getInstance().startDownloadTask(fileUuid, number, -1);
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

    private String seal(String to, KeyPair2 toKey, String mimeType, String body, String uuid, long groupId,
            String groupName, String attachment, String attachmentUuid) throws Exception {
        byte[] nonce = new byte[24];
        new SecureRandom().nextBytes(nonce);
        String inner = "<date>" + DATE.format(new Date()) + "</date><mime-type>" + mimeType + "</mime-type>" + attachment
                + (body == null ? "" : "<body>" + b64(body.getBytes(StandardCharsets.UTF_8)) + "</body>");
        byte[] sealed = new CipherEngine(toKey.getPublicKey().getEncoded(), keys.getPrivateKey().getEncoded())
                .encrypt(nonce, inner.getBytes(StandardCharsets.UTF_8));
        return "<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>"
                + "<message from=\"" + StringCipher.encryptWithRandomIv(number) + "\" to=\""
                + StringCipher.encryptWithRandomIv(to) + "\" version=\"2\" uuid=\"" + uuid + "\" sequence=\""
                + (++sequence) + "\" received=\"" + DATE.format(new Date()) + "\" attachment_uuid=\"" + attachmentUuid + "\" group_uuid=\""
                + (groupId > 0 ? String.valueOf(groupId) : "") + "\" group_name=\""
                + StringCipher.encryptWithRandomIv(groupName == null ? "" : groupName) + "\">"
                + "<payload nonce=\"" + b64(nonce) + "\" sk=\"" + b64(keys.getPublicKey().getEncoded()) + "\" rk=\""
                + KeyServer.keyId(toKey) + "\">" + b64(sealed) + "</payload></message>";
    }

    public String seal(String to, KeyPair2 toKey, String body) throws Exception {
        return seal(to, toKey, "application/vnd.privatewave.plain_message", body,
                UUID.randomUUID().toString(), -1, null);
    }

    /** A version-1 message (not end-to-end encrypted: receipts, or a message to a user without a key), laid out as
     * the app writes one. */
    public String plain(String to, String mimeType, String body, long groupId, String groupName) throws Exception {
        return "<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>\n"
                + "<message from=\"" + StringCipher.encryptWithRandomIv(number) + "\" to=\""
                + StringCipher.encryptWithRandomIv(to) + "\" version=\"1\" uuid=\"" + UUID.randomUUID() + "\" sequence=\""
                + (++sequence) + "\" received=\"" + DATE.format(new Date()) + "\"" + (mimeType.endsWith("_notification") ? " tech=\"true\"" : "")
                + " attachment_uuid=\"\" group_uuid=\""
                + (groupId > 0 ? String.valueOf(groupId) : "") + "\" group_name=\""
                + StringCipher.encryptWithRandomIv(groupName == null ? "" : groupName) + "\">\n"
                + "  <payload>\n    <date>" + DATE.format(new Date()) + "</date>\n    <mime-type>" + mimeType
                + "</mime-type>\n    <body>" + b64(body.getBytes(StandardCharsets.UTF_8)) + "</body>\n  </payload>\n</message>";
    }

    /** Hands a message to the app as its SIP stack does with an incoming MESSAGE request. */
    public void deliver(String to, String xml) throws Exception {
        String sip = "MESSAGE sip:" + to + "@127.0.0.1 SIP/2.0\r\n"
                + "Via: SIP/2.0/UDP 127.0.0.1:5999;branch=z9hG4bK" + UUID.randomUUID() + "\r\n"
                + "From: <sip:" + number + "@127.0.0.1>;tag=a1\r\nTo: <sip:" + to + "@127.0.0.1>\r\n"
                + "Call-ID: " + UUID.randomUUID() + "\r\nCSeq: 1 MESSAGE\r\nContent-Type: application/xml\r\n"
                + "Content-Length: " + xml.getBytes(StandardCharsets.UTF_8).length + "\r\n\r\n" + xml;
        CallHandler.getInstance().onReceivedMessage(new SipProvider(new String[] {"udp"}), new SipMessage(sip));
    }

    /** The inner payload XML of a version-2 message the app sent to this peer. */
    public String open(String xml) throws Exception {
        byte[] sealed = Base64.decode(xml.replaceAll("(?s).*<payload[^>]*>([^<]*)</payload>.*", "$1").trim(),
                Base64.DEFAULT);
        byte[] opened = new CipherEngine(Base64.decode(attr(xml, "sk"), Base64.NO_WRAP), keys.getPrivateKey().getEncoded())
                .decrypt(Base64.decode(attr(xml, "nonce"), Base64.NO_WRAP), sealed);
        return new String(opened, StandardCharsets.UTF_8);
    }

    /** An attribute of the message or payload tag. */
    public static String attr(String xml, String name) {
        Matcher m = Pattern.compile(" " + name + "=\"([^\"]*)\"").matcher(xml);
        return m.find() ? m.group(1) : null;
    }

    /** The decoded text of an element of a payload (the body is Base64). */
    public static String element(String payload, String name) {
        Matcher m = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(payload);
        return m.find() ? m.group(1).trim() : null;
    }

    private static String b64(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }
}
