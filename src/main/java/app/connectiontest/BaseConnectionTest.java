package app.connectiontest;

import app.diagnostics.TestContext;
import app.log.Log2;

public abstract class BaseConnectionTest implements Runnable {
	protected int testType;
	private final TestContext context;
	private final int timeoutMs;
	private Exception failure;

	protected BaseConnectionTest(TestContext context, int timeoutMs) {
		this.context = context;
		this.timeoutMs = timeoutMs;
	}

	public abstract void runTest() throws Exception;

	public abstract String getAddress();

	public final int getTestType() {
		return testType;
	}

	protected final void setProgress(int percent) {
		context.onTestProgress(testType, percent);
	}

	// Runs the test on its own thread and reports running, then ok, error or timeout.
	@Override
	public final void run() {
		context.onTestState(testType, 1, getAddress());
		Thread worker = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					runTest();
				} catch (Exception e) {
					failure = e;
				}
			}
		}, "ConnectionTest-" + testType);
		worker.start();
		try {
			worker.join(timeoutMs);
		} catch (InterruptedException e) {
			worker.interrupt();
			Thread.currentThread().interrupt();
		}
		int state;
		if (worker.isAlive()) {
			worker.interrupt();
			state = 2;
		} else if (failure != null) {
			Log2.logError("Connection test " + testType + " failed", failure);
			state = 3;
		} else {
			state = 4;
		}
		context.onTestState(testType, state, getAddress());
	}
}
