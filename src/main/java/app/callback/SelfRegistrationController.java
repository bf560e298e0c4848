package app.callback;

import app.registration.HttpCallback;

// What the self-registration transport reports back to the controller (app.callback.SelfRegistration).
public interface SelfRegistrationController extends HttpCallback {

	void saveOtpRequested(int result);

	void onAccountCreated(int statusCode);

	void postOtpError(int result);

	void onHttpError(int code, String tag);

	void parsePostResponse(String response);

	void setRegistered();
}
