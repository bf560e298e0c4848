/*
 * Callback that PinDialogs.showConfirmDialog hands to its OK-button listener.
 */
package app.core;

public interface ConfirmCallback {

    public abstract void onConfirm();

}
