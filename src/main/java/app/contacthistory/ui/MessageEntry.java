/*
 * Holds one chat message as a history entry of type 2, built either from a stored row by
 * HistoryEntry.fromCursor or from a SecureMessage. Identity fields (uuid, version, mime type, send
 * time) are fixed at construction. Body, status, attachment progress, adjusted timestamp,
 * hyperlink flag and unread flag can change afterwards. The queued, received and read timestamps
 * may be null.
 */
package app.contacthistory.ui;

import java.util.Date;

import app.messaging2.SecureMessage;

/**
 * History Entry
 */
public final class MessageEntry extends HistoryEntry {

    public static final int DEFAULT_VALUE = 0;
    private final String uuid;
    private final int version;
    private String body;
    private final String mimeType;

    private int status;
    private String attUuid;
    private int attProgress;

    private String contactName;
    private String phoneNumber;
    /**
     * -1 stands for no error code; both constructors paths use that value when none is known.
     */
    private int errorCode;
    /**
     * -1 until setAdjustedTimestamp is called; fromCursor sets it to the entry date plus the
     * attachment expiration in milliseconds.
     */
    private long adjustedTimestamp;

    private boolean unread;
    private boolean hyperlink;
    private final Date sendTimestamp;
    /**
     * Null when the stored column is NULL; the SecureMessage constructor never sets these, so they
     * remain null there.
     */
    private Date queuedTimestamp;
    private Date receivedTimestamp;
    private Date readTimestamp;
    private String replyToMessage;
    private String replyTo;

    public MessageEntry(Date date, String contactName, String phoneNumber, Date sendTimestamp, String uuid, int version,
                        int status, String mimeType, String body,
                        Date queuedTimestamp, Date receivedTimestamp, Date readTimestamp, int errorCode, boolean unread,
                        String attUuid, int attProgress, String replyToMessage, String replyTo) {
        // Type 2 matches the code entryTypeOf gives "MESSAGE", so getType agrees with entries read
        // back from the cursor.
        super(date, 2);
        this.unread = unread;
        this.uuid = uuid;
        this.sendTimestamp = sendTimestamp;
        this.version = version;
        this.status = status;
        this.body = body;
        this.mimeType = mimeType;
        this.queuedTimestamp = queuedTimestamp;
        this.receivedTimestamp = receivedTimestamp;
        this.readTimestamp = readTimestamp;
        this.errorCode = errorCode;
        this.attUuid = attUuid;
        this.attProgress = attProgress;
        this.contactName = contactName;
        this.phoneNumber = phoneNumber;
        this.adjustedTimestamp = -1L;
        this.replyToMessage = replyToMessage;
        this.replyTo = replyTo;
    }

    public MessageEntry(SecureMessage secureMessage, String contactName,
                        String phoneNumber, final int messageStatus, boolean unread,
                        final String mediaUuid) {
        // The entry date is the moment of construction, not the message's own date.
        super(new Date(), 2);
        this.errorCode = -1;
        this.unread = unread;
        uuid = secureMessage.getUuid();
        // Only status 1 takes the message's sent date; for example, status 5 stamps the current
        // time instead.
        this.sendTimestamp = messageStatus == 1 ? secureMessage.getSentDate() : new Date();
        this.version = secureMessage.getVersion();
        this.status = messageStatus;
        this.body = secureMessage.getBody();
        this.mimeType = secureMessage.getMimeType();
        this.attUuid = mediaUuid;
        // A new entry starts with no attachment progress, whatever mediaUuid is.
        this.attProgress = 0;
        this.contactName = contactName;
        this.phoneNumber = phoneNumber;
        this.adjustedTimestamp = -1L;
        this.replyToMessage = secureMessage.getReplyToMessage();
        this.replyTo = secureMessage.getReplyTo();
    }

    public final String getAttUuid() {
        return attUuid;
    }

    public final Date getSendTimestamp() {
        return sendTimestamp;
    }

    public final void setAdjustedTimestamp(long adjustedTimestamp) {
        this.adjustedTimestamp = adjustedTimestamp;
    }

    public final long getAdjustedTimestamp() {
        return adjustedTimestamp;
    }

    public final boolean isFinalStatus() {
        // Statuses 8 and 9 are final; 9 also counts as received in HistoryEntry.isReceived, while
        // 8 does not.
        return status == 8 || status == 9;
    }

    public final void setHyperlink(boolean b) {
        hyperlink = b;
    }

    public final boolean isHyperlink() {
        return hyperlink;
    }

    public final boolean isUnread() {
        return unread;
    }

    public final String getPhoneNumber() {
        return phoneNumber;
    }

    public final void setBody(String body) {
        this.body = body;
    }

    public final int getErrorCode() {
        return errorCode;
    }

    public final String getBody() {
        return body;
    }

    public final String getMimeType() {
        return mimeType;
    }

    public final int getStatus() {
        return status;
    }

    public final void setStatus(int status) {
        this.status = status;
    }

    public final String getUuid() {
        return uuid;
    }

    public final int getVersion() {
        return version;
    }

    public final String getContactName() {
        return contactName;
    }

    public final void setAttProgress(int attProgress) {
        this.attProgress = attProgress;
    }

    public final int getAttProgress() {
        return attProgress;
    }

    public final Date getQueuedTimestamp() {
        return queuedTimestamp;
    }

    public final Date getReadTimestamp() {
        return readTimestamp;
    }

    public final Date getReceivedTimestamp() {
        return receivedTimestamp;
    }

    public final void markRead() {
        // One-way: no method sets unread back to true, so a restored unread state needs a new
        // entry.
        unread = false;
    }

    public final String getReplyTo() {
        return replyTo;
    }

    public final String getReplyToMessage() {
        return replyToMessage;
    }
}
