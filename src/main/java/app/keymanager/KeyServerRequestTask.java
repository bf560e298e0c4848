/*
 * Sends one publish or get request to the keyserver and, as the HTTP connector's ResponseListener,
 * handles the reply. start() resets the retry count and calls scheduleRequest, which builds the
 * URL from the request type, serializes the request to XML and submits a named worker to the
 * shared executor; the worker marks the task running and executes an AuthenticatedHttpConnector.
 * onFailure reschedules with a one-second delay until the retry limit is hit. onResponse parses a
 * KeyServerResponse, stores the remote settings of a get reply in AppPreferences, reconciles the
 * push token, then notifies the KeyManagerListener. request.requestType uses 1 for publish and 2
 * for get.
 */
package app.keymanager;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.logging.Level;

import fa.PushTokenManager;
import app.core.ForegroundTracker;
import app.executor.ExecutorManager;
import app.executor.NamedTask;
import app.crash.SipSettingsHelper;
import app.config.ConfigStore;
import app.config.ServerUrls;
import app.license.LicenseManager;
import app.log.Log2;
import app.context.AppPreferences;
import app.invite.AuthenticatedHttpConnector;
import app.invite.ResponseListener;

public final class KeyServerRequestTask implements ResponseListener {

	/**
	 * Shared by all instances and incremented on every getTaskName call, so worker names carry a
	 * running number.
	 */
	private static int requestCounter = 0;

	private final KeyManagerListener callback;
	private final KeyRequest request;

	/**
	 * Reset by start() and raised only by failures that arrive while the app is not in the
	 * foreground; reaching 5 ends the retries.
	 */
	private int retryCounter;
	/**
	 * Set true just before the connector executes, and false once a response arrives or the
	 * retries run out.
	 */
	private boolean running;

	/**
	 * Referenced below only through discarded getClass() calls.
	 */
	private final SipSettingsHelper settings = SipSettingsHelper.getInstance();
	/**
	 * Receives the message validity time from get replies.
	 */
	private final ConfigStore keyStore = AppPreferences.getInstance().getSettingsManager().getConfigStore();

	/**
	 * Does not send anything; the caller must call start().
	 */
	KeyServerRequestTask(KeyRequest request, KeyManagerListener callback) {
		retryCounter = 0;

		this.callback = callback;
		this.request = request;
	}

	/**
	 * A failure in the foreground leaves retryCounter unchanged, so foreground failures keep
	 * retrying every second. In the background, failures 1 to 4 reschedule and the fifth reports a
	 * connection error.
	 */
	@Override
	public final void onFailure(final int responseCode, final Exception ex, final byte[] errorMessageBody) {
		if (!ForegroundTracker.getInstance().isInForeground()) {
			retryCounter++;
		}

		if (retryCounter == 5) {
			Log2.logAt(Log2.warningLevel, "Unable to contact keyserver after " + retryCounter + " attempts");
			running = false;
			callback.onConnectionError(responseCode, ex, ex.getMessage());
		} else {
			Log2.logAt(Log2.debugLevel, "Retry after connection error");
			// Rebuilds the URL and body and submits a new worker that sleeps 1000 ms first.
			scheduleRequest(1000);
		}
	}

	@Override
	public final void onBegin() { }

	@Override
	public final void onEnd() { }

	/**
	 * Returns an empty string rather than null when there is no request.
	 */
	final public String getCallerId() {
		return request != null ? request.getCallerId() : "";
	}

