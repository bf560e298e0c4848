/*
 * Runnable that refreshes the PIN manager singleton's cached PIN state when run.
 */
package app.contacthistory;

import pin.PinManager;

public final class SingletonRefreshRunnable implements Runnable {

    @Override
    public final void run() {
        PinManager.getInstance().refreshPinCache();
    }

}
