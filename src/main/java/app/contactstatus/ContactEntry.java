package app.contactstatus;

import status.PresenceState;

public final class ContactEntry {
    private final String number;
    private final PresenceState state;

    public ContactEntry(String number, PresenceState state) {
        this.number = number;
        this.state = state;
    }

    public final String getNumber() {
        return number;
    }

    public final PresenceState getState() {
        return state;
    }
}
