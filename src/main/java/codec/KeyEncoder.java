package codec;

import android.util.Base64;

public final class KeyEncoder {
	private KeyEncoder() {
	}

	public static String encode(byte[] key) {
		return Base64.encodeToString(key, Base64.NO_WRAP);
	}
}
