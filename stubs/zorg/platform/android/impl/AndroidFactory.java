/* Stand-in for zorg (the maker's ZRTP/SRTP library, not to be had), written from its callers: makes the Android
 * parts of the platform. */
package zorg.platform.android.impl;

import android.content.Context;

import java.io.File;

import zorg.platform.RandomGenerator;

public final class AndroidFactory {
    public RandomGenerator createRandomGenerator(Context context) {
        return new RandomGenerator(new File(context.getFilesDir(), "zorg_seed"));
    }
}
