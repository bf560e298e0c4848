package events;

/** The shown data changed. */
public final class ChangeEvent {
}
