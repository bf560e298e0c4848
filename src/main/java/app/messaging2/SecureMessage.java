/*
 * Converts one end-to-end chat message between an XML wire form, local storage rows and in-memory
 * fields. Incoming XML goes to the text constructor, whose inner MessageParser reads the outer
 * message attributes and then the payload. For version 2 the payload is decrypted first; for
 * version 1 it is read directly. When an attachment uuid is present, the parser then stores a
 * transfer record. toXmlString does the reverse: it encrypts sender, recipient and group name with
 * StringCipher and, for version 2, encrypts the inner payload XML with a fresh nonce.
 * listFromCursor, fromReceived and fromStored rebuild messages from storage, carrying attachment
 * details in reused Message2 fields.
 */
package app.messaging2;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Xml;

import app.contacthistory.ui.HistoryCache;
import app.contacthistory.ui.MessageEntry;
import app.context.AppPreferences;
import app.core.StringCipher;
import app.crypto.CipherEngine;
import app.crypto.keys.CipherIv;
import app.crypto.keys.PrivateKeyHolder;
import app.keymanager.KeyEntry;
import app.keymanager.KeyManager2;
import app.keymanager.KeyNames;
import app.keymanager.KeyServerConnectionException;
import app.keymanager.KeyServerException;
import app.keymanager.KeyServerTimeoutException;
import app.keymanager.RevokedKeyException;
import app.log.Log2;
import phone.PhoneNumberFormatter;
import pin.PinException;
import app.upload.TransferDatabase;
import app.upload.TransferRecord;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.logging.Level;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import net.sqlcipher.Cursor;

import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

import zorg.platform.android.AndroidPlatform;

/**
 * Extends the SAX DefaultHandler, but all parsing is done with XmlPullParser in MessageParser, and
 * none of the handler callbacks are overridden here.
 */
public final class SecureMessage extends DefaultHandler {
    /**
     * Null when there is no attachment. The parser turns an empty or literal "null" attribute into
     * null. A non-null value adds attachment elements to the payload and makes parsing end with
     * storeFileRecord.
     */
    private String attachmentUuid = null;

    /**
     * Plain numbers or account names in memory; on the wire they are StringCipher-encrypted into
     * the from and to attributes.
     */
    private String sender;
    private String recipient;

    /**
     * Random for new messages and lowercased when parsed; toString returns it.
     */
    private String uuid;
    /**
     * Taken from the received attribute of incoming XML, or set to the current time if that fails
     * to parse; toXmlString never writes it.
     */
    private Date receivedDate;
    /**
     * Holds body, mime type, date, reply fields and attachment data. The parser replaces this
     * object when it meets payload text, so references taken before parsing finishes can go stale.
     */
    private Message2 payload;

    private boolean outgoing;
    /**
     * Set from the tech attribute, by markAsTech or by updateTechFlag. When true, toXmlString adds
     * tech and group_exit attributes and describeMetadata prints the body.
     */
    private boolean tech;
    /**
     * Stays STATUS_NONE unless handling the inner payload throws. It becomes 3 for PinException, 1
     * for KeyServerException and 4 for any other Throwable.
     */
    private int decryptStatus = SecureMessage.STATUS_NONE;

    /**
     * 24-byte buffer used by CipherEngine. It is read from the payload nonce attribute on receipt
     * and refilled with random bytes on each version 2 toXmlString.
     */
    private byte[] nonce;
    /**
     * Only 2 makes toXmlString encrypt the payload. When parsing, only 1 reads the payload text
     * without decryption, and a bad or missing attribute falls back to 1.
     */
    private int version;
    private int sequence;
    /**
     * Base64 key sent in the sk attribute; the receiver decodes it and wraps it in CipherIv as the
     * sender's public key.
     */
    private String sessionKey;
    /**
     * Key id sent in the rk attribute; the receiver passes it to findOwnKey to pick the private
     * key for decryption.
     */
    private String remoteKey;
    private String rawText;

    /**
     * -1 marks a one-to-one message. isGroupMessage checks for a value above zero, and toXmlString
     * writes an empty group_uuid otherwise.
     */
    private long groupUuid;
    private String groupName;

    /**
     * Static, so all instances share the last encrypted sender and recipient that toXmlString
     * produced; they are read back right after being set.
     */
    private static String encodedSender;
    private static String encodedRecipient;
    /**
     * Shared pattern with millisecond precision and a numeric zone offset, used for the date
     * element, the received attribute and both parsers.
     */
    @SuppressLint({"SimpleDateFormat"})
    private static final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z");
    public static final int STATUS_NONE = 0;

    /**
     * Parses one incoming message XML string, turned into bytes with the platform default charset.
     * On return the fields hold parsed or fallback values. A missing uuid attribute throws a
     * NullPointerException out of this constructor, because parse only catches crypto exceptions.
     */
    public SecureMessage(String text) throws XmlPullParserException, IOException {
        // Nonce buffer of 24 bytes, replaced only when a version 2 payload tag supplies one.
        nonce = new byte[24];
        groupUuid = -1;
        rawText = text;
        // Default payload used if the XML has no payload text; a payload text node replaces it.
        payload = Message2.createPlainMessage(new Date());
        // MessageParser is an inner class, so parse writes directly into this object's fields.
        MessageParser messageParser = new MessageParser(new ByteArrayInputStream(this.rawText.getBytes()));
        Arrays.fill(this.nonce, (byte) 0);
        messageParser.parse();
    }

    public final String getAttachmentUuid() {
        return this.attachmentUuid;
    }

    public final int getDecryptStatus() {
        return this.decryptStatus;
    }

    public final String getSender() {
        return this.sender;
    }

    public final long getGroupUuid() {
        return this.groupUuid;
    }

    public final String getGroupName() {
        return this.groupName;
    }

    public final String getBody() {
        return this.payload.getBody();
    }

    public final String getMimeType() {
        return this.payload.getMimeType();
    }

    public final Message2 getPayload() {
        return this.payload;
    }

    public final String getRemoteKey() {
        return this.remoteKey;
    }

