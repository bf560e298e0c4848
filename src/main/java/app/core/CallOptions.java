package app.core;

/** How a call is placed (CallInfo's call mode). */
public enum CallOptions {
    CALL,
    MULTILEVEL_CALL,
    CALL_CONFERENCE
}
