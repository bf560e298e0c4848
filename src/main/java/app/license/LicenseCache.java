package app.license;

import app.config.DateStore;
import app.context.AppPreferences;
import app.log.Log2;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Process-wide store for per-right authorization responses and the last license status. Each
 * cached response is removed by a timer task once its validity seconds have passed.
 */
public final class LicenseCache {

    /** The cache of responses. */
    private Hashtable<String, CachedResponse> cachedResponses;
    /** The timer used for cache expiry. */
    private Timer timer;

    /** The tasks for cache expiry, indexed by right name. */
    private Hashtable<String, TimerTask> expiryTasks;

    /** Cache of the current license status. */
    private LicenseStatus status;
    /** Validity range of the current license status. */
    private TimestampRange validityRange;

    /** The singleton instance of the LicenseCache. */
    private static LicenseCache instance;

    /**
     * Get the instance.
     * @return The instance.
     */
    public static LicenseCache getInstance() {
        if (instance == null)
            instance = new LicenseCache();
        return instance;
    }

    private LicenseCache() {
        Log2.logAt(Log2.infoLevel, "Init License cache");
        reset();
    }
    
    private void scheduleExpiry(long secondes, String rightName) {
        Log2.logAt(Log2.infoLevel, "[LicenseCache] Start timer for right " + rightName + " for " + secondes + " seconds");
        LicenseCacheExpiryTask task = new LicenseCacheExpiryTask(this, rightName);
        // 1000L forces long arithmetic, e.g. 300 seconds gives a 300000 ms delay. A negative
        // validity makes Timer.schedule throw IllegalArgumentException.
        timer.schedule(task, secondes * 1000L);
        expiryTasks.put(rightName, task);
    }


    /**
     * Clear all cached responses from the cache and cancel their expiry timers.
     */
    final void clearCache() {
        Log2.logAt(Log2.infoLevel, "[LicenseCache] force cache delete");
        cachedResponses.clear();
        // Pending tasks are cancelled so none of them fires later and removes a response cached
        // after this clear.
        final Enumeration<String> expKeys = expiryTasks.keys();
        while (expKeys.hasMoreElements()) {
            final String right = (String) expKeys.nextElement();
            final TimerTask task = expiryTasks.get(right);
            task.cancel();
        }
        expiryTasks.clear();
    }

    /**
     * Remove a cached response.
     * @param cache The cache to remove the response from.
     * @param rightName The name of the right to be removed.
     */
    static void removeCachedResponse(final LicenseCache cache, final String rightName) {
        // Locks the same map object as cacheResponse and getCachedResponse, so a removal from the
        // timer thread does not interleave with them.
        synchronized (cache.cachedResponses) {
            Log2.logAt(Log2.infoLevel, "[LicenseCache] LicenseCache - remove for right " + rightName);
            cache.cachedResponses.remove(rightName);
        }
    }

    /**
     * Cache a response.
     * @param rightName The name of the right to be cached.
     * @param response The response to cache.
     */
    final void cacheResponse(final String rightName, final CachedResponse response) {
        synchronized (cachedResponses) {
            cachedResponses.put(rightName, response);
            Log2.logAt(Log2.infoLevel, "[LicenseCache] LicenseCache - put " + response + " for right " + rightName);
            long interval = response.getValiditySeconds();
            scheduleExpiry(interval, rightName);
        }
    }

    /**
     * Cache the current status.
     * @param type the type as defined in LicenseStatus
     * @param activationId the ID of the license
     * @param validityRange the validity range
     */
    final void setLicenseStatus(int type, String activationId, TimestampRange validityRange, 
    		int authorizedDeviceCount, TimestampRange newValidityRange) {
        // The status and the stored expiry date come from validityRange, which must be non-null.
        // The field set below holds newValidityRange instead, and the log line needs it non-null
        // too.
        this.status = new LicenseStatus(type, activationId, validityRange);
        
        final DateStore gracePeriodStore = AppPreferences.getInstance().getSettingsManager().getDateStore();
        final String expiryDate = validityRange.end.toString();
        gracePeriodStore.setActivationId(this.status.getId());
        gracePeriodStore.setLicenseValid(this.status.isValid());
        gracePeriodStore.setLicenseExpiryDate(expiryDate);
        this.validityRange = newValidityRange;
        
        Log2.logAt(Log2.infoLevel, "[LicenseCache] LicenseCache - set licenseStatus " + status + " with validityRange " + this.validityRange.toString());

    }
    
    final void setNoTrialAllowed() {
        // Placeholder id with type 0, then invalidated; getLicenseState still treats type 0 as an
        // unknown license.
        this.status = new LicenseStatus(0, "--------", null);
        this.status.invalidate();
        Log2.logAt(Log2.infoLevel, "[LicenseCache] LicenseCache - set setNoTrialAllowed");
    }
    
    /**
     * Return the cached license status.
     */
    public final LicenseStatus getLicenseStatus() {
        // Never returns null: the first call without a status stores a type-0 placeholder.
        if(status == null) {
            status = new LicenseStatus(0, "--------", null); 
            Log2.logAt(Log2.infoLevel, "No cached status - create an empty license");
        }
        Log2.logAt(Log2.infoLevel, "[LicenseCache] Get licenseStatus " + status);
        return status;        
    }
    
    /**
     * Get the cached response for the CALL right.
     * @return the cached response or null
     */
    protected final CachedResponse getCachedResponse() {
        synchronized (cachedResponses) {
        	// Only the CALL right is read; LicenseManager.checkRight asks the server for the same
        	// right name.
        	String rightName = "CALL";
            CachedResponse ret = (CachedResponse) cachedResponses.get(rightName);
            Log2.logAt(Log2.infoLevel, "[LicenseCache] LicenseCache - get" + ret + " for right " + rightName);
            return ret;
        }
    }
    
    public final void reset() {
        Log2.logAt(Log2.warningLevel, "Reset license cache");
        // Also run from the constructor, so every field is set before first use. The maps and
        // timer are replaced, not cleared.
        cachedResponses = new Hashtable<String, CachedResponse>();
        timer = new Timer();
        expiryTasks = new Hashtable<String, TimerTask>();
        status = null;
        validityRange = null;
    }

}