    /**
     * The reply target id is kept in the payload's device id field, filled from the replyto
     * element or the reply_to column.
     */
    public final String getReplyTo() {
        return this.payload.getDeviceId();
    }

    /**
     * The quoted reply lives in the payload's owner number field; on the wire it is Base64 inside
     * the ReplyToMessage element.
     */
    public final String getReplyToMessage() {
        return this.payload.getOwnerNumber();
    }

    public final Date getReceivedDate() {
        return this.receivedDate;
    }

    final String getSessionKey() {
        return sessionKey;
    }

    public final int getSequence() {
        return this.sequence;
    }

    /**
     * Comes from the payload date element, unlike getReceivedDate, which comes from the message
     * tag's received attribute.
     */
    public final Date getSentDate() {
        return this.payload.getDate();
    }

    public final String getRecipient() {
        return this.recipient;
    }

    public final String getUuid() {
        return this.uuid;
    }

    public final int getVersion() {
        return this.version;
    }

    final String getRawText() {
        return rawText;
    }

    public final boolean isGroupMessage() {
        // Both -1 and 0 count as no group.
        return this.groupUuid > 0;
    }

    public final boolean isOutgoing() {
        return outgoing;
    }

    public final boolean isTech() {
        return tech;
    }

    public final void setAttachmentUuid(String attachmentUuid) {
        this.attachmentUuid = attachmentUuid;
    }

    public final void setSender(String sender) {
        this.sender = sender;
    }

    public final void setGroupUuid(long groupUuid) {
        this.groupUuid = groupUuid;
    }

    public final void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public final void setOutgoing(boolean outGoing) {
        this.outgoing = outGoing;
    }

    public final void setBody(String body) {
        this.payload.setBody(body);
    }

    public final void setMimeType(String mimeType) {
        this.payload.setMimeType(mimeType);
    }

    public final void setReplyTo(String uuid) {
        this.payload.setDeviceId(uuid);
    }

    public final void setReplyToMessage(String replyToMessage) {
        this.payload.setOwnerNumber(replyToMessage);
    }

    public final void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public final void markAsTech() {
        this.tech = true;
    }

    public final void setRecipient(String recipient) {
        this.recipient = recipient;
    }

    public final void setVersion(int version) {
        this.version = version;
    }

    @Override
    public final String toString() {
        return this.uuid;
    }

    /**
     * Builds a message with a random uuid, a plain payload dated now and no group. The factory
     * methods use it and then overwrite fields.
     */
    public SecureMessage(int version) {
        this.nonce = new byte[24];
        this.attachmentUuid = null;
        this.groupUuid = -1;
        this.decryptStatus = SecureMessage.STATUS_NONE;
        this.uuid = UUID.randomUUID().toString();
        this.payload = Message2.createPlainMessage(new Date());
        this.version = version;
        this.groupUuid = -1L;
    }

    /**
     * Expands the cursor's current row into one SecureMessage per row that HistoryCache returns
     * for that row's _id. The caller must position the cursor first, because this method reads it
     * but never moves it. Returns an empty list when there are no group rows. If an exception
     * occurs, it returns whatever was built before it.
     */
    static ArrayList listFromCursor(Cursor cursor) {
        ArrayList messages = new ArrayList();
        long messageId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        String body = cursor.getString(cursor.getColumnIndexOrThrow("message_body"));
        long groupId = cursor.getLong(cursor.getColumnIndexOrThrow("group_id"));
        String attUuid = cursor.getString(cursor.getColumnIndexOrThrow("message_att_uuid"));
        String replyToMessage = cursor.getString(cursor.getColumnIndexOrThrow("reply_to_message"));
        String replyTo = cursor.getString(cursor.getColumnIndexOrThrow("reply_to"));
        String imageName = null;
        String base64Decoded = null, imageSizeEncrypted = null, mimetypeFile = null, attachmentSk = null;
        android.database.Cursor groupCursor = null;
        // For attachment rows the message_body column is JSON. Fields read before a missing key
        // keep their values and the rest stay null, because the JSONException is only printed.
        if(attUuid != null) {
            try {
                JSONObject jObject = new JSONObject(body);
                imageName = jObject.getString("image_name");
                base64Decoded = jObject.getString("base64_decoded");
                imageSizeEncrypted = jObject.getString("image_size_encrypted");
                mimetypeFile = jObject.getString("mimetype_file");
                attachmentSk = jObject.getString("sk");
            }
            catch(JSONException ex){
                ex.printStackTrace();
            }
        }

        try {
            // The lookup uses the row's _id, not its group_id.
            groupCursor = HistoryCache.getInstance().queryByGroupId(messageId);
            if (groupCursor != null&& groupCursor.getCount()>0) {
                groupCursor.moveToFirst();
                do{
                    // Every copy shares the outer row's body and timestamp; only mime type, group
                    // name, version, uuid and recipient change per group row.
                    Date date1=new Date(cursor.getLong(cursor.getColumnIndexOrThrow("timestamp")));
                    String mimeType= groupCursor.getString(groupCursor.getColumnIndexOrThrow("message_mime_type"));
                    String groupName= groupCursor.getString(groupCursor.getColumnIndexOrThrow("group_name"));
                    int version= groupCursor.getInt(groupCursor.getColumnIndexOrThrow("message_version"));
                    SecureMessage secureMsg=new SecureMessage(version);
                    secureMsg.uuid = groupCursor.getString(groupCursor.getColumnIndexOrThrow("message_uuid"));
                    secureMsg.payload.setBody(body);
                    secureMsg.payload.setDate(date1);
                    secureMsg.setMimeType(mimeType);

                    secureMsg.attachmentUuid =attUuid;
                    secureMsg.tech = false;
                    secureMsg.groupUuid = groupId;
                    secureMsg.groupName = groupName;
                    // The sender is this device's SIP user name, and outgoing is false for every
                    // copy.
                    secureMsg.sender = AppPreferences.getInstance().getSettingsManager().getConfig().getSipAccount().getUserName();
                    secureMsg.recipient = groupCursor.getString(groupCursor.getColumnIndexOrThrow("phone_number"));
                    secureMsg.outgoing = false;

                    secureMsg.payload.setDeviceId(replyTo);
                    secureMsg.payload.setOwnerNumber(replyToMessage);
                    // Attachment values go into reused Message2 fields, in the same slots
                    // toXmlString reads for the attachment elements: display name, group id,
                    // recipient, conversation id, sender and device name.
                    secureMsg.payload.setDisplayName(imageName);
                    secureMsg.payload.setGroupId(imageSizeEncrypted);
                    secureMsg.payload.setRecipient(base64Decoded);
                    secureMsg.payload.setConversationId(mimetypeFile);
                    secureMsg.payload.setSender(attUuid);
                    secureMsg.payload.setDeviceName(attachmentSk);
                    messages.add(secureMsg);
                }while(groupCursor.moveToNext());
            }
        }catch (Exception e) {
            if (groupCursor != null && groupCursor.isClosed() == false) {
                groupCursor.close();
            }
        } finally {
            if (groupCursor != null && groupCursor.isClosed() == false) {
                groupCursor.close();
            }
        }
        return messages;
    }

