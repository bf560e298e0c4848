/*
 * Reads provisioning settings XML with SAX. Each setting element's name and value attributes are
 * fed into a fresh SettingsRegistry, and the outcome goes to the callback. The callback must be a
 * ProvisioningManager, since every report casts to it. Success is reported from endDocument only
 * when all parsed fields validate; an exception during parsing ends the parse early and is
 * reported from parse2 as an unknown error.
 */
package app.settings;

import java.io.ByteArrayInputStream;
import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import app.callback.ProvisioningManager;
import app.log.Log2;

public final class SettingsParser extends DefaultHandler {
	private final ProvisioningCallback callback;
	private final SettingsRegistry settings;

	public SettingsParser(final ProvisioningCallback callback) {
		this.callback = callback;
		// Constructing the registry registers new setting objects in its static table, so values
		// from an earlier parse do not carry over.
		settings = new SettingsRegistry();		
	}

	public final void parse2(final ByteArrayInputStream is) {		
		try {
			// Catches every Throwable, including SettingsXmlException and the
			// IllegalArgumentException or NumberFormatException that applySetting raises, so these
			// failures reach the callback as onUnknownError instead of propagating.
			SAXParserFactory.newInstance().newSAXParser().parse(is, SettingsParser.this);
		} 
		catch (Throwable t) {
			Log2.logError("SettingsParser.parse() while parsing XML",  t);
			((ProvisioningManager)this.callback).onUnknownError();			
		}
	}	

	// External entities are never loaded
	@Override
	public InputSource resolveEntity(final String publicId, final String systemId) {
		return new InputSource(new StringReader(""));
	}

	@Override
	public final void endDocument() {
		if (settings.validateAll()) {
			((ProvisioningManager)this.callback).onSuccess(settings);
		} else {
			Log2.logAt(Log2.infoLevel, "XML settings parsed but are not valid!");			
			((ProvisioningManager)this.callback).onUnknownError();			
		}
	}

	/**
	 * Text content is ignored because values come only from attributes.
	 */
	@Override
	public final void characters(final char[] ch, final int start, final int length) {
	}

	@Override
	public final void startElement(final String uri, final String localName, final String qName, final Attributes attributes) throws SAXException {
		// Element names match case-insensitively, and other elements pass through untouched. For
		// <setting name="Audio.PTime" value="20"/>, the registry parses 20 as an unsigned short.
		if ("setting".equalsIgnoreCase(qName)) {
			final String settingName = attributes.getValue("name");
			final String settingValue = attributes.getValue("value");
			Log2.logAt(Log2.debugLevel, "Setting: " + settingName);
			if ((settingValue == null) || (settingName == null)) {
				throw new SettingsXmlException("Invalid settings XML element name=" + settingName + " value=" + settingValue);
			}
			settings.applySetting(settingName, settingValue);
		}
	}

	@Override
	public final void endElement(final String uri, final String localName, final String qName) throws SAXException {
	}
}
