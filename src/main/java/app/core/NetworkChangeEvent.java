package app.core;

/** Posted on the event bus when data availability flips; screens refresh their layout on it. */
public final class NetworkChangeEvent {
}