    /**
     * Pull parser over one message XML. The text constructor builds it and runs parse once,
     * filling the enclosing SecureMessage.
     */
    final class MessageParser {
        InputStream inputStream;
        XmlPullParser parser;

        MessageParser(ByteArrayInputStream in) throws XmlPullParserException {
            super();
            this.inputStream = in;
            XmlPullParserFactory xmlPullParserFactory = XmlPullParserFactory.newInstance();
            xmlPullParserFactory.setNamespaceAware(true);
            this.parser = xmlPullParserFactory.newPullParser();
            // A null encoding lets the parser work out the encoding from the XML declaration or
            // its default.
            this.parser.setInput(in, null);
        }

        /**
         * Walks events until END_DOCUMENT (1), handling START_TAG (2), END_TAG (3) and TEXT (4).
         * type holds the lowercased name of the latest tag, so each text event is routed by its
         * enclosing element. The message tag must precede payload, because version and attachment
         * uuid decide how the payload is read. mime-type must precede body, because it decides the
         * body decryption.
         */
        final void parse() throws XmlPullParserException, IOException {
            String type = "";

            try {
                for(int eventType= this.parser.getEventType();eventType != 1;eventType= this.parser.next()) {
                    // Text events have no name, so type keeps the enclosing tag's name until an
                    // end tag clears it.
                    if(this.parser.getName() != null) {
                        type = this.parser.getName().toLowerCase(Locale.getDefault());
                    }

                    if(eventType == 2) {
                        if(type.equals("message")) {
                            try {
                                // Both addresses share one try, so if decrypting from fails, to is
                                // never decrypted and both may stay null.
                                SecureMessage.this.sender = StringCipher.decryptWithIvPrefix(this.parser.getAttributeValue(null, "from"));
                                SecureMessage.this.recipient = StringCipher.decryptWithIvPrefix(this.parser.getAttributeValue(null, "to"));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                // A missing or non-numeric version falls back to 1;
                                // Integer.parseInt throws NumberFormatException for null as well.
                                SecureMessage.this.version = Integer.parseInt(this.parser.getAttributeValue(null, "version"));
                            } catch (NumberFormatException e) {
                                Log2.logAt(Log2.warningLevel, "Unable to parse message version " + this.parser.getAttributeValue(null, "version"));
                                SecureMessage.this.version = 1;
                            }
                            // The uuid attribute is required: when it is absent getAttributeValue
                            // returns null, and the resulting NullPointerException leaves parse.
                            SecureMessage.this.uuid = this.parser.getAttributeValue(null, "uuid").toLowerCase(Locale.getDefault());
                            try {
                                SecureMessage.this.receivedDate = SecureMessage.timestampFormat.parse(this.parser.getAttributeValue(null, "received"));
                            } catch (ParseException e) {
                                Log2.logAt(Log2.warningLevel, "Unable to parse 'received' " + this.parser.getAttributeValue(null, "received"));
                                SecureMessage.this.receivedDate = new Date();
                            }
                            try {
                                // A missing or non-numeric sequence becomes 0.
                                SecureMessage.this.sequence = Integer.parseInt(this.parser.getAttributeValue(null, "sequence"));
                            } catch (NumberFormatException e) {
                                Log2.logAt(Log2.warningLevel, "Unable to parse message sequence " + this.parser.getAttributeValue(null, "sequence"));
                                SecureMessage.this.sequence = 0;
                            }
                            try {
                                // Any failure here leaves an empty group name rather than null.
                                SecureMessage.this.groupName = StringCipher.decryptWithIvPrefix(this.parser.getAttributeValue(null, "group_name"));
                            } catch (Exception e) {
                                e.printStackTrace();
                                SecureMessage.this.groupName = "";
                            }
                            try {
                                // An empty value, as toXmlString writes for non-group messages,
                                // maps to -1, and so does a non-numeric one. For example "42"
                                // becomes 42 and isGroupMessage returns true.
                                SecureMessage.this.groupUuid = this.parser.getAttributeValue(null, "group_uuid").isEmpty() ? -1L
                                        : Long.parseLong(this.parser.getAttributeValue(null, "group_uuid"));
                            } catch (NumberFormatException e) {
                                SecureMessage.this.groupUuid = -1L;
                            }
                            try {
                                SecureMessage.this.attachmentUuid = this.parser.getAttributeValue(null, "attachment_uuid");
                                // Treats both the empty string, written for messages without an
                                // attachment, and the literal text "null" as no attachment.
                                if ("null".equals(SecureMessage.this.attachmentUuid) || "".equals(SecureMessage.this.attachmentUuid)) {
                                    SecureMessage.this.attachmentUuid = null;
                                }
                            } catch (NumberFormatException e) {
                                Log2.logAt(Log2.warningLevel, "Unable to parse message attachment_uuid " + this.parser.getAttributeValue(null, "attachment_uuid"));
                                SecureMessage.this.attachmentUuid = null;
                            }
                            // parseBoolean returns false for null or anything other than a
                            // case-insensitive "true", so a missing tech attribute means not tech.
                            SecureMessage.this.tech = Boolean.parseBoolean(this.parser.getAttributeValue(null, "tech"));
                        }
                        else if(type.equals("payload") && SecureMessage.this.version == 2) {
                            // Flag 2 is Base64.NO_WRAP, matching how toXmlString encodes the
                            // nonce.
                            SecureMessage.this.nonce = Base64.decode(this.parser.getAttributeValue(null, "nonce"), 2);
                            SecureMessage.this.sessionKey = this.parser.getAttributeValue(null, "sk");
                            SecureMessage.this.remoteKey = this.parser.getAttributeValue(null, "rk");
                        }
                    }
                    else if(eventType == 3) {
                        // Clearing type stops whitespace after a closing tag from being treated as
                        // that tag's text.
                        type = "";
                    }
                    else if(eventType == 4) {
                        String text = this.parser.getText();
                        switch(type) {
                            case "body": {
                                // Reached for a body that is a direct child of payload, as written
                                // for versions other than 2. DEFAULT decoding also accepts the
                                // unwrapped Base64 that toXmlString writes.
                                byte[] body=Base64.decode(text, 0);
                                String bodyStr=new String(body);
                                // The choice depends on mime type, so it relies on mime-type
                                // appearing before body; otherwise the payload's earlier mime type
                                // decides. Bodies of the listed group and delete types carry an
                                // extra StringCipher layer, which is removed here.
                                switch (SecureMessage.this.getMimeType()) {
                                    case "application/vdn.privatewave.delete_single_message_notification":
                                    case "application/vnd.privatewave.message_group_add":
                                    case "application/vnd.privatewave.message_group_admin":
                                    case "application/vnd.privatewave.message_group_disabled":
                                    case "application/vnd.privatewave.message_group_exit":
                                    case "application/vnd.privatewave.message_group_server_deleted":
                                    case "application/vnd.privatewave.message_group_user_deleted_from_server":
                                    case "application/vnd.privatewave.message_group_user_left":
                                        // Exceptions from this decryption are not caught here. The
                                        // crypto ones end the event loop through the catch below,
                                        // leaving later elements unread.
                                        bodyStr = StringCipher.decryptWithIvPrefix(bodyStr);
                                        SecureMessage.this.payload.setBody(bodyStr);
                                        break;
                                    default:
                                        SecureMessage.this.payload.setBody(bodyStr);
                                        break;
                                }
                                break;
                            }
                            case "date": {
                                try {
                                    // An unparseable date is logged and replaced with the current
                                    // time, so the payload always has a date.
                                    SecureMessage.this.payload.setDate(SecureMessage.timestampFormat.parse(text));
                                }
                                catch(ParseException e) {
                                    Log2.logAt(Log2.warningLevel,"MS_GR Unable to parse message timestamp "+text);
                                    SecureMessage.this.payload.setDate(new Date());
                                }
                                break;
                            }
                            case "mime-type": {
                                SecureMessage.this.payload.setMimeType(text);
                                break;
                            }
                            case "payload": {
                                // The Base64 text of payload replaces the whole payload object,
                                // dropping any body or mime type set earlier; the inner elements
                                // then refill it.
                                SecureMessage.this.payload = Message2.createWaitingForDecryption(text);
                                // the payload holds the inner XML, encrypted for version 2 and plain for version 1
                                try {
                                    // getEncryptedPayload returns the text just stored; it is
                                    // decoded with NO_WRAP, as toXmlString encoded it.
                                    byte[] encrypted = Base64.decode(SecureMessage.this.payload.getEncryptedPayload(), 2);
                                    int payloadVersion = SecureMessage.this.version;
                                    ByteArrayInputStream stream;
                                    if (payloadVersion == 1) {
                                        stream = new ByteArrayInputStream(encrypted);
                                    } else {
                                        // The private key is looked up by the rk id. The Base64 sk
                                        // value, wrapped in CipherIv, is the sender's public key,
                                        // and CipherEngine uses both with the nonce from the
                                        // payload tag.
                                        KeyEntry ownKey = KeyManager2.getInstance().findOwnKey(SecureMessage.this.remoteKey);
                                        String senderKey = SecureMessage.this.sessionKey;
                                        byte[] senderKeyBytes = Base64.decode(senderKey, 2);
                                        CipherIv senderPublicKey = new CipherIv(senderKeyBytes);
                                        PrivateKeyHolder ownPrivateKey = (PrivateKeyHolder) ownKey.getKey();
                                        byte[] decrypted = new CipherEngine(senderPublicKey, ownPrivateKey)
                                                .decrypt(SecureMessage.this.nonce, encrypted);
                                        stream = new ByteArrayInputStream(decrypted);
                                    }
                                    // The inner XML gets a second pull parser with the same name
                                    // tracking as the outer loop.
                                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                                    factory.setNamespaceAware(true);
                                    XmlPullParser payloadParser = factory.newPullParser();
                                    payloadParser.setInput(stream, null);
                                    String payloadType = "";
                                    for (int payloadEvent = payloadParser.getEventType(); payloadEvent != 1; payloadEvent = payloadParser.next()) {
                                        if (payloadParser.getName() != null) {
                                            // Names are lowercased, so the ReplyToMessage, ReplyTo
                                            // and attachmentSK tags written by toXmlString match
                                            // the lowercase cases below.
                                            payloadType = payloadParser.getName().toLowerCase(Locale.getDefault());
                                        }
                                        if (payloadEvent == 3) {
                                            payloadType = "";
                                        } else if (payloadEvent == 4) {
                                            String payloadText = payloadParser.getText();
                                            switch (payloadType) {
                                                case "body":
                                                    // Inner bodies are only Base64 decoded, with no
                                                    // StringCipher step, unlike the outer body path.
                                                    SecureMessage.this.payload.setBody(new String(Base64.decode(payloadText, 0)));
                                                    break;
                                                case "date":
                                                    try {
                                                        SecureMessage.this.payload.setDate(SecureMessage.timestampFormat.parse(payloadText));
                                                    } catch (ParseException e) {
                                                        Log2.logAt(Log2.warningLevel, "MS_GR Unable to parse message timestamp " + text);
                                                        SecureMessage.this.payload.setDate(new Date());
                                                    }
                                                    break;
                                                case "mime-type":
                                                    SecureMessage.this.payload.setMimeType(payloadText);
                                                    break;
                                                case "replytomessage":
                                                    SecureMessage.this.payload.setOwnerNumber(new String(Base64.decode(payloadText, 0)));
                                                    break;
                                                case "replyto":
                                                    SecureMessage.this.payload.setDeviceId(payloadText);
                                                    break;
                                                default:
                                                    break;
                                            }
                                            // Attachment elements are used only when the message
                                            // tag carried an attachment uuid.
                                            if (SecureMessage.this.attachmentUuid != null) {
                                                switch (payloadType) {
                                                    case "image_name":
                                                        SecureMessage.this.payload.setDisplayName(payloadText);
                                                        break;
                                                    case "base64_encoded_nonce_or_iv":
                                                        // The encoded nonce or IV goes into the reused
                                                        // recipient field, the slot toXmlString reads for
                                                        // base64_encoded_nonce_or_iv.
                                                        SecureMessage.this.payload.setRecipient(payloadText);
                                                        break;
                                                    case "image_size_encrypted":
                                                        SecureMessage.this.payload.setGroupId(payloadText);
                                                        break;
                                                    case "mimetype_file":
                                                        SecureMessage.this.payload.setConversationId(payloadText);
                                                        break;
                                                    case "uuid":
                                                        SecureMessage.this.payload.setSender(payloadText);
                                                        break;
                                                    case "attachmentsk":
                                                        SecureMessage.this.payload.setDeviceName(payloadText);
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            }
                                        }
                                    }
                                } catch (PinException e) {
                                    SecureMessage.this.decryptStatus = 3;
                                } catch (KeyServerException e) {
                                    SecureMessage.this.decryptStatus = 1;
                                } catch (Throwable e) {
                                    Log2.logAt(Log2.warningLevel, "MS_GR " + String.valueOf(e.getClass()) + " Unable to decrypt message " + e.getMessage());
                                    SecureMessage.this.decryptStatus = 4;
                                }
                                break;
                            }
                            default:
                                break;
                        }
                    }
                }
            }
            catch(NoSuchAlgorithmException | IllegalBlockSizeException | BadPaddingException | NoSuchPaddingException | InvalidAlgorithmParameterException | InvalidKeyException e) {
                e.printStackTrace();
            }
            finally {
                if (this.inputStream != null) {
                    try {
                        this.inputStream.close();
                    } catch (IOException e) {
                        // a failed close of the in-memory stream is ignored
                    }
                }
            }

            // Runs after the loop whatever happened; these three types drop their body.
            if(SecureMessage.this.payload.getMimeType().equals("application/vnd.privatewave.message_group_created") || (SecureMessage.this.payload.getMimeType().equals("application/vnd.privatewave.message_groupchat_deleted")) || (SecureMessage.this.payload.getMimeType().equals("application/vnd.privatewave.message_group_user_left"))) {
                SecureMessage.this.payload.setBody(null);
            }

            // Reverses the Locale.US upper-casing that toXmlString applies to these notification
            // bodies, so a body sent as ABC1 is stored as abc1.
            if(SecureMessage.this.payload.getMimeType().equals("application/vnd.privatewave.read_notification") || SecureMessage.this.payload.getMimeType().equals("application/vdn.privatewave.decryption_failed_notification") || SecureMessage.this.payload.getMimeType().equals("application/vnd.privatewave.receipt_notification")) {
                SecureMessage.this.payload.setBody(SecureMessage.this.payload.getBody().toLowerCase(Locale.US));
            }

            if(SecureMessage.this.payload.getMimeType().equals("application/vnd.privatewave.upload_notification")) {
                try {
                    // The body of an upload notification is passed to
                    // TransferDatabase.updatePreview; failures are only printed.
                    TransferDatabase.getInstance().updatePreview(5, SecureMessage.this.payload.getBody());
                }
                catch(Exception e) {
                    e.printStackTrace();
                }
            }

            // Attachment messages get a transfer record built from the reused payload fields.
            if(SecureMessage.this.attachmentUuid != null) {
                storeFileRecord(SecureMessage.this.attachmentUuid, SecureMessage.this.payload, SecureMessage.this.sender, SecureMessage.this.groupUuid);
            }
        }
    }

