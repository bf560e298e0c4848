package app.contacts;

/**
 * Border drawn around a contact's picture, by the contact's presence.
 */
public enum ContactBorderStyle {
    HIGHLIGHTED,
    HIGHLIGHTED_SECOND,
    HIGHLIGHTED_THIRD,
    MUTED
}
