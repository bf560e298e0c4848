package app.events;

/** Unread messages of one group chat, kept for the unread notifications. */
public final class UnreadGroupEvent {

    private int count;
    private long groupId;
    private String groupName;

    public UnreadGroupEvent() {
    }

    public UnreadGroupEvent(int count, long groupId, String groupName) {
        this.count = count;
        this.groupId = groupId;
        this.groupName = groupName;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public long getGroupId() {
        return groupId;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }
}
