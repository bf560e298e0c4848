package app.core;

/** What the map screen is opened for (intent extra "actionType"). */
public enum ActionType2 {
    DIPLAY_LOCATION,
    SEND_LOCATION
}
