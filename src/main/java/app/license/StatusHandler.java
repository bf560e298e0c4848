package app.license;

import java.io.InputStream;
import java.util.Map;

// The licence status: <license><type/><id/><validity>start,end</validity><serverTime/><devices/></license>.
final class StatusHandler {
	private final LicenseListener listener;

	StatusHandler(LicenseListener listener) {
		this.listener = listener;
	}

	final void parse(InputStream content) throws Exception {
		Map<String, String> values = LicenseXml.read(content);
		int type = LicenseXml.number(values, "type", 0);
		String id = values.get("id");
		TimestampRange range = LicenseXml.range(values);
		if (type <= 0 || id == null || range == null) {
			listener.onLicenseActivationError(-4);
			throw new HandledError("Licence status without type, id or validity: " + values);
		}
		int devices = LicenseXml.number(values, "devices", 0);
		LicenseCache.getInstance().setLicenseStatus(type, id, range, devices, range);
		if (range.isValid()) {
			listener.onLicenseStatusObtained(type, range, devices, id);
		} else {
			listener.onLicenseExpired(type, range, devices, id);
		}
	}

	// An answer already reported to the listener, so the requester must not report it again.
	static final class HandledError extends Exception {
		HandledError(String message) {
			super(message);
		}
	}
}
