/*
 * Runs one license server request and routes the result to a listener. scheduleRequest submits a
 * RequestTask to the shared executor. The task skips sending while account registration is needed,
 * sleeps any retry delay, and then starts an HTTP request whose callbacks return to this object. A
 * 200 reply is split at its first newline into an escaped signature line and a body. The body is
 * verified with SHA1withRSA against the license manager's public key and then parsed by a handler
 * chosen by request type. Failures retry up to three times, 5 seconds apart, before reaching the
 * listener's error callbacks.
 */
package app.license;

import com.garvirio.android.PrivateDroidApplication;

import app.call2.CallUtils;
import app.context.AppPreferences;
import app.executor.ExecutorManager;
import app.executor.NamedTask;
import app.invite.HttpConnector;
import app.invite.HttpUtil;
import app.invite.ResponseListener;
import app.log.Log2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;

public final class LicenseRequester implements ResponseListener {
    private LicenseManager keyProvider;
    /**
     * Request type codes: 100 and 101 are activation, 102 is status and 103 is authorization.
     */
    private int requestType = -1;
    private String serverUrl = "";
    private String rightId;
    private LicenseListener listener;
    private int retryCount = 0;
    private int retryDelay = 0;
    /**
     * Static, so all requesters share one counter; it numbers task names each time getTaskName is
     * called.
     */
    private static int requestCounter = 0;

    LicenseRequester(LicenseManager keyProvider, int requestType, String requestUrl, LicenseListener listener) {
        AppPreferences.getInstance().getSettingsManager().getClass();
        this.rightId = "";
        this.requestType = requestType;
        this.serverUrl = requestUrl;
        this.listener = listener;
        this.retryCount = 0;
        this.keyProvider = keyProvider;
        // Takes everything after the first "&rightId=" to the end of the URL, so later parameters
        // stay in it. For example, "...?a=1&rightId=42" gives "42".
        if (requestUrl.contains("&rightId=")) {
            this.rightId = requestUrl.substring(requestUrl.indexOf("&rightId=") + "&rightId=".length());
        }
    }

    @Override
    public final void onBegin() {
    }

    @Override
    public final void onEnd() {
    }

    final class RequestTask extends NamedTask {
        @Override
        public final void doWork() {
            // The task returns without sending, and nothing here reschedules it.
            if (PrivateDroidApplication.needsAccountRegistration()) {
                Log2.logAt(Log2.infoLevel, "LicenseManagerRequester.RequestTask() is Waiting for SSlAuthenticationCheck");
                return;
            }
            // The delay is 0 on the first attempt and 5000 ms once handleError schedules a retry.
            // An interrupted sleep is logged and the request still proceeds.
            if (LicenseRequester.this.retryDelay > 0) {
                try {
                    Thread.sleep((long) LicenseRequester.this.retryDelay);
                } catch (InterruptedException e) {
                    Log2.logError("LicenseManagerRequester.RequestTask()", (Throwable) e);
                }
            }
            // Passing this as the listener routes onResponse and onFailure back to this requester.
            new HttpConnector(LicenseRequester.this.serverUrl, null, LicenseRequester.this).execute();
        }

        @Override
        public final String getTaskName() {
            // Produces names such as "LICENSE-REQ-STATUS-0"; an unknown type gives "LICENSE-REQ--"
            // followed by the counter.
            StringBuilder sb = new StringBuilder();
            sb.append("LICENSE-REQ-");
            String str = "";
            int requestType = LicenseRequester.this.requestType;
            if (requestType == 100) {
                str = "ACTIVATION";
            } else if (requestType == 101) {
                str = "ACTIVATION_INIT";
            } else if (requestType == 102) {
                str = "STATUS";
            } else if (requestType == 103) {
                str = "AUTH";
            }
            sb.append(str);
            sb.append("-");
            sb.append(LicenseRequester.requestCounter++);
            return sb.toString();
        }
    }

    /**
     * Finds the first newline byte (10); the bytes before it are the signature and the bytes after
     * it are the signed message. It returns false for an empty array, when there is no newline, or
     * when the newline is the last byte, because in each case responseStart stops at 0 or at the
     * array length.
     */
    private boolean verifySignature(byte[] responseFromServer) throws IOException, NoSuchAlgorithmException, InvalidKeyException, SignatureException {
        int responseStart = 0;
        while (responseStart < responseFromServer.length) {
            responseStart++;
            if (responseFromServer[responseStart - 1] == 10) {
                break;
            }
        }
        if (responseStart <= 0 || responseStart == responseFromServer.length) {
            return false;
        }
        int messageLength = responseFromServer.length - responseStart;
        ByteArrayInputStream input = new ByteArrayInputStream(responseFromServer, 0, responseStart - 1);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Unescapes the signature line: backslash-backslash becomes a backslash, backslash-n a
        // line feed, backslash-r a carriage return and backslash-0 a zero byte. Any other escaped
        // byte keeps its backslash, and a trailing lone backslash is dropped. For example, the
        // text a\nb becomes a, a line feed, then b.
        boolean escaping = false;
        while (true) {
            int read = input.read();
            if (read == -1) {
                break;
            } else if (escaping) {
                if (read == 92) {
                    output.write(92);
                } else if (read == 110) {
                    output.write(10);
                } else if (read == 114) {
                    output.write(13);
                } else if (read == 48) {
                    output.write(0);
                } else {
                    output.write(92);
                    output.write(read);
                }
                escaping = false;
            } else if (read == 92) {
                escaping = true;
            } else {
                output.write(read);
            }
        }
        output.close();
        input.close();
        byte[] signatureBytes = output.toByteArray();
        Signature signature = Signature.getInstance("SHA1withRSA");
        this.keyProvider.getClass();
        signature.initVerify(LicenseManager.getPublicKey());
        // Only the bytes after the newline are verified, the same range onResponse later parses.
        signature.update(responseFromServer, responseStart, messageLength);
        return signature.verify(signatureBytes);
    }

