/*
 * Runs one provisioning HTTP request on the shared executor and relays its outcome to a
 * ProvisioningManager. startRequest first resets the call state machine to its idle state, then
 * submits a task that builds an HttpConnector with this handler as listener. The last submitted
 * task is kept so that cancelRequest can remove it and onFailure can log its URL. Responses pass
 * straight through, and failures are flattened into one text message.
 */
package app.registration;

import app.callback.ProvisioningManager;
import app.callstate.CallStateMachine;
import app.callstate.InvalidLicenseStatus;
import app.context.PushManager;
import app.executor.ExecutorManager;
import app.executor.NamedTask;
import app.invite.HttpConnector;
import app.invite.HttpUtil;
import app.invite.ResponseListener;
import app.log.Log2;

import java.util.HashMap;
import java.util.logging.Level;

public final class RegistrationRequestHandler implements ResponseListener {
    /**
     * Always a ProvisioningManager, which makes the casts in the callbacks hold.
     */
    private ProvisioningListener listener;
    /**
     * The most recently submitted request, or null before startRequest has run.
     */
    private NamedTask task;

    /**
     * Executor task whose name is its own URL.
     */
    final class PostRequestTask extends NamedTask {
        String url;

        PostRequestTask(String str) {
            this.url = str;
        }

        @Override
        public final void doWork() {
            // Sends no parameters; this handler receives the connector's callbacks.
            new HttpConnector(this.url, new HashMap(), RegistrationRequestHandler.this).execute();
        }

        @Override
        public final String getTaskName() {
            return this.url;
        }
    }

    public RegistrationRequestHandler(ProvisioningManager provisioningManager) {
        this.listener = provisioningManager;
    }

    /**
     * Removes the pending task from the executor pool if it is still queued; exceptions from the
     * removal are only logged as a warning.
     */
    public final void cancelRequest() {
        NamedTask namedTask = this.task;
        if (namedTask != null) {
            try {
                ExecutorManager.getInstance().getPool().remove(namedTask);
            } catch (Exception e) {
                Log2.logAt(Level.WARNING, "can't stop current task");
            }
        }
    }

    @Override
    public final void onBegin() {
    }

    @Override
    public final void onEnd() {
    }

    @Override
    public final void onFailure(int i, Exception exc, byte[] bArr) {
        // Joins body and exception text with a newline; for example a body of "bad" and a message
        // of "timeout" give "bad\ntimeout".
        String str = new String(bArr);
        String message = exc.getMessage();
        StringBuilder sb = new StringBuilder(str);
        sb.append("\n");
        sb.append(message);
        // The cast holds because startRequest is the only place that assigns task.
        HttpUtil.logFailure(((PostRequestTask) this.task).url, exc);
        ((ProvisioningManager) this.listener).onError(sb.toString());
    }

    @Override
    public final void onResponse(int i, byte[] bArr) {
        ((ProvisioningManager) this.listener).onResponse(i, bArr);
    }

    public final void startRequest(String str) {
        // The call state is reset only when a call state machine exists; the request is submitted
        // either way.
        CallStateMachine callStateMachine = PushManager.callManager;
        if (callStateMachine != null) {
            InvalidLicenseStatus invalidLicenseStatus = callStateMachine.idleState;
            invalidLicenseStatus.reset();
            callStateMachine.setStatus(invalidLicenseStatus);
        }
        PostRequestTask postRequestTask = new PostRequestTask(str);
        this.task = postRequestTask;
        ExecutorManager.getInstance().submit(postRequestTask);
    }
}
