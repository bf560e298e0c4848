package app.registration;

public interface HttpCallback {

	void onHttpConnectionSuccess(int progress, int messageId, String tag);

	void onHttpConnectionFailure(int code, byte[] body, Exception exception, String tag);
}
