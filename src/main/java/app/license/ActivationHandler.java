package app.license;

import java.io.InputStream;
import java.util.Map;

// The answer to an activation request: <activation><result>OK|KO|NO_TRIAL</result></activation>.
final class ActivationHandler {
	private final LicenseListener listener;

	ActivationHandler(LicenseListener listener) {
		this.listener = listener;
	}

	final void parse(InputStream content) throws Exception {
		Map<String, String> values = LicenseXml.read(content);
		String result = values.get("result");
		if ("OK".equals(result)) {
			listener.onLicenseActivationOk();
		} else {
			listener.onLicenseActivationError("NO_TRIAL".equals(result) ? -5 : -4);
		}
	}
}
