package app.call2;

/**
 * What the audio of a call belongs to: the call controller ({@link CallHandler}), which the audio manager
 * reports to.
 */
public interface SessionContext {
}
