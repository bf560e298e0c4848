package app.diagnostics;

// Receives what a running connection test reports: its state (1 running, 2 timeout, 3 error, 4 ok) and progress.
public interface TestContext {

	void onTestState(int testType, int state, String detail);

	void onTestProgress(int testType, int percent);
}