	@Override
	public final void onResponse(final int responseCode, final byte[] responseMessageBody) {

		StringBuilder builder = new StringBuilder();
		String body;
		KeyServerResponse response = null;

		// Cleared before any callback runs, so listeners already see the task as not running.
		running = false;

		// Decoded with the platform default charset; used only as text for the error callbacks.
		// The switch below maps type 1 to case 0 (publish) and type 2 to case 1 (get).
		body = new String(responseMessageBody);

		// request type as ordinal: 0 = publish, 1 = get
		switch (request.requestType - 1) {

			case 0:
				if (responseCode == 200) {
					try {
						// If parsing throws, the error callback runs and response stays null, so
						// onKeyPublished is skipped.
						response = new KeyServerResponse(responseMessageBody);
					} catch (Exception ex) {
						callback.onKeyPublishError(request.getPublicKey(), responseCode, body, ex);
					}
					// Only a 200 publish reply removes this task from the pending set; a non-200
					// publish reply leaves it there.
					KeyManager2.getInstance().removePendingTask(this);
					if (response != null) {
						callback.onKeyPublished(request.getPublicKey(), response);
					}
				} else {
					callback.onKeyPublishError(
							request.getPublicKey(),
							responseCode,
							body,
							new Exception("KeyServer response " + responseCode)
					);
				}
				break;

			case 1:
				if (responseCode == 200) {
					try {
						response = new KeyServerResponse(responseMessageBody);
						Log2.logAt(Log2.verboseLevel, "............................................................................");

						// Settings are applied only when the reply carries a caller ID; without
						// one, onKeyDownloaded still runs with the parsed response.
						if (response.getCallerId() != null) {

							final ConfigStore keyStore = this.keyStore;
							// getClass() results here and below are discarded; each call only
							// throws NullPointerException if the reference is null.
							keyStore.getClass();
							keyStore.setMsgValidityTime(response.getMessageExpiration());

							final SipSettingsHelper settings = this.settings;

							final boolean pushEnabled = response.isPushEnabled();
							settings.getClass();

							// AppPreferences.put takes the value first and the key second.
							AppPreferences.getInstance().put(pushEnabled, "ApplicationSettings.pushNotificationEnabled");

							final SipSettingsHelper settings_ = settings;
							final double pushTimeout = response.getPushTimeout();
							settings_.getClass();

							AppPreferences.getInstance().put(pushTimeout, "ApplicationSettings.pushTimeout");

							final SipSettingsHelper settings_1 = settings;
							final boolean sslPinningEnabled = response.isSslPinningEnabled();
							settings_1.getClass();

							AppPreferences.getInstance().put(sslPinningEnabled, "ApplicationSettings.sslPinningEnabled");

							final SipSettingsHelper settings_2 = settings;
							final boolean multilevelSecurity = response.isMultilevelSecurity();
							settings_2.getClass();

							AppPreferences.getInstance().put(multilevelSecurity, "ApplicationSettings.isMultilevelSecuritySupported");

							final SipSettingsHelper settings_3 = settings;
							final String sslPinCertName = response.getSslPinCertName();

							settings_3.getClass();

							AppPreferences.getInstance().put(sslPinCertName, "ApplicationSettings.sslPinCertName");

							final SipSettingsHelper settings_4 = settings;
							final String sslPinCertUrl = response.getSslPinCertUrl();

							settings_4.getClass();

							AppPreferences.getInstance().put(sslPinCertUrl, "ApplicationSettings.sslPinCertUrl");

							final SipSettingsHelper settings_5 = settings;
							final String sslPinCertUser = response.getSslPinCertUser();

							settings_5.getClass();

							AppPreferences.getInstance().put(sslPinCertUser, "ApplicationSettings.sslPinCertUser");

							final SipSettingsHelper settings_6 = settings;
							final String sslPinCertPassword = response.getSslPinCertPassword();

							settings_6.getClass();

							AppPreferences.getInstance().put(sslPinCertPassword, "ApplicationSettings.sslPinCertPass");

							final SipSettingsHelper settings_7 = settings;
							final String attachmentsEnabled = response.getAttachmentsEnabled();

							settings_7.getClass();

							// Stores true only for the text "true" in any case; for example "TRUE"
							// gives true, while "yes" or a missing element gives false.
							AppPreferences.getInstance().put(
									attachmentsEnabled != null && !attachmentsEnabled.equalsIgnoreCase("false") && attachmentsEnabled.equalsIgnoreCase("true"),
									"ApplicationSettings.isAttachmentEnabled"
							);

							final SipSettingsHelper settings_8 = settings;
							final int attachmentExpirationAge = response.getAttachmentExpirationAge();

							settings_8.getClass();

							// The parser leaves this at 0 when the element is absent and sets -1
							// when it does not parse as an integer.
							AppPreferences.getInstance().put(attachmentExpirationAge, "ApplicationSettings.attachmentExpirationHours");

							final SipSettingsHelper settings_9 = settings;
							final int attachmentMaxSize = response.getAttachmentMaxSize();

							settings_9.getClass();

							AppPreferences.getInstance().put(attachmentMaxSize, "ApplicationSettings.attachmentSizeMegas");

							final SipSettingsHelper settings_10 = settings;
							final boolean attachmentsSupported = response.isAttachmentsSupported();

							settings_10.getClass();

							AppPreferences.getInstance().put(attachmentsSupported, "ApplicationSettings.isAttachmentSupported");

							final SipSettingsHelper settings_11 = settings;
							final String token = response.getToken();

							settings_11.getClass();

							// "NO_TOKEN" is the default used when no push token has been stored
							// locally.
							String currentToken = AppPreferences.getInstance().getString("ApplicationSettings.myPushToken", "NO_TOKEN");

							// The stored push token differs from the one known to the keyserver
							if (!currentToken.equals(token)) {
								// With no stored token, a new one is requested from Firebase
								// Messaging and PushTokenListener handles the result. Otherwise
								// the stored token is sent again; for example, stored "abc"
								// against server "" calls sendToken("abc").
								if (currentToken.equals("NO_TOKEN")) {
									FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new PushTokenListener());
								} else {
									PushTokenManager.getInstance().sendToken(currentToken);
								}
							}

							// The builder collects one summary of the received settings, which is
							// logged once at INFO.
							builder.append("\n CALLER ID : [");
							builder.append(response.getCallerId());

							builder.append("]\n");

							builder.append("SUPPORT MESSAGE EXPIRATION : [");
							builder.append(response.getMessageExpiration());
							builder.append("]\n");

							builder.append("PUSH NOTIFICATION ENABLED : [");
							builder.append(response.isPushEnabled());
							builder.append("]\n");


							builder.append("PUSH TIMEOUT : [");
							builder.append(response.getPushTimeout());
							builder.append("]\n");


							builder.append("SUPPORT MULTILEVEL SECURITY : [");
							builder.append(response.isMultilevelSecurity());
							builder.append("]\n");


							builder.append("SSL_PIN SSL PINNING ENABLE: [");
							builder.append(response.isSslPinningEnabled());
							builder.append("] \n");


							builder.append("SSL_PIN SSL PINNING CERTIFICATE URL: [");
							builder.append(response.getSslPinCertUrl());
							builder.append("]\n");

							builder.append("SSL_PIN SSL PINNING CERTIFICATE USER: [");
							builder.append(response.getSslPinCertUser());
							builder.append("]\n");


							builder.append("SSL_PIN SSL PINNING CERTIFICATE PASSWORD: [");
							// the password itself is never written to the log
							builder.append(response.getSslPinCertPassword() == null ? null : "****");
							builder.append("]\n");

							builder.append("TOKEN FOR PUSH NOTIFICATION : [");
							builder.append(response.getToken());
							builder.append("]\n");



							// For caller ID "601" the call response is neither stored nor logged,
							// and the summary is marked as remote settings done.
							if (response.getCallerId().equals("601")) {
								builder.append(" ########REMOTE SETTINGS DONE #########\n");
							} else {
								final int callResponseInt = response.getCallResponse();
								final SipSettingsHelper settings_12 = settings;
								settings_12.getClass();

								// The stored value is -1 when the reply had no call_response
								// element, and 400 when its text was not an integer.
								AppPreferences.getInstance().put(callResponseInt, "ApplicationSettings.pushCallResponse");
								builder.append("SUPPORT CALL RESPONSE : [");
								builder.append(response.getCallResponse());
								builder.append("]\n");
							}

							builder.append("............................................................................\n");

							Log2.logAt(Level.INFO, builder.toString());
						}
					} catch (Exception ex) {
						// Any exception from parsing or storing routes to the error callback only;
						// settings already written before the exception stay written.
						response = null;
						callback.onKeyDownloadError(request, responseCode, body, ex);
					}
					if (response != null) {
						callback.onKeyDownloaded(request, response);
					}
				} else {
					callback.onKeyDownloadError(
							request,
							responseCode,
							body,
							new Exception("KeyServer response " + responseCode)
					);
				}

				// Unlike publish, a get reply removes the pending task whether it succeeds or
				// fails.
				KeyManager2.getInstance().removePendingTask(this);
				break;

			default:
				// Reached for any requestType other than 1 or 2, after running has already been
				// cleared.
				throw new IllegalArgumentException("Invalid requestType " + request.requestType);
		}
	}

	/**
	 * Two tasks are equal when their requests are equal and their request types match; the
	 * callback and the counters are ignored.
	 */
	@Override
	public final boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}

		if (obj == null) {
			return false;
		}

		Class<? extends Object> objClass = obj.getClass();
		if (KeyServerRequestTask.class != objClass) {
			return false;
		}

		KeyServerRequestTask other = (KeyServerRequestTask) obj;
		if (request == null) {
			if (other.request != null) {
				return false;
			}
		} else if (!request.equals(other.request)) {
			return false;
		}

		if (request.requestType != other.request.requestType) {
			return false;
		}

		return true;
	}

	/**
	 * Combines the request hash with the type ordinal. Example: a request hash of 10 and type 2
	 * give (10 + 31) * 31 + 1 = 1272. Equal tasks share request and type, so they always hash
	 * alike.
	 */
	@Override
	public final int hashCode() {
		int hashCode = (request == null) ? 0 : request.hashCode();
		hashCode += 31;

		int requestType = request.requestType;

		// Type 0 and type 1 both contribute 0 here.
		hashCode = hashCode * 31 + (requestType != 0 ? requestType - 1 : 0);

		return hashCode;
	}

	public final boolean isRunning() {
		return running;
	}

	private void scheduleRequest(int delay) {
		AppPreferences.getInstance().getSettingsManager().getClass();
		// The URL is the base URL followed by "keyserver/v1/publish" or "keyserver/v1/get".
		final StringBuffer url = new StringBuffer(ServerUrls.getBaseUrl());
		url.append("keyserver/v1/");
		// request type as ordinal: 0 = publish, 1 = get
		final int requestType = request.requestType - 1;

		// The type is checked before serialization, so an invalid type throws on the caller's
		// thread and nothing is submitted.
		switch (requestType) {

			case 0:
				url.append("publish");
				break;

			case 1:
				url.append("get");
				break;

			default:
				throw new IllegalArgumentException("Invalid requestType " + request.requestType);
		}

		final String body;

		// Serialization runs on the caller's thread. On failure the error is reported with code -1
		// and no request is submitted; a publish error passes a null key.
		try {
			body = this.request.toXml();

		} catch (Exception ex) {

			int requestType_ = request.requestType - 1;

			switch (requestType_) {

				case 0:
					callback.onKeyPublishError(null, -1, ex.getMessage(), ex);
					break;

				case 1:
					callback.onKeyDownloadError(request, -1, ex.getMessage(), ex);
					break;

				default:
					throw new IllegalArgumentException("Invalid requestType " + request.requestType);
			}

			return;
		}


		ExecutorManager.getInstance().submit(new NamedTask() {

			// Runs on an executor thread and uses the url and body captured at scheduling time.
			@Override
			public final void doWork() {
				// The delay is 0 from start() and 1000 ms from a retry.
				if (delay > 0)  {
					Log2.logAt(Log2.debugLevel, "Sleep before new request...");

					SipSettingsHelper.sleep(delay);
				}

				Log2.logAt(Log2.debugLevel, "Start new request with retryCounter " + retryCounter + " CALLER_ID = " + request.getCallerId());
				Log2.logAt(Level.INFO, "REQUEST BODY \n " + body);
					// Passing this task as the listener routes the connector's results back to
					// onResponse and onFailure.
					AuthenticatedHttpConnector httpConnector = new AuthenticatedHttpConnector(url.toString(), KeyServerRequestTask.this) {

					@Override
					public final byte[] getBody() {
						// Sends the XML encoded in the platform default charset.
						return body.getBytes();
					}

					@Override
					public final String getUserAgent() {
						LicenseManager.getInstance().getClass();
						// Sends the app version string as the User-Agent.
						return LicenseManager.getAppVersion();
					}

				};
				running = true;
				httpConnector.execute();
			}

			// Each call increments the shared counter, so repeated calls give
			// "KeyServerRequestWorker 1", "KeyServerRequestWorker 2", and so on.
			@Override
			public final String getTaskName() {
				return "KeyServerRequestWorker " + (++requestCounter);
			}
		});
	}

	/**
	 * Resetting the counter gives a restarted task the full retry budget.
	 */
	final void start() {
		retryCounter = 0;
		scheduleRequest(0);
	}

	/**
	 * Example outputs are "BuildRequest GET 123(k1) - isRunning = false" and "BuildRequest PUBLISH
	 * - isRunning = true". Unlike the other switches, an unknown type does not throw; its type
	 * part is simply left empty.
	 */
	@Override
	public final String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("BuildRequest ");

		final int requestType = request.requestType - 1;

		switch (requestType) {

			case 0:
				builder.append("PUBLISH ");
				break;

			case 1:
				builder.append("GET ");
				builder.append(request.getCallerId());
				builder.append("(");
				builder.append(request.getKeyId());
				builder.append(")");

				break;

		}

		builder.append(" - isRunning = ");
		builder.append(running);
		return builder.toString();
	}

}
