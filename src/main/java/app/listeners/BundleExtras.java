/*
 * Each putter records the value in the shared map before writing it into the bundle, so equal keys
 * from different bundles overwrite each other in the map. clearExtras empties the map;
 * markDataValid adds a DATA_IS_VALID entry.
 */
package app.listeners;

import android.os.Bundle;

import java.util.HashMap;

// Keeps a static copy of every value written into a bundle
public abstract class BundleExtras {
	private static HashMap<String, Object> extras = new HashMap();

	public static void putBooleanExtra(Bundle bundle, String name, boolean value) {
		extras.put(name, value);
		bundle.putBoolean(name, value);
	}

	/**
	 * The argument order differs from the other putters: key first, value second, bundle last.
	 */
	public static void putIntExtra(String input2, int input1, Bundle bundle) {
		extras.put(input2, input1);
		bundle.putInt(input2, input1);
	}

	public static void putStringExtra(Bundle bundle, String key, String value) {
		extras.put(key, value);
		bundle.putCharSequence(key, value);
	}

	public static void clearExtras() {
		extras.clear();
	}

	public static void markDataValid() {
		extras.put("DATA_IS_VALID", true);
	}
}