    /**
     * Each of the first three failures increments retryCount and reschedules after 5000 ms, so
     * there are at most four attempts. After that the failure is logged and the code reaches the
     * listener: types 100 to 102 get onLicenseActivationError, and type 103 gets
     * onLicenseAuthorizationError with the code. The code is -1 for transport, parse and non-200
     * errors and -3 for signature problems.
     */
    private void handleError(int errorCode, Throwable cause) {
        boolean shouldRetry = this.retryCount < 3;
        if (shouldRetry) {
            this.retryCount++;
        }
        if (shouldRetry) {
            Log2.logAt(Log2.infoLevel, "LicenseRequester: Retrying attempt #" + this.retryCount);
            this.retryDelay = 5000;
            scheduleRequest();
            return;
        }
        HttpUtil.logFailure(this.serverUrl, cause);
        int requestType = this.requestType;
        if (requestType == 100 || requestType == 101 || requestType == 102) {
            this.listener.onLicenseActivationError(errorCode);
        } else if (requestType == 103) {
            if (errorCode == -3) {
                this.listener.onLicenseAuthorizationError(-3);
            } else {
                this.listener.onLicenseAuthorizationError(errorCode);
            }
        }
    }

    @Override
    public final void onFailure(int errorCode, Exception cause, byte[] rawResponse) {
        // The transport's own error code is logged, but handleError always receives -1.
        Log2.logError("LicenseManagerRequester: " + "ERROR " +
                errorCode +
                " response = " + new String(rawResponse), cause);
        handleError(-1, cause);
    }

    @Override
    public final void onResponse(int httpCode, byte[] responseFromServer) {
        // Finds the body start the same way verifySignature finds its message start.
        if (httpCode == 200) {
            int bodyStart = 0;
            while (bodyStart < responseFromServer.length) {
                bodyStart++;
                if (responseFromServer[bodyStart - 1] == 10) {
                    break;
                }
            }
            boolean validSignature = false;
            try {
                validSignature = verifySignature(responseFromServer);
            } catch (Exception signatureError) {
                Log2.logError("Error checking signature", signatureError);
                // An exception during verification is treated like an invalid signature, with code
                // -3.
                handleError(-3, signatureError);
                return;
            }
            String body = new String(responseFromServer, bodyStart, responseFromServer.length - bodyStart);
            Log2.logAt(Log2.debugLevel, "Cleaned response:\n------------------------------------\n" + body + "\n------------------------------------");
            Log2.logAt(Log2.debugLevel, "Digital signature is valid? " + validSignature);
            if (!validSignature) {
                Log2.logAt(Log2.warningLevel, "Digital signature verification failed!");
                handleError(-3, null);
                return;
            }
            // The parser handlers report to the listener themselves. A HandledError is only logged
            // and does not retry. Any other throwable retries with -1. Types outside 100 to 103
            // are ignored.
            ByteArrayInputStream content = new ByteArrayInputStream(responseFromServer, bodyStart, responseFromServer.length - bodyStart);
            try {
                int requestType = this.requestType;
                if (requestType == 100 || requestType == 101) {
                    new ActivationHandler(this.listener).parse(content);
                    return;
                } else if (requestType == 102) {
                    new StatusHandler(this.listener).parse(content);
                    return;
                } else if (requestType != 103) {
                    return;
                }
                new AuthHandler(this.listener, this.rightId).parse(content);
            } catch (StatusHandler.HandledError e) {
                Log2.logAt(Log2.warningLevel, "LicenseManagerRequester: ERROR (Handled): " + StatusHandler.HandledError.class.getName() + " " + e.getMessage() + " " + httpCode + " response = " + body);
            } catch (Throwable t) {
                Log2.logError("LicenseManagerRequester: ERROR (Handled): " + httpCode + " response = " + body, t);
                handleError(-1, t);
            }
        } else {
            // Any status other than 200 is logged with the URL and counts as a -1 failure.
            CallUtils.appendAndLog(new StringBuilder("Received a non-200-OK response: ").append(httpCode).append(" from: "), this.serverUrl, Log2.warningLevel);
            handleError(-1, null);
        }
    }

    final void scheduleRequest() {
        ExecutorManager.getInstance().submit(new RequestTask());
    }
}
