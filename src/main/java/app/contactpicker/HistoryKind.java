/*
 * Three kinds of history listing: call, message and group.
 */
package app.contactpicker;

public enum HistoryKind {
    CALL_HISTORY,
    MESSAGE_HISTORY,
    GROUP
}
