/*
 * Records a message with its attachment UUID (stored as token) and an expiry time, built either
 * from a SecureMessage or from stored values. The SecureMessage constructor derives kind the same
 * way Message2 derives status, 1 for outgoing and 4 for incoming. It sets expiresAt from the sent
 * date plus a configured number of hours; the stored-values constructor takes both numbers as
 * given.
 */
package app.model;

import app.context.AppPreferences;

import app.crash.SipSettingsHelper;

import app.messaging2.SecureMessage;

import java.util.Date;

public final class PendingMessage
{

    private long localId;
    private long remoteId;
    private int attempts;
    private int kind;
    private String threadId;
    private String address;
    private String contentType;
    private String displayText;
    private String token;
    private Date createdAt;
    private Date updatedAt;
    private Date deliveredAt;
    private Date sentAt;
    private int priority;
    private long expiresAt;

    /**
     * localId, createdAt, updatedAt and deliveredAt are left unset here, so their getters return 0
     * or null for such a record.
     */
    public PendingMessage(SecureMessage message)
    {
        this.address = message.getUuid();
        this.remoteId = message.getGroupUuid();
        this.threadId = message.getGroupName();
        this.displayText = message.isOutgoing() ? message.getSender() : message.getRecipient();
        this.kind = message.isOutgoing() ? 1 : 4;
        this.sentAt = this.kind == 1 ? message.getSentDate() : new Date();
        this.priority = message.getVersion();
        this.contentType = message.getMimeType();
        this.sentAt = message.getSentDate();
        this.token = message.getAttachmentUuid();
        // Example: a message sent at T milliseconds with a 24-hour setting gives expiresAt = T +
        // 24*60*60*1000 = T + 86,400,000. getSentDate must not return null here.
        long createdTime = message.getSentDate().getTime();
        AppPreferences.getInstance().getSettingsManager().getSipSettings().getClass();
        this.expiresAt = createdTime + SipSettingsHelper.getAttachmentExpirationHours() * 60 * 60 * 1000;
        // Starts at -1 here, while the stored-values constructor receives attempts as a parameter.
        this.attempts = -1;
    }

    /**
     * remoteId, threadId, sentAt and priority are not parameters, so they stay 0 or null.
     */
    public PendingMessage(long localId, String address, String displayText, int kind, Date createdAt, Date deliveredAt, Date updatedAt, String contentType, String token, long expiresAt, int attempts)
    {
        this.localId = localId;
        this.address = address;
        this.displayText = displayText;
        this.kind = kind;
        this.createdAt = createdAt;
        this.deliveredAt = deliveredAt;
        this.updatedAt = updatedAt;
        this.contentType = contentType;
        this.token = token;
        this.attempts = attempts;
        this.expiresAt = expiresAt;
    }

    public final long getExpiresAt()
    {
        return expiresAt;
    }

    public final int getAttempts()
    {
        return attempts;
    }

    public final String getToken()
    {
        return token;
    }

    public final long getRemoteId()
    {
        return remoteId;
    }

    public final String getThreadId()
    {
        return threadId;
    }

    public final long getLocalId()
    {
        return localId;
    }

    public final int getKind()
    {
        return kind;
    }

    public final String getAddress()
    {
        return address;
    }

    public final int getPriority()
    {
        return priority;
    }

    public final String getContentType()
    {
        return contentType;
    }

    public final String getDisplayText()
    {
        return displayText;
    }

    public final Date getCreatedAt()
    {
        return createdAt;
    }

    public final Date getUpdatedAt()
    {
        return updatedAt;
    }

    public final Date getDeliveredAt()
    {
        return deliveredAt;
    }

    public final Date getSentAt()
    {
        return sentAt;
    }

}
