/*
 * Represents one chat message as a HistoryEntry, built either from a SecureMessage or from stored
 * values. Status drives several checks: the SecureMessage constructor starts outgoing messages at
 * 1 and incoming ones at 4, and statuses 8 and 9 count as final. The timestamp field holds the
 * group UUID value, so a positive value marks a group message, and the content type decides
 * whether the entry is a group event. retryCount, sentAt, hidden and readAt are never set by
 * either constructor and change only through their setters.
 */
package app.model;

import app.contacthistory.ui.HistoryEntry;

import app.messaging2.SecureMessage;

import java.util.Date;

public final class Message2 extends HistoryEntry
{

    private int retryCount;
    private String displayText;
    private boolean hidden;
    private int status;
    private boolean pending;
    private final int priority;
    private long sentAt;
    /**
     * Holds the value of getGroupUuid, not a time.
     */
    private final long timestamp;
    private String text;
    private final String contentType;
    private String contentId;
    private final String threadId;
    private String senderId;
    private String conversationId;
    private final Date createdAt;
    private String receiverId;
    private Date readAt;

    public final boolean isFinal()
    {
        // Example: a message moved to status 8 or 9 is final; the starting statuses 1 and 4 are
        // not.
        return status == 8 || status == 9;
    }

    public final boolean isGroupEvent()
    {
        // Compares case-insensitively against eight group notification MIME types, so any other
        // type returns false; a null contentType throws NullPointerException.
        return contentType.equalsIgnoreCase("application/vnd.privatewave.message_group_added_person") ||
                contentType.equalsIgnoreCase("application/vnd.privatewave.message_group_deleted_person") ||
                contentType.equalsIgnoreCase("application/vnd.privatewave.message_group_created") ||
                contentType.equalsIgnoreCase("application/vnd.privatewave.message_groupchat_deleted") ||
                contentType.equalsIgnoreCase("application/vnd.privatewave.message_group_user_deleted_from_server") ||
                contentType.equalsIgnoreCase("application/vnd.privatewave.message_group_server_deleted") ||
                contentType.equalsIgnoreCase("application/vnd.privatewave.message_group_Admin_changed") ||
                contentType.equalsIgnoreCase("application/vnd.privatewave.message_group_user_left");
    }


    public Message2(SecureMessage message)
    {
        // The history date is the moment of construction, not the message's sent date.
        super(new Date(), 3);
        this.timestamp = message.getGroupUuid();
        this.threadId = message.getGroupName();
        this.receiverId = message.getUuid();
        // Outgoing messages show the sender and incoming ones show the recipient.
        this.displayText = message.isOutgoing() ? message.getSender() : message.getRecipient();
        var initialStatus = message.isOutgoing() ? 1 : 4;
        this.status = initialStatus;
        // Only outgoing messages keep their sent date; incoming ones are stamped with the current
        // time.
        this.createdAt = initialStatus == 1 ? message.getSentDate() : new Date();
        // Starts true only for outgoing messages; clearPending is the way back to false.
        this.pending = message.isOutgoing();
        this.priority = message.getVersion();
        this.text = message.getBody();
        this.contentType = message.getMimeType();
        this.contentId = message.getAttachmentUuid();
        // senderId takes the reply-to message value, and conversationId takes the reply-to value.
        this.senderId = message.getReplyToMessage();
        this.conversationId = message.getReplyTo();
    }

    /**
     * Takes conversationId before senderId in its parameter list, so callers must pass them in
     * that order.
     */
    public Message2(Date date, long timestamp, String threadId, String receiverId, String displayText, int status, Date createdAt, boolean pending, int priority, String text, String contentType, String contentId, String conversationId, String senderId)
    {
        super(date, 3);
        this.timestamp = timestamp;
        this.threadId = threadId;
        this.receiverId = receiverId;
        this.displayText = displayText;
        this.status = status;
        this.createdAt = createdAt;
        this.pending = pending;
        this.priority = priority;
        this.text = text;
        this.contentType = contentType;
        this.contentId = contentId;
        this.senderId = senderId;
        this.conversationId = conversationId;
    }

    public final boolean isHidden()
    {
        return hidden;
    }

    public final boolean isPending()
    {
        return pending;
    }

    // Status 1 marks a message received from another member.
    public final boolean isIncoming()
    {
        return status == 1;
    }

    public final boolean isGroupMessage()
    {
        // Example: a group UUID of 7 returns true; 0 or a negative value returns false.
        return timestamp > 0;
    }

    public final void setSentAt(long sentAt)
    {
        this.sentAt = sentAt;
    }

    public final void setRetryCount(int retryCount)
    {
        this.retryCount = retryCount;
    }

    public final void setHidden(boolean hidden)
    {
        this.hidden = hidden;
    }

    public final void setText(String text)
    {
        this.text = text;
    }

    public final void setStatus(int status)
    {
        this.status = status;
    }

    public final void setReadAt(Date readAt)
    {
        this.readAt = readAt;
    }

    public final void setConversationId(String conversationId)
    {
        this.conversationId = conversationId;
    }

    public final void setSenderId(String senderId)
    {
        this.senderId = senderId;
    }

    public final void clearPending()
    {
        this.pending = false;
    }

    public final long getSentAt()
    {
        return sentAt;
    }

    public final int getRetryCount()
    {
        return retryCount;
    }

    public final String getContentId()
    {
        return contentId;
    }

    public final String getThreadId()
    {
        return threadId;
    }

    public final long getTimestamp()
    {
        return timestamp;
    }

    public final String getText()
    {
        return text;
    }

    public final String getContentType()
    {
        return contentType;
    }

    public final int getStatus()
    {
        return status;
    }

    public final String getReceiverId()
    {
        return receiverId;
    }

    public final int getPriority()
    {
        return priority;
    }

    public final String getDisplayText()
    {
        return displayText;
    }

    public final Date getReadAt()
    {
        return readAt;
    }

    public final String getConversationId()
    {
        return conversationId;
    }

    public final String getSenderId()
    {
        return senderId;
    }

    public final Date getCreatedAt()
    {
        return createdAt;
    }

}
