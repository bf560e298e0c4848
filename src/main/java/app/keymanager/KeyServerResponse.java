/*
 * Parses a keyserver XML reply into an object whose fields are assigned only by its constructor.
 * The constructor walks the document with a namespace-aware XmlPullParser and keeps the most
 * recent text. At each end tag it assigns that text to the field matching the tag name, compared
 * case-insensitively. Most values are first decrypted with StringCipher.decryptWithIvPrefix; the
 * key is Base64-decoded, and dates are parsed with a fixed pattern. Any failure surfaces as an
 * IOException, and the getters expose the fields, with a few deriving values from them.
 */
package app.keymanager;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import app.core.StringCipher;

import app.crypto.keys.CipherIv;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Keyserver response parsed from XML: encoded key, key ID, validity period
 * ( start date and end date) and the remote application settings.
 */
public final class KeyServerResponse {

	/**
	 * Key ID
	 */
	private String keyId;

	/**
	 * Encoded key
	 */
	private CipherIv encodedKey;

	/**
	 * Plain text "601" is stored as received; any other value is decrypted. The field is null when
	 * the element is absent.
	 */
	private String callerId;

	/**
	 * Parsed with the pattern "yyyy-MM-dd HH:mm:ss.SSS Z"; null when the element is absent.
	 */
	private Date validityStart;

	private Date validityEnd;

	private boolean multilevelSecurity = false;

	private boolean zrtpSupport = false;

	/**
	 * Decrypted text, or null when the element is absent.
	 */
	private String messageExpiration;

	/* SSL Public Pinning kid of data structure */
	private boolean sslPinningEnabled = false;

	/**
	 * This and the three certificate fields below default to an empty string when their elements
	 * are absent.
	 */
	private String sslPinCertName = "";

	private String sslPinCertUrl = "";

	private String sslPinCertUser = "";

	private String sslPinCertPassword = "";

	private boolean pushEnabled = false;

	/**
	 * -1 when the element is absent; 400 when the decrypted text is not an integer.
	 */
	private int callResponse = -1;

	/**
	 * 1.5 times the integer sent, for example "20" gives 30.0 and "7" gives 10.5; -1 when absent
	 * or not an integer.
	 */
	private double pushTimeout = -1;

	private String token = "";


	/**
	 * Both attachment flags hold the raw decrypted strings, null when absent; the two numbers are
	 * 0 when absent and -1 when unparsable.
	 */
	private String attachmentsSupported;
	private String attachmentsEnabled;
	private int attachmentExpirationAge;
	private int attachmentMaxSize;