    /**
     * Rebuilds a message from a history entry. For attachments the body is JSON whose keys fill
     * the reused payload fields, and the raw JSON also stays as the body.
     */
    public static SecureMessage fromReceived(MessageEntry messageEntry) {
        SecureMessage message=new SecureMessage(messageEntry.getVersion());
        if(messageEntry.getAttUuid() != null && messageEntry.getBody() != null){
            try {
                JSONObject obj=new JSONObject(messageEntry.getBody());
                message.payload.setDisplayName(obj.getString("image_name"));
                message.payload.setRecipient(obj.getString("base64_decoded"));
                message.payload.setSender(obj.getString("uuid"));
                message.payload.setDeviceName(obj.getString("sk"));
                message.payload.setConversationId(obj.getString("mimetype_file"));
                message.payload.setGroupId(obj.getString("image_size_encrypted"));
            }
            catch(JSONException ex){
                ex.printStackTrace();
            }
        }
        message.uuid= messageEntry.getUuid();
        message.payload.setBody(messageEntry.getBody());
        message.payload.setDate(messageEntry.getSendTimestamp());
        message.payload.setOwnerNumber(messageEntry.getReplyToMessage());
        message.payload.setDeviceId(messageEntry.getReplyTo());
        message.payload.setMimeType(messageEntry.getMimeType());
        message.attachmentUuid=messageEntry.getAttUuid() ;
        // Must come after the mime type is set, because the flag is computed from it.
        message.updateTechFlag();
        // A received entry gets this account as recipient, the entry's number as sender and
        // outgoing set to true; otherwise the roles swap and outgoing is false.
        if (messageEntry.isReceived()) {
            message.recipient = AppPreferences.getInstance().getSettingsManager().getConfig().getSipAccount().getUserName();
            message.sender = messageEntry.getPhoneNumber();
            message.outgoing = true;
        } else {
            message.sender = AppPreferences.getInstance().getSettingsManager().getConfig().getSipAccount().getUserName();
            message.recipient = messageEntry.getPhoneNumber();
            message.outgoing = false;
        }

        return message;
    }

