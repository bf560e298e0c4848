package app.connectiontest;

import app.diagnostics.TestContext;
import app.invite.ResponseListener;

// Test 99: an HTTPS request to the services URL, with the app's pinning or client certificate.
public final class HttpsConnectionTest extends BaseConnectionTest implements ResponseListener {
	private final String url;
	private int responseCode = -1;
	private Exception error;

	public HttpsConnectionTest(TestContext context, String url) {
		super(context, 30000);
		testType = 99;
		this.url = url;
	}

	@Override
	public void runTest() throws Exception {
		setProgress(10);
		new HttpConnector(url, this).execute();
		setProgress(100);
		if (error != null) {
			throw error;
		}
		if (responseCode < 0) {
			throw new Exception("No answer from " + url);
		}
	}

	@Override
	public String getAddress() {
		return url;
	}

	@Override
	public void onBegin() {
	}

	@Override
	public void onEnd() {
	}

	@Override
	public void onResponse(int code, byte[] body) {
		responseCode = code;
	}

	@Override
	public void onFailure(int code, Exception exception, byte[] body) {
		error = exception != null ? exception : new Exception("HTTP " + code + " from " + url);
	}
}