	/**
	 * Constructs a KeyServerResponse object by passing an XML file containing a {@code <response>} tag
	 * 
	 * @param inArray
	 *          response body
	 */
	public KeyServerResponse(byte[] inArray) throws IOException {

		// A new formatter is created per parse, so no formatter instance is shared between parses.
		final DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z");

		ByteArrayInputStream bis = null;
		try {
			bis = new ByteArrayInputStream(inArray);

			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser parser = factory.newPullParser();
			// A null encoding lets the parser detect the document encoding itself.
			parser.setInput(bis, null);

			// Not cleared after an end tag, so an element with no text of its own receives the
			// last text seen before it, and enclosing elements end with a child's text.
			String text = null;
			String tagName;

			for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
				// getName() is used only in the END_TAG case below, where it gives the element
				// being closed.
				tagName = parser.getName();
				switch (eventType) {
					case XmlPullParser.START_TAG:
						break;

					case XmlPullParser.TEXT:
						text = parser.getText();
						break;

					/*
					 * We know have a complete tag, let's take a look at the tag's name and call the correct setter
					 */
					case XmlPullParser.END_TAG:
						// Null only before the first text event; such end tags are skipped.
						if (text == null) {
							break;
						}

						if ("encoded_key".equalsIgnoreCase(tagName)) {
							// The key text is Base64-decoded without line wrapping.
							this.encodedKey = new CipherIv(Base64.decode(text, Base64.NO_WRAP));
							break;

						}

						if ("key_id".equalsIgnoreCase(tagName)) {
							this.keyId = text;
							break;
						}

						if ("validity_start".equalsIgnoreCase(tagName)) {
							this.validityStart = sdf.parse(text);
							break;
						}

						if ("validity_end".equalsIgnoreCase(tagName)) {
							this.validityEnd = sdf.parse(text);
							break;
						}

						if ("support_long_messages".equalsIgnoreCase(tagName)) {
							boolean tmpMsg = Boolean.parseBoolean(StringCipher.decryptWithIvPrefix(text));
							break;
						}

						if ("message_expiration".equalsIgnoreCase(tagName)) {
							this.messageExpiration = StringCipher.decryptWithIvPrefix(text);
							break;
						}

						if ("multilevel_security".equalsIgnoreCase(tagName)) {
							this.multilevelSecurity = Boolean.parseBoolean(StringCipher.decryptWithIvPrefix(text));
							break;
						}

						if ("zrtp_support".equalsIgnoreCase(tagName)) {
							this.zrtpSupport = Boolean.parseBoolean(StringCipher.decryptWithIvPrefix(text));
							break;
						}

						if ("caller_id".equalsIgnoreCase(tagName)) {
							// The comparison with "601" happens before any decryption.
							if ("601".equals(text)) {
								this.callerId = text;
								break;
							} else {
								this.callerId = StringCipher.decryptWithIvPrefix(text);
								break;
							}

						}

						if ("ssl_pinning_enabled".equalsIgnoreCase(tagName)) {
							this.sslPinningEnabled = Boolean.parseBoolean(StringCipher.decryptWithIvPrefix(text));
							break;
						}

						if ("ssl_pin_cert_name".equalsIgnoreCase(tagName)) {
							this.sslPinCertName = StringCipher.decryptWithIvPrefix(text);
							break;
						}

						if ("ssl_pin_cert_url".equalsIgnoreCase(tagName)) {
							this.sslPinCertUrl = StringCipher.decryptWithIvPrefix(text);
							break;
						}

						if ("ssl_pin_cert_usr".equalsIgnoreCase(tagName)) {
							this.sslPinCertUser = StringCipher.decryptWithIvPrefix(text);
							break;
						}

						if ("ssl_pin_cert_psw".equalsIgnoreCase(tagName)) {
							this.sslPinCertPassword = StringCipher.decryptWithIvPrefix(text);
							break;
						}

						if ("support_notification".equalsIgnoreCase(tagName)) {
							break;
						}

						if ("push_enabled".equalsIgnoreCase(tagName))  {
							this.pushEnabled = Boolean.parseBoolean(StringCipher.decryptWithIvPrefix(text));
							break;
						}

						if ("call_response".equalsIgnoreCase(tagName)) {
							try {
								this.callResponse = Integer.parseInt(StringCipher.decryptWithIvPrefix(text));
							} catch (NumberFormatException e) {
								// Only NumberFormatException is caught here, so a decryption
								// failure escapes and becomes the constructor's IOException.
								this.callResponse = 400;
							}

							break;
						}

						if ("push_timeout".equalsIgnoreCase(tagName)) {
							try {
								// The integer text is scaled by 1.5 as the value is stored.
								this.pushTimeout = Integer.parseInt(StringCipher.decryptWithIvPrefix(text)) * 1.5;
							} catch (NumberFormatException e) {
								this.pushTimeout = -1;
							}
							break;
						}

						if ("token".equalsIgnoreCase(tagName)) {
							this.token = StringCipher.decryptWithIvPrefix(text);
							break;
						}

						if ("support_attachments".equalsIgnoreCase(tagName)) {
							this.attachmentsSupported = StringCipher.decryptWithIvPrefix(text);
							break;
						}

						if ("attachments_enabled".equalsIgnoreCase(tagName)) {
							this.attachmentsEnabled = StringCipher.decryptWithIvPrefix(text);
							break;
						}

						if ("attachments_expiration_age".equalsIgnoreCase(tagName)) {
							try {
								this.attachmentExpirationAge = Integer.parseInt(StringCipher.decryptWithIvPrefix(text));

							} catch(Exception ex) {
								// Catches any Exception, including decryption failures, unlike
								// call_response and push_timeout; this case and the next have no
								// break of their own and end at the shared break below.
								this.attachmentExpirationAge = -1;
							}
						}

						if ("attachments_max_size".equalsIgnoreCase(tagName)) {
							try {
								this.attachmentMaxSize = Integer.parseInt(StringCipher.decryptWithIvPrefix(text));

							} catch(Exception ex) {
								this.attachmentMaxSize = -1;
							}
						}

						break;
				}
			}

		} catch (Exception ex) {
			// Parser, decryption, Base64 and date errors all surface as one IOException that
			// carries the cause.
			throw new IOException(ex);
		} finally {
			if (bis != null) {
				try {
					// A close failure is ignored, so it cannot replace the parse result or its
					// exception.
					bis.close();
				} catch (IOException e) {
				}
			}
		}

	}

	public final String getAttachmentsEnabled() {
		return attachmentsEnabled;
	}

	public final int getAttachmentExpirationAge() {
		return attachmentExpirationAge;
	}

	public final int getAttachmentMaxSize() {
		return attachmentMaxSize;
	}

	public final boolean isAttachmentsSupported() {
		// True only for the text "true" in any case; null or any other text gives false.
		return "true".equalsIgnoreCase(this.attachmentsSupported);
	}

	public final int getCallResponse() {
		return callResponse;
	}

	/**
	 * Returns the caller ID of the owner of this keyserver response
	 *
	 * @return String caller ID
	 */
	public final String getCallerId() {
		return callerId;
	}

	final String getEncodedKey() {
		// Requires that an encoded_key element was parsed; the stored bytes are encoded back to
		// Base64 without line wrapping.
		return new String(Base64.encode(encodedKey.getBytes(), Base64.NO_WRAP));
	}

	/**
	 * Get the Key ID.
	 * 
	 * @return Key ID
	 */
	public final String getKeyId() {
		return keyId;
	}

	public final String getMessageExpiration() {
		return messageExpiration;
	}

	public final String getSslPinCertName() {
		return sslPinCertName;
	}

	public final String getSslPinCertPassword() {
		return sslPinCertPassword;
	}

	public final String getSslPinCertUrl() {
		return sslPinCertUrl;
	}

	public final String getSslPinCertUser() {
		return sslPinCertUser;
	}

	public final boolean isPushEnabled() {
		return pushEnabled;
	}

	public final double getPushTimeout() {
		return pushTimeout;
	}

	/**
	 * Returns whether this key supports ZRTP
	 * 
	 * @return whether this key supports ZRTP
	 */
	public final boolean isZrtpSupported() {
		return zrtpSupport;
	}

	public final String getToken() {
		return token;
	}

	/**
	 * Gets the validity end date of this key
	 * 
	 * @return End date for the validity
	 */
	public final Date getValidityEnd() {
		return validityEnd;
	}

	/**
	 * Gets the validity start date of this key
	 * 
	 * @return Start date for the validity
	 */
	public final Date getValidityStart() {
		return validityStart;
	}

	public final boolean isSslPinningEnabled() {
		return sslPinningEnabled;
	}

	@Override
	public final String toString() {
		// Summary built from the key ID and the two validity dates.
		return keyId + " from " + validityStart + " to " + validityEnd;
	}

	public final boolean isMultilevelSecurity() {
		return multilevelSecurity;
	}

}
