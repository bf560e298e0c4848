package events;

/** A tab was shown or hidden. */
public final class ToggleEvent {
}
