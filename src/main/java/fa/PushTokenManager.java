package fa;

import app.config.ServerUrls;
import app.context.AppPreferences;
import app.executor.ExecutorManager;
import app.executor.NamedTask;
import app.invite.AuthenticatedHttpConnector;
import app.invite.ResponseListener;
import app.license.LicenseManager;
import app.log.Log2;

// Hands the Firebase push token to the key server, which wakes the app with it for calls and messages.
public final class PushTokenManager implements ResponseListener {
	private static PushTokenManager instance;

	public static synchronized PushTokenManager getInstance() {
		if (instance == null) {
			instance = new PushTokenManager();
		}
		return instance;
	}

	public final void sendToken(final String token) {
		AppPreferences.getInstance().put(token, "ApplicationSettings.myPushToken");
		final String body = "<?xml version='1.0' encoding='UTF-8' standalone='yes' ?><push_token><app_id>"
				+ LicenseManager.getAppVersion() + "</app_id><token>" + token + "</token></push_token>";
		ExecutorManager.getInstance().submit(new NamedTask() {
			@Override
			public final void doWork() {
				new AuthenticatedHttpConnector(ServerUrls.getBaseUrl() + "keyserver/v1/token", PushTokenManager.this) {
					@Override
					public final byte[] getBody() {
						return body.getBytes();
					}

					@Override
					public final String getUserAgent() {
						return LicenseManager.getAppVersion();
					}
				}.execute();
			}

			@Override
			public final String getTaskName() {
				return "PushTokenSender";
			}
		});
	}

	@Override
	public final void onResponse(int code, byte[] response) {
		Log2.logAt(Log2.infoLevel, "PUSH_ token sent to the key server: " + code);
	}

	@Override
	public final void onFailure(int code, Exception e, byte[] errorData) {
		Log2.logError("PUSH_ unable to send the token to the key server: " + code, e);
	}

	@Override
	public final void onBegin() {
	}

	@Override
	public final void onEnd() {
	}
}
