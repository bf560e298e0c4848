package app.model;

// A status change of a group message row, for the open group chat.
public final class ChatMessage
{

    private final long messageId;
    private final int status;
    private final int messageType;

    public ChatMessage(long messageId, int status)
    {
        this.messageId = messageId;
        this.status = status;
        this.messageType = 3;
    }

    public final long getMessageId()
    {
        return messageId;
    }

    public final int getStatus()
    {
        return status;
    }

    public final int getMessageType()
    {
        return messageType;
    }
}
