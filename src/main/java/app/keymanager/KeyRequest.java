/*
 * Describes one key-server request and renders it as XML. The factory methods build either a key
 * entry carrying a new key pair for publishing (type 1) or a key request for a caller id with an
 * optional key id (type 2, optionally marked as a push call). toXml picks the element layout from
 * that type. Equality and hashing use only caller id, key id and type.
 */
package app.keymanager;

import android.util.Xml;

import java.io.IOException;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import app.config.ServerUrls;
import app.context.AppPreferences;
import app.core.StringCipher;
import app.crash.SipSettingsHelper;
import app.license.LicenseManager;
import codec.KeyEncoder;
import crypto.KeyPair2;

import org.xmlpull.v1.XmlSerializer;

public final class KeyRequest {

	private String callerId;
	private String keyId;
	/**
	 * 1 means publish a key entry and 2 means look up a key; toXml treats every value other than 2
	 * as a key entry.
	 */
	int requestType;
	private KeyPair2 publicKey;
	private boolean pushCall;
	/**
	 * -1 means no validity window is sent.
	 */
	private int validityMinutes;

	private KeyRequest() {
		keyId = null;
		pushCall = false;
		validityMinutes = -1;
	}

	// Writes <app_id> and <format_version>1</format_version>
	private static void writeAppId(XmlSerializer serializer)
			throws IllegalArgumentException, IllegalStateException, IOException {
		serializer.startTag("", "app_id");
		serializer.text(LicenseManager.getInstance().getAppVersion());
		serializer.endTag("", "app_id");
		serializer.startTag("", "format_version");
		serializer.text("1");
		serializer.endTag("", "format_version");
	}

	/**
	 * The caller id stays null for a publish request, and toXml writes no caller element for it.
	 */
	static KeyRequest createKeyEntry(KeyPair2 sodiumKeyPair){
		KeyRequest request = new KeyRequest();
		request.publicKey = sodiumKeyPair;
		request.validityMinutes = -1;
		request.requestType = 1;
		request.pushCall = false;
		return request;
	}

	static KeyRequest createKeyRequest(String tag, String id){
		KeyRequest request = new KeyRequest();
		request.callerId = tag;
		request.keyId = id;
		request.requestType = 2;
		return request;
	}

	static KeyRequest createPushKeyRequest(String callerId){
		KeyRequest request = new KeyRequest();
		request.callerId = callerId;
		request.keyId = null;
		request.requestType = 2;
		request.pushCall = true;
		return request;
	}

	/**
	 * Any exception inside, including the IllegalArgumentException for a missing caller id or key,
	 * is caught and printed, and the method then returns an empty string instead of throwing.
	 */
	final String toXml()throws IllegalArgumentException, IllegalStateException{
		String xml = "";
		try {
			if (requestType == 2){
				if (callerId == null || "".equals(callerId)) throw new IllegalArgumentException("No callerId");
				String cId = callerId;
				String pushCall = "";
				// The fixed id "601" is sent as is, with no push_call element. Other ids are
				// encrypted with a random IV and always carry push_call, also encrypted, holding
				// either the push-notification setting for push requests or "false".
				if (!callerId.equals("601")){
					cId = StringCipher.encryptWithRandomIv(callerId);
					if (this.pushCall){
						ServerUrls serverWizard = AppPreferences.getInstance().getSettingsManager();
						serverWizard.getConfig();
						pushCall = StringCipher.encryptWithRandomIv(String.valueOf(SipSettingsHelper.isPushNotificationEnabled()));
					}else pushCall = StringCipher.encryptWithRandomIv("false");

				}
				XmlSerializer serializer = Xml.newSerializer();
				StringWriter sw = new StringWriter();
				serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
				serializer.setOutput(sw);
				serializer.startDocument("UTF-8", Boolean.TRUE);
				serializer.startTag("", "key_request");

				writeAppId(serializer);

				serializer.startTag("", "caller_id");
				serializer.text(cId);
				serializer.endTag("", "caller_id");
				if (!pushCall.isEmpty()){
					serializer.startTag("", "push_call");
					serializer.text(pushCall);
					serializer.endTag("", "push_call");

				}
				if (keyId != null) {
					serializer.startTag("", "key_id");
					serializer.text(keyId);
					serializer.endTag("", "key_id");
				}

				serializer.endTag("", "key_request");
				serializer.endDocument();
				sw.close();
				xml = sw.toString();
			}else{
				if (this.publicKey == null) throw new IllegalArgumentException("No key");

				XmlSerializer serializer = Xml.newSerializer();
				StringWriter sw = new StringWriter();
				serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
				serializer.setOutput(sw);
				serializer.startDocument("UTF-8", Boolean.TRUE);
				serializer.startTag("", "key_entry");

				writeAppId(serializer);

				serializer.startTag("", "encoded_key");
				serializer.text(KeyEncoder.encode(publicKey.getPublicKey().getEncoded()));
				serializer.endTag("", "encoded_key");
				// Validity tags appear only when validityMinutes is not -1. For example, 60 writes
				// the current time as the start and a time 60 minutes later as the end, both in
				// the pattern below with a numeric zone offset.
				if (validityMinutes != -1) {
					final Date today = new Date();
					final Calendar cal = Calendar.getInstance();
					cal.setTime(today);
					cal.add(Calendar.MINUTE, validityMinutes);
					final Date futureDay = cal.getTime();
					serializer.startTag("", "validity_start");
					final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS " +
									"Z");
					serializer.text(sdf.format(today));
					serializer.endTag("", "validity_start");
					serializer.startTag("", "validity_end");
					serializer.text(sdf.format(futureDay));
					serializer.endTag("", "validity_end");
				}
				
				serializer.endTag("", "key_entry");
				serializer.endDocument();
				sw.close();
				xml = sw.toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return xml;
	}

	/**
	 * Ignores pushCall, publicKey and validityMinutes, so a push request and a plain request for
	 * the same caller and key id are equal.
	 */
	@Override
	public final boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null)
			return false;
		if (KeyRequest.class != o.getClass())
			return false;
		KeyRequest other = (KeyRequest) o;
		if (callerId == null) {
			if (other.callerId != null)
				return false;
		} else if (!callerId.equals(other.callerId))
			return false;
		if (keyId == null) {
			if (other.keyId != null)
				return false;
		} else if (!keyId.equals(other.keyId))
			return false;
		return !(requestType != other.requestType);
	}

	/**
	 * Hashes the same three fields as equals, and a non-zero type adds its own value. For example,
	 * null caller and key ids with type 2 give 31*(31*(31*1+0)+0)+2 = 29793.
	 */
	@Override
	public final int hashCode() {
		int result = 1;
		final int hash = (callerId == null) ? 0 : callerId.hashCode();
		result = 31 * result + hash;
		result = 31 * result + ((keyId == null) ? 0 : keyId.hashCode());
		return 31 * result + ((requestType != 0) ? Integer.valueOf(requestType).hashCode() : 0);
	}

	public final String getCallerId() {
		return callerId;
	}

	public final String getKeyId() {
		return keyId;
	}

	public final KeyPair2 getPublicKey() {
		return publicKey;
	}
}
