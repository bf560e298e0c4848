package app.contacthistory.ui;

import java.util.Date;

/**
 * Call log entry: call type 1 = placed, 2 = received, 3 = missed.
 */
public final class CallEntry extends HistoryEntry {

    private final String phoneNumber;
    private final String contactName;
    private final int callType;
    private final long duration;
    private final int returnCode;
    private boolean unseen;

    public CallEntry(Date date, String phoneNumber, String contactName, int callType, long duration, int returnCode) {
        super(date, 1);
        this.phoneNumber = phoneNumber;
        this.contactName = contactName;
        this.callType = callType;
        this.duration = duration;
        this.returnCode = returnCode;
        this.unseen = callType == 3;
    }

    public final String getPhoneNumber() {
        return phoneNumber;
    }

    public final String getContactName() {
        return contactName;
    }

    public final int getCallType() {
        return callType;
    }

    public final long getDuration() {
        return duration;
    }

    public final int getReturnCode() {
        return returnCode;
    }

    public final boolean isUnseen() {
        return unseen;
    }

    public final void markSeen() {
        unseen = false;
    }
}
