package viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.config.SipAccountSettings;
import app.connection.ConnectionTestResult;
import app.connectiontest.BaseConnectionTest;
import app.connectiontest.HttpsConnectionTest;
import app.connectiontest.SipTlsConnectionTest;
import app.connectiontest.UdpConnectionTest;
import app.context.AppPreferences;
import app.config.ServerUrls;
import app.diagnostics.TestContext;
import model.TestProgress;

// Runs the connection wizard's tests one after the other: HTTPS (99), SIP over TLS (98), UDP echo (97).
public final class ConnectionTestViewModel extends ViewModel implements TestContext {
	private final MutableLiveData<ConnectionTestResult> status = new MutableLiveData<ConnectionTestResult>();
	private final MutableLiveData<TestProgress> progress = new MutableLiveData<TestProgress>();
	private final MutableLiveData<Boolean> result = new MutableLiveData<Boolean>();
	private volatile Thread runner;
	private volatile boolean stopped;
	private volatile boolean failed;
	private volatile int current;
	private int count = 1;

	public final void initialize() {
		stopTest();
		progress.setValue(new TestProgress(0));
	}

	public final LiveData<ConnectionTestResult> getStatus() {
		return status;
	}

	public final LiveData<TestProgress> getProgress() {
		return progress;
	}

	public final LiveData<Boolean> getResult() {
		return result;
	}

	public final void startTest() {
		stopTest();
		stopped = false;
		failed = false;
		String host = SipAccountSettings.getSipServerIp();
		final BaseConnectionTest[] tests = {
				new HttpsConnectionTest(this, ServerUrls.getBaseUrl()),
				new SipTlsConnectionTest(this, host, SipAccountSettings.getSipServerPort()),
				new UdpConnectionTest(this, host) };
		count = tests.length;
		runner = new Thread(new Runnable() {
			@Override
			public void run() {
				for (int i = 0; i < tests.length; i++) {
					if (stopped || runner != Thread.currentThread()) {
						return;
					}
					current = i;
					tests[i].run();
				}
				if (!stopped && runner == Thread.currentThread()) {
					result.postValue(!failed);
				}
			}
		}, "ConnectionTestViewModel");
		runner.start();
	}

	public final void stopTest() {
		stopped = true;
		if (runner != null) {
			runner.interrupt();
			runner = null;
		}
	}

	// Leaves the wizard: the tests stop and the configuration goes back to its defaults.
	public final void reset() {
		stopTest();
		AppPreferences.getInstance().setDefaults();
	}

	@Override
	public final void onTestState(int testType, int state, String detail) {
		if (state == 2 || state == 3) {
			failed = true;
		}
		status.postValue(new ConnectionTestResult(testType, state, detail));
	}

	@Override
	public final void onTestProgress(int testType, int percent) {
		progress.postValue(new TestProgress((current * 100 + Math.min(100, Math.max(0, percent))) / count));
	}

	@Override
	protected final void onCleared() {
		stopTest();
	}
}
