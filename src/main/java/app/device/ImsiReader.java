package app.device;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.garvirio.android.PrivateDroidApplication;

public final class ImsiReader {
	private ImsiReader() {
	}

	// The SIM's subscriber id, or null when there is no SIM or the app may not read it.
	public static String getImsi() {
		TelephonyManager telephony = (TelephonyManager) PrivateDroidApplication.getContext()
				.getSystemService(Context.TELEPHONY_SERVICE);
		if (telephony == null) {
			return null;
		}
		try {
			return telephony.getSubscriberId();
		} catch (SecurityException e) {
			return null;
		}
	}
}