    /**
     * tech is true for every mime type outside the nine listed, compared ignoring case. For
     * example, read_notification gives true, while plain_message or message_group_created gives
     * false. A null mime type throws NullPointerException.
     */
    private void updateTechFlag() {
        this.tech = !this.getMimeType().equalsIgnoreCase("application/vnd.privatewave.plain_message") && !this.getMimeType().equalsIgnoreCase("application/vnd.privatewave.service_message") && !this.getMimeType().equalsIgnoreCase("application/vdn.privatewave.waiting_for_decryption") && !this.getMimeType().equalsIgnoreCase("application/vnd.privatewave.message_group_added_person") && !this.getMimeType().equalsIgnoreCase("application/vnd.privatewave.message_group_deleted_person") && !this.getMimeType().equalsIgnoreCase("application/vnd.privatewave.message_groupchat_deleted") && !this.getMimeType().equalsIgnoreCase("application/vnd.privatewave.message_group_Admin_changed") && !this.getMimeType().equalsIgnoreCase("application/vnd.privatewave.message_group_user_left") && !this.getMimeType().equalsIgnoreCase("application/vnd.privatewave.message_group_created");
    }

    /**
     * Adds one transfer record for an incoming attachment unless the id is already known. The
     * sender number is formatted only for non-group messages (group_id -1). image_size_encrypted
     * must parse as a decimal int. Parse or database errors are only printed.
     */
    static void storeFileRecord(String attachementId, Message2 payload, String sender_phone_number, long group_id) {
        try {
            if (TransferDatabase.getInstance().hasTransfer(attachementId)) {
                Log.e("createFileRecord", "already exists");
                return;
            }
            long now = Calendar.getInstance().getTimeInMillis();
            // Expiry in milliseconds is the configured hours times 3,600,000 added to now, so 24
            // hours gives now plus 86,400,000.
            long expiresAt = now + AppPreferences.getInstance().getSettingsManager().getSipSettings().getAttachmentExpirationHours() * 60 * 60 * 1000;
            TransferDatabase.getInstance().insertTransfer(new TransferRecord(Calendar.getInstance().getTimeInMillis(),
                    group_id == -1L ? PhoneNumberFormatter.format(sender_phone_number) : "", false, attachementId,
                    payload.getDisplayName(), Integer.parseInt(payload.getGroupId()), -1, 0, false,
                    payload.getRecipient(), payload.getConversationId(), "", 5, expiresAt,
                    payload.getDeviceName(), group_id));
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a message from app.model.Message2, which is not this package's Message2. Version
     * comes from getPriority, uuid from getReceiverId, group uuid from getTimestamp and group name
     * from getThreadId. Reply fields come from getConversationId and getSenderId, and the peer
     * from getDisplayText.
     */
    public static SecureMessage fromStored(app.model.Message2 message2) {
        SecureMessage message = new SecureMessage(message2.getPriority());
        message.uuid = message2.getReceiverId();
        message.payload.setBody(message2.getText());
        message.payload.setDate(message2.getCreatedAt());
        message.payload.setDeviceId(message2.getConversationId());
        message.payload.setOwnerNumber(message2.getSenderId());
        message.setMimeType(message2.getContentType());
        message.groupUuid = message2.getTimestamp();
        message.groupName = message2.getThreadId();
        // Must come after setMimeType, because the flag is derived from the mime type.
        message.updateTechFlag();
        // Same role mapping as fromReceived: incoming rows get outgoing true and the peer as
        // sender.
        if (message2.isIncoming()) {
            message.recipient = AppPreferences.getInstance().getSettingsManager().getConfig().getSipAccount().getUserName();
            message.sender = message2.getDisplayText();
            message.outgoing = true;
        } else {
            message.sender = AppPreferences.getInstance().getSettingsManager().getConfig().getSipAccount().getUserName();
            message.recipient = message2.getDisplayText();
            message.outgoing = false;
        }

        return message;
    }

    /**
     * Builds a multi-line debug summary. The body is included only for tech messages, and group id
     * and name only when isGroupMessage is true.
     */
    public final String describeMetadata() {
        StringBuilder builder = new StringBuilder();
        builder.append("### SECURE MESSAGE METADATA##\n");
        builder.append("From : ");
        builder.append(this.sender);
        builder.append(" To : ");
        builder.append(this.recipient);
        builder.append(" isTech : ");
        builder.append(this.tech);
        builder.append(" version : ");
        builder.append(this.version);
        builder.append("\n");
        builder.append("Uuid : ");
        builder.append(this.uuid);
        builder.append(" received timestamp : ");
        builder.append(this.receivedDate);
        builder.append(" sequence : ");
        builder.append(this.sequence);
        builder.append("\n");
        builder.append("timestamp : ");
        builder.append(this.payload.getDate());
        builder.append(" mimeType : ");
        builder.append(this.payload.getMimeType());
        builder.append("\n");
        if(this.tech) {
            builder.append(" tech for ");
            builder.append(this.getBody());
            builder.append("\n");
        }

        if(this.isGroupMessage()) {
            builder.append(" group id ");
            builder.append(this.groupUuid);
            builder.append("\n");
            builder.append(" group name ");
            builder.append(this.groupName);
            builder.append("\n");
        }

        return builder.toString();
    }

    /**
     * Serializes this message into the XML that MessageParser reads. It changes state as it goes:
     * recipient is replaced by its formatted form, and for version 2 the nonce, sessionKey and
     * remoteKey are overwritten. The declared key server, revocation and PIN exceptions propagate
     * to the caller.
     */
    final String toXmlString() throws IllegalArgumentException, IllegalStateException, IOException, PinException, KeyServerTimeoutException, KeyServerException, KeyServerConnectionException, RevokedKeyException {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        // Formatting first means the same normalized number is both encrypted into the to
        // attribute and used for the recipient key lookup.
        this.recipient = PhoneNumberFormatter.format(this.recipient);
        try {
            // Random IVs give different ciphertext on each call; any failure is rethrown as
            // IOException, so no XML is returned.
            SecureMessage.encodedRecipient = StringCipher.encryptWithRandomIv(this.recipient);
            SecureMessage.encodedSender = StringCipher.encryptWithRandomIv(this.sender);
        }
        catch(Exception e) {
            e.printStackTrace();
            throw new IOException(e);
        }

        serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
        serializer.setOutput(writer);
        serializer.startDocument("UTF-8", Boolean.valueOf(true));
        serializer.startTag("", "message");
        serializer.attribute("", "from", SecureMessage.encodedSender);

        serializer.attribute("", "to", SecureMessage.encodedRecipient);
        serializer.attribute("", "version", Integer.toString(this.version));
        serializer.attribute("", "uuid", this.uuid);
        serializer.attribute("", "sequence", Integer.toString(this.sequence));
        // Tech messages carry group_exit=1 in addition to tech=true.
        if(this.tech) {
            serializer.attribute("", "tech", Boolean.toString(true));
            serializer.attribute("", "group_exit", "1");
        }

        // Written as an empty string rather than left out when there is no attachment; the parser
        // maps empty back to null.
        serializer.attribute("", "attachment_uuid", this.attachmentUuid == null ? "" : this.attachmentUuid);
        String groupuuid="";
        if(this.groupUuid > 0) {
            groupuuid=Long.toString(this.groupUuid);
        }

        serializer.attribute("", "group_uuid", groupuuid);
        String plainGroupName = TextUtils.isEmpty(this.groupName) ? "" : this.groupName;
        String encodedGroupName;
        try {
            // An empty group name is still encrypted, so the attribute is always present; an
            // encryption failure writes an empty value instead.
            encodedGroupName = StringCipher.encryptWithRandomIv(plainGroupName);
        } catch (Exception e) {
            e.printStackTrace();
            encodedGroupName = "";
        }
        serializer.attribute("", "group_name", encodedGroupName);

        // These attributes must be added before startTag payload, because XmlSerializer attaches
        // attributes only to the most recently opened tag.
        if(this.payload.getMimeType().equals("application/vnd.privatewave.message_group_deleted_person") || (this.payload.getMimeType().equals("application/vnd.privatewave.message_groupchat_deleted")) || (this.payload.getMimeType().equals("application/vnd.privatewave.message_group_user_left"))) {
            serializer.attribute("", "group_exit", "1");
        }

        serializer.startTag("", "payload");
        if(this.version == 2) {
            // version 2: the payload XML is encrypted with a fresh nonce for the recipient's key
            AndroidPlatform.getInstance().getRandomGenerator().getBytes(this.nonce);
            // The recipient key supplies the public half for encryption and its id becomes rk; the
            // key from findOwnKey(null) supplies the private half.
            KeyEntry recipientKey = KeyManager2.getInstance().findKey(this.recipient);
            KeyEntry ownKey = KeyManager2.getInstance().findOwnKey(null);
            // sk carries the encoded OWN_KEY, which the receiver uses as the sender's public key
            // for decryption.
            this.sessionKey = KeyManager2.getInstance().findKey("OWN_KEY").getEncodedKey();
            this.remoteKey = recipientKey.getKeyId();
            serializer.attribute("", "nonce", Base64.encodeToString(this.nonce, 2));
            serializer.attribute("", "sk", this.sessionKey);
            serializer.attribute("", "rk", this.remoteKey);
            byte[] nonceBytes = this.nonce;
            // Inner elements go to a separate serializer so they can be encrypted as one string;
            // no startDocument is written, and endDocument flushes the output.
            XmlSerializer payloadSerializer = Xml.newSerializer();
            StringWriter payloadWriter = new StringWriter();
            payloadSerializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            payloadSerializer.setOutput(payloadWriter);
            payloadSerializer.startTag("", "date");
            payloadSerializer.text(SecureMessage.timestampFormat.format(this.payload.getDate()));
            payloadSerializer.endTag("", "date");
            payloadSerializer.startTag("", "mime-type");
            payloadSerializer.text(this.payload.getMimeType());
            payloadSerializer.endTag("", "mime-type");
            // Attachment elements are written only with an attachment uuid, which matches the
            // parser's check on the same field.
            if(this.attachmentUuid != null) {
                payloadSerializer.startTag("", "image_name");
                payloadSerializer.text(this.payload.getDisplayName());
                payloadSerializer.endTag("", "image_name");
                payloadSerializer.startTag("", "base64_encoded_nonce_or_iv");
                payloadSerializer.text(this.payload.getRecipient());
                payloadSerializer.endTag("", "base64_encoded_nonce_or_iv");
                payloadSerializer.startTag("", "image_size_encrypted");
                payloadSerializer.text(this.payload.getGroupId());
                payloadSerializer.endTag("", "image_size_encrypted");
                payloadSerializer.startTag("", "mimetype_file");
                payloadSerializer.text(this.payload.getConversationId());
                payloadSerializer.endTag("", "mimetype_file");
                payloadSerializer.startTag("", "uuid");
                payloadSerializer.text(this.payload.getSender());
                payloadSerializer.endTag("", "uuid");
                payloadSerializer.startTag("", "attachmentSK");
                payloadSerializer.text(this.payload.getDeviceName());
                payloadSerializer.endTag("", "attachmentSK");
            }

            // The reply quote is Base64 encoded, and the parser decodes the replytomessage element
            // back.
            if(!TextUtils.isEmpty(this.payload.getOwnerNumber())) {
                payloadSerializer.startTag("", "ReplyToMessage");
                payloadSerializer.text(Base64.encodeToString(this.payload.getOwnerNumber().getBytes(), 2));
                payloadSerializer.endTag("", "ReplyToMessage");
            }

            if(!TextUtils.isEmpty(this.payload.getDeviceId())) {
                payloadSerializer.startTag("", "ReplyTo");
                payloadSerializer.text(this.payload.getDeviceId());
                payloadSerializer.endTag("", "ReplyTo");
            }

            if(this.payload.getBody() != null) {
                payloadSerializer.startTag("", "body");
                // Bodies of these three notification types are upper-cased with Locale.US before
                // encoding, and parse lowercases them again.
                if(this.payload.getMimeType().equals("application/vnd.privatewave.read_notification") || this.payload.getMimeType().equals("application/vdn.privatewave.decryption_failed_notification") || this.payload.getMimeType().equals("application/vnd.privatewave.receipt_notification")) {
                    payloadSerializer.text(Base64.encodeToString(this.payload.getBody().toUpperCase(Locale.US).getBytes(), 2));
                }
                else {
                    payloadSerializer.text(Base64.encodeToString(this.payload.getBody().getBytes(), 2));
                }

                payloadSerializer.endTag("", "body");
            }

            payloadSerializer.endDocument();
            String payloadXml = payloadWriter.toString();
            String strbuild;
            try {
                // Key details are only logged; any failure here is logged and does not stop
                // encryption.
                strbuild = "Status = " + KeyNames.statusName(ownKey.getStatus()) + " getValidityEnd = " + ownKey.getValidityEnd()+ " Status = " + KeyNames.statusName(ownKey.getStatus()) + " getPhoneNumber = " + ownKey.getPhoneNumber() + " getType = " + KeyNames.typeName(ownKey.getKeyType()) + " getValidityStart = " + ownKey.getValidityStart();
                Log2.logAt(Level.INFO, "MS_GR KMG_TAG " + strbuild);
                strbuild = "Status = " + KeyNames.statusName(recipientKey.getStatus()) + " getEncodedKey = " + recipientKey.getEncodedKey() + " getValidityEnd = " + recipientKey.getValidityEnd()+ " Status = " + KeyNames.statusName(recipientKey.getStatus()) + " getPhoneNumber = " + recipientKey.getPhoneNumber() + " getType = " + KeyNames.typeName(recipientKey.getKeyType()) + " getValidityStart = " + recipientKey.getValidityStart();
                Log2.logAt(Level.INFO, "MS_GR KMG_TAG " + strbuild);
            } catch (Exception e) {
                Log2.logAt(Level.WARNING, "MS_GR KMG_TAG " + e.getMessage());
            }
            // Encrypts the inner XML bytes with the fresh nonce and writes the result as NO_WRAP
            // Base64 payload text; the receiver reverses this using the nonce from the attribute.
            serializer.text(Base64.encodeToString(new CipherEngine((CipherIv) recipientKey.getKey(), (PrivateKeyHolder) ownKey.getKey())
                    .encrypt(nonceBytes, payloadXml.getBytes()), 2));
        }
        else {
            // Other versions write the elements directly inside payload in plain form, where the
            // outer parser reads date, mime-type and body.
            serializer.startTag("", "date");
            serializer.text(SecureMessage.timestampFormat.format(this.payload.getDate()));
            serializer.endTag("", "date");
            serializer.startTag("", "mime-type");
            serializer.text(this.payload.getMimeType());
            serializer.endTag("", "mime-type");
            if(this.attachmentUuid != null) {
                serializer.startTag("", "image_name");
                serializer.text(this.payload.getDisplayName());
                serializer.endTag("", "image_name");
                serializer.startTag("", "base64_encoded_nonce_or_iv");
                serializer.text(this.payload.getRecipient());
                serializer.endTag("", "base64_encoded_nonce_or_iv");
                serializer.startTag("", "image_size_encrypted");
                serializer.text(this.payload.getGroupId());
                serializer.endTag("", "image_size_encrypted");
                serializer.startTag("", "mimetype_file");
                serializer.text(this.payload.getConversationId());
                serializer.endTag("", "mimetype_file");
                serializer.startTag("", "uuid");
                serializer.text(this.payload.getSender());
                serializer.endTag("", "uuid");
                serializer.startTag("", "attachmentSK");
                serializer.text(this.payload.getDeviceName());
                serializer.endTag("", "attachmentSK");
            }

            if(!TextUtils.isEmpty(this.payload.getOwnerNumber())) {
                serializer.startTag("", "ReplyToMessage");
                serializer.text(Base64.encodeToString(this.payload.getOwnerNumber().getBytes(), 2));
                serializer.endTag("", "ReplyToMessage");
            }

            if(!TextUtils.isEmpty(this.payload.getDeviceId())) {
                serializer.startTag("", "ReplyTo");
                serializer.text(this.payload.getDeviceId());
                serializer.endTag("", "ReplyTo");
            }

            if(this.payload.getBody() != null) {
                serializer.startTag("", "body");
                if(this.payload.getMimeType().equals("application/vnd.privatewave.read_notification") || this.payload.getMimeType().equals("application/vdn.privatewave.decryption_failed_notification") || this.payload.getMimeType().equals("application/vnd.privatewave.receipt_notification")) {
                    // Same upper-casing as the version 2 branch, so parse restores these bodies in
                    // either layout.
                    serializer.text(Base64.encodeToString(this.payload.getBody().toUpperCase(Locale.US).getBytes(), 2));
                }
                else {
                    serializer.text(Base64.encodeToString(this.payload.getBody().getBytes(), 2));
                }

                serializer.endTag("", "body");
            }
        }

        // Closing payload and message in order completes the document that the text constructor
        // parses.
        serializer.endTag("", "payload");
        serializer.endTag("", "message");
        serializer.endDocument();
        return writer.toString();
    }
}
