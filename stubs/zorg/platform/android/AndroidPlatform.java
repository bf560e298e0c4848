/* Stand-in for zorg (the maker's ZRTP/SRTP library, not to be had), written from its callers: the platform
 * singleton, set up once with the app's context. */
package zorg.platform.android;

import android.content.Context;
import android.content.SharedPreferences;

import zorg.platform.RandomGenerator;
import zorg.platform.android.impl.AndroidFactory;

public final class AndroidPlatform {
    private static AndroidPlatform instance;

    private final Context context;
    private final RandomGenerator randomGenerator;

    private AndroidPlatform(AndroidFactory factory, Context context) {
        this.context = context;
        this.randomGenerator = factory.createRandomGenerator(this.context);
    }

    /** Sets the platform up for this context; again for the same context it keeps what it has. */
    public static synchronized void init(AndroidFactory factory, Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != app) {
            instance = new AndroidPlatform(factory, app);
        }
    }

    public static synchronized AndroidPlatform getInstance() {
        if (instance == null) {
            throw new IllegalStateException("AndroidPlatform.init has not been called");
        }
        return instance;
    }

    Context getContext() {
        return context;
    }

    public RandomGenerator getRandomGenerator() {
        return randomGenerator;
    }

    /** Where ZRTP keeps its identity and the peers the user has trusted. */
    public SharedPreferences getCache() {
        return context.getSharedPreferences("zorg_cache", Context.MODE_PRIVATE);
    }
}
