package app.events;

/** Unread missed calls ("CALL") or messages ("MESSAGE") of one number, kept for the unread notifications. */
public final class UnreadContactEvent {

    private int count;
    private String phoneNumber;
    private String type;

    public UnreadContactEvent() {
    }

    public UnreadContactEvent(int count, String phoneNumber, String type) {
        this.count = count;
        this.phoneNumber = phoneNumber;
        this.type = type;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
