package app.license;

import java.util.TimerTask;

/**
 * Timer task to remove a cached response when the cache expires.
 */
final class LicenseCacheExpiryTask extends TimerTask {

    /**
     * The cache to remove the response from.
     */
    final LicenseCache cache;

    /**
     * The right to remove.
     */
    final String rightName;

    /**
     * Constructor.
     * @param aCache The cache to remove the response from.
     * @param aRightName The name of the right to be removed.
     */
    LicenseCacheExpiryTask(final LicenseCache aCache, final String aRightName) {
        cache = aCache;
        rightName = aRightName;
    }

    /**
     * This is the main body of the task.
     */
    @Override
    public final void run() {
        // Runs on the Timer thread; the static helper removes the entry under the map lock shared
        // with the cache's other accessors.
        LicenseCache.removeCachedResponse(cache, rightName);
    }
}
