package app.call;

/**
 * The user of a call wrapper: the call controller (app.call2.CallHandler), which the wrapper's SIP events go to.
 */
public interface CallObserver {
}
