/*
 * Callback reporting completion, or an error code with message.
 */
package net.melsatia;

public interface ResultListener {

    public void onError(int code, String msg);

    public void onComplete();

}
