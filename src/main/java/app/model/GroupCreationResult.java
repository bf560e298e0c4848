package app.model;

// The outcome of creating a group or adding contacts to it: status 1 done, 2 duplicate contacts, 3 failed.
public final class GroupCreationResult
{

    private final int status;
    private final Conversation conversation;
    private final String duplicates;

    public GroupCreationResult(int status, Conversation conversation, String duplicates)
    {
        this.status = status;
        this.conversation = conversation;
        this.duplicates = duplicates;
    }

    public final int getStatus()
    {
        return status;
    }

    public final Conversation getConversation()
    {
        return conversation;
    }

    // Numbers already in the group, each followed by a comma.
    public final String getDuplicates()
    {
        return duplicates;
    }
}
