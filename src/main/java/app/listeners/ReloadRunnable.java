/*
 * Runnable that asks the PinManager singleton to refresh its PIN cache each time it runs.
 */
package app.listeners;

import pin.PinManager;

public final class ReloadRunnable implements Runnable {
    @Override
    public final void run() {
        PinManager.getInstance().refreshPinCache();
    }

}
