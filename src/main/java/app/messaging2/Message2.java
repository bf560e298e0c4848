/*
 * Holds one message's addressing, device, timing, content and MIME type values, filled through
 * setters or the two package factories. createWaitingForDecryption builds a placeholder that keeps
 * the still-encrypted payload and shows a localized waiting text. createPlainMessage builds a
 * plain message with a given date and no body. toString reports only whether a body is present,
 * plus the MIME type.
 */
package app.messaging2;

import com.garvirio.android.PrivateDroidApplication;
import com.garvirio.beta.R;

import java.util.Date;

public final class Message2 {
    /**
     * These three texts are read from the application context when the class is first loaded, so
     * that context must already be available by then.
     */
    public static final String REMOTE_DELETE_INCOMING_TEXT = PrivateDroidApplication.getContext().getString(R.string.MESSAGE_REMOTE_DELETE_INCOMING);
    public static final String REMOTE_DELETE_OUTGOING_TEXT = PrivateDroidApplication.getContext().getString(R.string.MESSAGE_REMOTE_DELETE_OUTGOING);
    public static final String WAITING_FOR_OS7_TEXT = PrivateDroidApplication.getContext().getString(R.string.BB_TEXT_SELF_REGISTRATION_WAIT_FOR_OS7);
    private String body;
    private String conversationId;
    private Date date;
    private String deviceId;
    private String deviceName;
    private String displayName;
    private String encryptedPayload;
    private String groupId;
    private String mimeType;
    private String ownerNumber;
    private String recipient;
    private String sender;

    static Message2 createWaitingForDecryption(String encryptedPayload) {
        Message2 message = new Message2();
        message.date = new Date();
        // The date is the creation time here, and the body is the localized waiting text while the
        // payload stays encrypted.
        message.mimeType = "application/vdn.privatewave.waiting_for_decryption";
        message.encryptedPayload = encryptedPayload;
        message.body = WAITING_FOR_OS7_TEXT;
        return message;
    }

    static Message2 createPlainMessage(Date sendDate) {
        Message2 message = new Message2();
        message.date = sendDate;
        message.mimeType = "application/vnd.privatewave.plain_message";
        // The body starts null, so toString reports [EMPTY BODY] until setBody is called.
        message.body = null;
        return message;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        // Null and empty bodies both count as empty, and the body text itself never goes into the
        // result; a plain message with a body set gives "[MESSAGE BODY]
        // application/vnd.privatewave.plain_message".
        if (this.body == null || "".equals(this.body)) {
            sb.append("[EMPTY BODY] ");
        } else {
            sb.append("[MESSAGE BODY] ");
        }

        sb.append(this.mimeType);
        return sb.toString();
    }

    public final String getSender() {
        return this.sender;
    }

    public final String getDisplayName() {
        return this.displayName;
    }

    public final String getDeviceName() {
        return this.deviceName;
    }

    public final String getRecipient() {
        return this.recipient;
    }

    public final String getConversationId() {
        return this.conversationId;
    }

    public final String getGroupId() {
        return this.groupId;
    }

    public final String getBody() {
        return this.body;
    }

    public final String getMimeType() {
        return this.mimeType;
    }

    public final String getEncryptedPayload() {
        return this.encryptedPayload;
    }

    public final String getDeviceId() {
        return this.deviceId;
    }

    /**
     * The owner number accessors are package-private, unlike the other getters and setters.
     */
    final String getOwnerNumber() {
        return this.ownerNumber;
    }

    public final Date getDate() {
        return this.date;
    }

    public final void setSender(String fromNumber) {
        this.sender = fromNumber;
    }

    public final void setDisplayName(String fromCallerId) {
        this.displayName = fromCallerId;
    }

    public final void setDeviceName(String senderDeviceName) {
        this.deviceName = senderDeviceName;
    }

    public final void setRecipient(String toNumber) {
        this.recipient = toNumber;
    }

    public final void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    public final void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public final void setBody(String body) {
        this.body = body;
    }

    public final void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public final void setDeviceId(String deviceUid) {
        this.deviceId = deviceUid;
    }

    final void setOwnerNumber(String ownerNumber) {
        this.ownerNumber = ownerNumber;
    }

    public final void setDate(Date date) {
        this.date = date;
    }
}
