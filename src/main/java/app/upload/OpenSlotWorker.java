/*
 * Posts a MessageXmlBuilder's XML to the file server's openSlot endpoint on a background executor
 * and retries after connection failures. The worker is its own response listener, so onFailure and
 * onResponse drive the loop. start sends with no delay, each failure resends after 1000 ms, and
 * the outcome reaches the ResultListener through onComplete or onError.
 */
package app.upload;

import android.util.Log;

import app.config.ServerUrls;
import app.context.AppPreferences;
import app.core.ForegroundTracker;
import app.crash.SipSettingsHelper;
import app.executor.ExecutorManager;
import app.executor.NamedTask;
import app.invite.ResponseListener;
import app.log.Log2;
import net.melsatia.ResultListener;

public final class OpenSlotWorker implements ResponseListener {
    private final MessageXmlBuilder request;
    private final ResultListener callback;
    /**
     * Counts failed attempts since start, but only those that happen while ForegroundTracker
     * reports the app is not in the foreground.
     */
    private int retryCounter = 0;
    /**
     * Set when a request is handed to AuthenticatedHttpRequest and cleared on a response or on
     * giving up. Only toString reads it.
     */
    private boolean running;

    /**
     * Shared by every worker; each getTaskName call increments it, so task names are numbered
     * across all instances.
     */
    private static int workerCount;

    public OpenSlotWorker(MessageXmlBuilder request, ResultListener listener,
            boolean flag) {
        this.callback = listener;
        this.request = request;
    }

    private void sendRequest(final int delay) {
        AppPreferences.getInstance().getSettingsManager().getClass();

        final StringBuffer url = new StringBuffer(ServerUrls.getBaseUrl());
        url.append("message/v2/openSlot/");

        // The XML is rebuilt on every attempt, so the encrypted attributes are produced again for
        // each retry; a null from toXml is passed on as the body.
        final String xml = request.toXml();

        NamedTask task = new NamedTask() {
            @Override
            public final void doWork() {
                if (delay > 0) {
                    Log2.logAt(Log2.debugLevel,
                        "Sleep before new request...");
                    SipSettingsHelper.sleep(delay);
                }

                Log2.logAt(Log2.debugLevel,
                    "Start new request with retryCounter " + retryCounter);

                Log.e("sb.toString", url.toString());
                AuthenticatedHttpRequest request = new AuthenticatedHttpRequest(
                    url.toString(), OpenSlotWorker.this, xml);
                running = true;
                request.execute();
            }

            @Override
            public final String getTaskName() {
                return "FileOpenSlotRequestWorker " + ++workerCount;
            }
        };

        ExecutorManager.getInstance().submit(task);
    }

    @Override
    public final void onFailure(int errorCode, Exception exception, byte[] responseBody) {
        if (!ForegroundTracker.getInstance().isInForeground()) {
            retryCounter++;
        }

        // Gives up exactly when the counter reaches 5, for example on the fifth failure counted
        // while in the background; any failure that leaves it below 5 resends.
        if (retryCounter == 5) {
            Log2.logAt(Log2.warningLevel,
                "Unable to contact file server after " + retryCounter + " attempts");
            running = false;
            callback.onError(errorCode, exception.getMessage());
        } else {
        Log2.logAt(Log2.debugLevel, "Retry after connection error");
            sendRequest(1000);
        }
    }

    @Override
    public final void onResponse(int statusCode, byte[] responseBody) {

        Log.e("responsecode", statusCode+"!");
        running = false;

        // Only 204 counts as success; any other status, including other 2xx codes, sends the body
        // decoded with the platform charset to onError.
        if (statusCode == 204) {
            callback.onComplete();
        } else {
            String body = new String(responseBody);
            new Exception("Server Error");
            callback.onError(statusCode, body);
        }
    }

    public final void start() {
        retryCounter = 0;
        sendRequest(0);
    }

    @Override
    public final String toString() {
        return "FileOpenSlotRequestWorker - REQUEST = " + "POST" + " - isRunning = " + running;
    }

	@Override
	public final void onBegin() {
	}

	@Override
	public final void onEnd() {
	}
}
