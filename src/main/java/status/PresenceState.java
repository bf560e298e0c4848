package status;

public enum PresenceState {
    ONLINE,
    PUSH,
    PUSH_ONLY,
    UNKNOWN
}
