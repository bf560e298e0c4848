package app.license;

import java.io.InputStream;
import java.util.Map;

// The answer for one right: <authorization><granted>true|false</granted><reason/><validity>seconds</validity></authorization>.
final class AuthHandler {
	private final LicenseListener listener;
	private final String rightId;

	AuthHandler(LicenseListener listener, String rightId) {
		this.listener = listener;
		this.rightId = rightId;
	}

	final void parse(InputStream content) throws Exception {
		Map<String, String> values = LicenseXml.read(content);
		boolean granted = "true".equals(values.get("granted"));
		String reason = values.containsKey("reason") ? values.get("reason") : "";
		LicenseCache.getInstance().cacheResponse(rightId,
				new CachedResponse(granted, reason, Math.max(0, LicenseXml.number(values, "validity", 0))));
		if (granted) {
			listener.onLicenseAccessGranted();
		} else {
			listener.onLicenseAuthorizationDenied(reason);
		}
	}
}
