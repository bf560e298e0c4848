package app.settings;

import org.xml.sax.SAXException;

/** Special case of SAXException. This error means that there is an error with Settings XML and that should be reported as such. */
final class SettingsXmlException extends SAXException{
	/**
	 * Raised by SettingsParser for a setting element lacking name or value. parse2 catches it and
	 * reports onUnknownError.
	 */
	SettingsXmlException(final String message) {
		super(message);
	}
}
