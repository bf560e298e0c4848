package app.license;

import android.util.Xml;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

// Reads a licence server body (<root><name>value</name>...</root>) into its element values.
final class LicenseXml {
	private LicenseXml() {
	}

	static Map<String, String> read(InputStream content) throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(content, "UTF-8");
		Map<String, String> values = new HashMap<String, String>();
		String name = null;
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event == XmlPullParser.START_TAG) {
				name = parser.getName();
			} else if (event == XmlPullParser.TEXT && name != null) {
				values.put(name, parser.getText().trim());
			} else if (event == XmlPullParser.END_TAG) {
				name = null;
			}
		}
		return values;
	}

	// A licence state read from the body: its range, checked against the server's clock.
	static TimestampRange range(Map<String, String> values) throws Exception {
		String validity = values.get("validity");
		String serverTime = values.get("serverTime");
		if (validity == null || serverTime == null || validity.indexOf(',') < 0) {
			return null;
		}
		TimestampRange range = new TimestampRange(validity);
		if (range.start == null || range.end == null) {
			return null;
		}
		range.setServerTime(new LicenseTime(serverTime));
		return range;
	}

	static int number(Map<String, String> values, String name, int fallback) {
		try {
			return Integer.parseInt(values.get(name));
		} catch (NumberFormatException e) {
			return fallback;
		}
	}
}
