/*
 * Runs the self-registration exchange with the server: OTP request, OTP check, account creation,
 * registration and an activation check. Each public starter creates a named task, stores it in
 * task and submits it to the shared executor. PostConnector or HttpConnector then reports back to
 * this object's ResponseListener methods. Those methods use the stored task's name to choose which
 * SelfRegistrationController callback receives the status, progress or body. The activation check
 * runs on its own thread with a private listener and leaves task untouched.
 */
package app.registration;

import com.garvirio.beta.R;

import app.callback.SelfRegistrationController;
import app.config.ConnectionSettings;
import app.config.ServerUrls;
import app.config.SipAccountSettings;
import app.context.AppPreferences;
import app.core.StringCipher;
import app.executor.ExecutorManager;
import app.executor.NamedTask;
import app.info.AppInfo;
import app.invite.HttpConnector;
import app.invite.HttpUtil;
import app.invite.NetworkMonitor;
import app.invite.ResponseListener;
import app.log.Log2;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.HashMap;
import java.util.logging.Level;

import javax.net.ssl.HttpsURLConnection;

public final class SelfRegistration implements ResponseListener {
    /**
     * Read once in the constructor; the OTP and account tasks build their URLs from it, while the
     * registration tasks read ServerUrls.getBaseUrl() afresh each time.
     */
    private String baseUrl;
    private HttpCallback listener;
    private ServerUrls serverConfig;
    /**
     * Last submitted task. Every callback reads its name, so a request that finishes after a newer
     * one was submitted is routed under the newer task's name.
     */
    private NamedTask task;

    /**
     * Sends the encrypted phone number to the ask_otp endpoint.
     */
    final class AskOtpTask extends NamedTask {
        private String phoneNumber;

        AskOtpTask(String str) {
            this.phoneNumber = str;
        }

        @Override
        public final void doWork() {
            // If encryption throws, the request still goes out, with an empty body.
            String str = "";
            try {
                str = StringCipher.encryptWithRandomIv(this.phoneNumber);
            } catch (Exception unused) {
            }
            try {
                SelfRegistration.this.getClass();
                // The ciphertext string is sent as its UTF-8 bytes, and this object receives all
                // callbacks.
                new PostConnector(SelfRegistration.this.baseUrl.concat("SelfRegistration/ask_otp"), str.getBytes("utf-8"), SelfRegistration.this).execute();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        @Override
        public final String getTaskName() {
            return "SelfRegistration/ask_otp";
        }
    }

    /**
     * Same flow as AskOtpTask, but sends the encrypted OTP to check_otp.
     */
    final class CheckOtpTask extends NamedTask {
        private String otp;

        CheckOtpTask(String str) {
            this.otp = str;
        }

        @Override
        public final void doWork() {
            String str = "";
            try {
                str = StringCipher.encryptWithRandomIv(this.otp);
            } catch (Exception unused) {
            }
            try {
                SelfRegistration.this.getClass();
                new PostConnector(SelfRegistration.this.baseUrl.concat("SelfRegistration/check_otp"), str.getBytes("utf-8"), SelfRegistration.this).execute();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        @Override
        public final String getTaskName() {
            return "SelfRegistration/check_otp";
        }
    }

    /**
     * Same flow as AskOtpTask, but sends the phone number to createaccount.
     */
    final class CreateAccountTask extends NamedTask {
        private String phoneNumber;

        CreateAccountTask(String str) {
            this.phoneNumber = str;
        }

        @Override
        public final void doWork() {
            String str = "";
            try {
                str = StringCipher.encryptWithRandomIv(this.phoneNumber);
            } catch (Exception unused) {
            }
            try {
                SelfRegistration.this.getClass();
                new PostConnector(SelfRegistration.this.baseUrl.concat("SelfRegistration/createaccount"), str.getBytes("utf-8"), SelfRegistration.this).execute();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        @Override
        public final String getTaskName() {
            return "SelfRegistration/createaccount";
        }
    }

    /* POSTs a JSON body over HTTPS and reports the result to the given listener. */
    public static final class PostConnector {
        /**
         * Receives begin, end, response and failure events for this request.
         */
        protected ResponseListener callback;
        protected byte[] data;
        /**
         * Null until openConnection2 succeeds; the error paths check for this.
         */
        protected HttpsURLConnection hc;
        protected String url;

        /**
         * The listener parameter is typed as SelfRegistration, so only this class can drive the
         * connector.
         */
        public PostConnector(String str, byte[] bArr, SelfRegistration selfRegistration) {
            this.url = str;
            this.callback = selfRegistration;
            this.data = bArr;
        }

        /**
         * Runs the request synchronously on the calling thread and always ends with exactly one
         * onResponse or onFailure call.
         */
        public final void execute() {
            byte[] response = new byte[0];
            InputStream in = null;
            BufferedOutputStream out = null;
            // Stays -1 when the failure happens before a status is read.
            int responseCode = -1;
            try {
                openConnection2();
                // onEnd fires before onBegin, so registration progress is reported as 20, then 40,
                // and 60 after a 200 response.
                this.callback.onEnd();
                this.callback.onBegin();
                this.hc.setDoOutput(true);
                this.hc.setDoInput(true);
                // A length of 0 selects the default chunk size, so the body is streamed rather
                // than buffered to compute a length.
                this.hc.setChunkedStreamingMode(0);
                this.hc.setRequestProperty("Content-Type", "application/json; utf-8");
                this.hc.setRequestProperty("charset", "utf-8");
                this.hc.setRequestMethod("POST");
                out = new BufferedOutputStream(this.hc.getOutputStream());
                out.write(this.data);
                out.flush();
                // The status is read before the body, so later exception paths can still report
                // it.
                responseCode = this.hc.getResponseCode();
                in = new BufferedInputStream(this.hc.getInputStream());
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[1024];
                // Reads the whole body in 1024-byte chunks until end of stream.
                while (true) {
                    int read = in.read(chunk);
                    if (read == -1) {
                        break;
                    }
                    buffer.write(chunk, 0, read);
                }
                response = buffer.toByteArray();
                in.close();
                // If the listener throws here, the general catch sees a non-empty response and
                // reports onFailure with that body.
                this.callback.onResponse(responseCode, response);
            } catch (FileNotFoundException e) {
                // error status: hand the error body to the listener as a normal response
                InputStream errorStream = this.hc.getErrorStream();
                // The error body stays empty when the connection offers no error stream or reading
                // it fails.
                byte[] errorBody = new byte[0];
                if (errorStream != null) {
                    try {
                        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                        byte[] chunk = new byte[1024];
                        while (true) {
                            int read = errorStream.read(chunk);
                            if (read == -1) {
                                break;
                            }
                            buffer.write(chunk, 0, read);
                        }
                        errorBody = buffer.toByteArray();
                        errorStream.close();
                    } catch (IOException ignored) {
                    }
                }
                // responseCode already holds the status read before getInputStream threw.
                this.callback.onResponse(responseCode, errorBody);
            } catch (Exception e) {
                // Any other exception, including a ClassCastException from a non-HTTPS URL, is
                // logged with the URL and status.
                Log2.logError("HttpConnector exception\n  url: " + this.url + "\n  Response code: " + responseCode + "\n", e);
                // A non-empty response means the body was read before the exception, so that body
                // is passed on.
                if (response.length != 0) {
                    this.callback.onFailure(responseCode, e, response);
                } else {
                    // Example: if opening the connection fails, hc is null and the listener gets
                    // onFailure(-1, e, empty array).
                    InputStream errorStream = this.hc != null ? this.hc.getErrorStream() : null;
                    byte[] errorBody = new byte[0];
                    if (errorStream != null) {
                        try {
                            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                            byte[] chunk = new byte[1024];
                            while (true) {
                                int read = errorStream.read(chunk);
                                if (read == -1) {
                                    break;
                                }
                                buffer.write(chunk, 0, read);
                            }
                            errorBody = buffer.toByteArray();
                            errorStream.close();
                        } catch (IOException ignored) {
                        }
                    }
                    // The error body, when one could be read, is passed on; otherwise an empty
                    // array is.
                    this.callback.onFailure(responseCode, e, errorBody);
                }
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ignored) {
                    }
                }
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException ignored) {
                    }
                }
                // Disconnect runs on every path, after both streams are closed.
                HttpsURLConnection connection = this.hc;
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        /**
         * Opens the connection with identical connect and read timeouts and with redirects and
         * caches disabled.
         */
        final void openConnection2() throws IOException {
            AppPreferences.getInstance().getSettingsManager().getConfig().getConnectionSettings().getClass();
            // Seconds are converted to milliseconds, for example 30 becomes 30000.
            int timeoutMillis = ConnectionSettings.getTimeoutSeconds() * 1000;
            // The cast requires an https URL.
            this.hc = (HttpsURLConnection) new URL(this.url).openConnection();
            this.hc.setConnectTimeout(timeoutMillis);
            this.hc.setReadTimeout(timeoutMillis);
            // A 3xx reply comes back as its own status instead of being followed.
            this.hc.setInstanceFollowRedirects(false);
            this.hc.setUseCaches(false);
            HttpUtil.getInstance().getClass();
            AppInfo.getInstance().getClass();
        }
    }

    /**
     * Uses HttpConnector with a platform=android parameter, under the same task name as
     * RegistrationTask, so both are handled identically in the callbacks.
     */
    final class PlatformRegistrationTask extends NamedTask {
        @Override
        public final void doWork() {
            HashMap hashMap = new HashMap();
            hashMap.put("platform", "android");
            ServerUrls serverUrls = SelfRegistration.this.serverConfig;
            serverUrls.getClass();
            new app.invite.HttpConnector(ServerUrls.getBaseUrl() + "SelfRegistration/registration", hashMap, SelfRegistration.this).execute();
        }

        @Override
        public final String getTaskName() {
            return "SelfRegistration/registration";
        }
    }

    final class RegistrationTask extends NamedTask {
        @Override
        public final void doWork() {
            ServerUrls serverUrls = SelfRegistration.this.serverConfig;
            serverUrls.getClass();
            // Posts an empty body to the registration endpoint.
            new PostConnector(ServerUrls.getBaseUrl() + "SelfRegistration/registration", new byte[0], SelfRegistration.this).execute();
        }

        @Override
        public final String getTaskName() {
            return "SelfRegistration/registration";
        }
    }

    public SelfRegistration(HttpCallback httpCallback) {
        AppPreferences.getInstance().getSettingsManager().getClass();
        // Captures the base URL at construction; later configuration changes do not reach baseUrl.
        this.baseUrl = ServerUrls.getBaseUrl();
        this.serverConfig = AppPreferences.getInstance().getSettingsManager();
        this.listener = httpCallback;
    }

    /**
     * The task is stored before submission so that callbacks can look up its name.
     */
    public final void askOtp(String str) {
        AskOtpTask askOtpTask = new AskOtpTask(str);
        this.task = askOtpTask;
        ExecutorManager.getInstance().submit(askOtpTask);
    }

    /**
     * The first argument is sent as "c" and the second as "u"; the result goes only to the logs
     * and to setRegistered, never through the shared callbacks.
     */
    public final void checkAccountActivation(final String str, final String str2) {
        Log2.logAt(Log2.infoLevel, "SelfRegistration.checkAccountActivation()");
        new Thread("checkAccountActivation") {
            @Override
            public final void run() {
                HashMap hashMap = new HashMap();
                hashMap.put("u", str2);
                hashMap.put("c", str);
                AppPreferences.getInstance().getSettingsManager().getClass();
                String url = ServerUrls.getBaseUrl() + "SelfRegistration/check-account-activation";
                // A private listener, so this request neither reads nor replaces task.
                new HttpConnector(url, hashMap, new ResponseListener() {
                    @Override
                    public final void onBegin() {
                    }

                    @Override
                    public final void onEnd() {
                    }

                    @Override
                    public final void onFailure(int i, Exception exc, byte[] bArr) {
                        Log2.logError("SelfRegistration.checkAccountActivation() onHttpConnectorFailure responseCode: " + i, exc);
                    }

                    @Override
                    public final void onResponse(int i, byte[] bArr) {
                        if (i == 200) {
                            Log2.logAt(Log2.infoLevel, "SelfRegistration.checkAccountActivation() - get 200 - All OK!");
                            try {
                                // response body has the form key=virtualPhoneNumber
                                String[] parts = new String(bArr, "UTF-8").split("=");
                                // Example: a body of "n=12345" stores "12345"; a body without "="
                                // stores nothing, but setRegistered is still called.
                                if (parts.length >= 2) {
                                    SipAccountSettings sipAccountSettings = AppPreferences.getInstance().getSettingsManager().getConfig().getSipAccount();
                                    String virtualPhoneNumber = parts[1];
                                    sipAccountSettings.getClass();
                                    // Stores the value under the
                                    // SipAccountSettings.virtualPhoneNumber name through
                                    // AppPreferences.put.
                                    AppPreferences.getInstance().put(virtualPhoneNumber, "SipAccountSettings.virtualPhoneNumber");
                                }
                            } catch (UnsupportedEncodingException e) {
                                Log2.logError("Unable to save virtualPhoneNumber", e);
                            }
                            ((SelfRegistrationController) SelfRegistration.this.listener).setRegistered();
                        } else {
                            // Non-200 statuses and connection failures are only logged; the
                            // controller hears nothing.
                            Log2.logAt(Log2.errorLevel, "SelfRegistration.checkAccountActivation() - return code is " + i);
                        }
                    }
                }).execute();
            }
        }.start();
    }

    public final void checkOtp(String str) {
        CheckOtpTask checkOtpTask = new CheckOtpTask(str);
        this.task = checkOtpTask;
        ExecutorManager.getInstance().submit(checkOtpTask);
    }

    public final void createAccount(String str) {
        CreateAccountTask createAccountTask = new CreateAccountTask(str);
        this.task = createAccountTask;
        ExecutorManager.getInstance().submit(createAccountTask);
    }

    /**
     * Only registration tasks report progress; the other tasks ignore this event.
     */
    @Override
    public final void onBegin() {
        String taskName = this.task.getTaskName();
        taskName.getClass();
        if (taskName.equals("SelfRegistration/registration")) {
            ((SelfRegistrationController) this.listener).onHttpConnectionSuccess(40, -1, this.task.getTaskName());
        }
    }

    @Override
    public final void onEnd() {
        String taskName = this.task.getTaskName();
        taskName.getClass();
        if (taskName.equals("SelfRegistration/registration")) {
            ((SelfRegistrationController) this.listener).onHttpConnectionSuccess(20, -1, this.task.getTaskName());
        }
    }

    /**
     * Registration failures pass the body and exception through in full. For other tasks only a
     * code is sent: -2 when no network is available, otherwise the status.
     */
    @Override
    public final void onFailure(int i, Exception exc, byte[] bArr) {
        // exc is null when onResponse forwards a non-200 registration reply, which logs as "null".
        Log2.logAt(Level.WARNING, " error :" + exc);
        String taskName = this.task.getTaskName();
        taskName.getClass();
        if (!taskName.equals("SelfRegistration/registration")) {
            if (!NetworkMonitor.hasNetworkConnection()) {
                ((SelfRegistrationController) this.listener).onHttpError(-2, this.task.getTaskName());
            } else {
                ((SelfRegistrationController) this.listener).onHttpError(i, this.task.getTaskName());
            }
        } else {
            ((SelfRegistrationController) this.listener).onHttpConnectionFailure(i, bArr, exc, this.task.getTaskName());
        }
    }

    /**
     * Maps the task name to a case number, then hands the raw status to the matching controller
     * method; error statuses arrive here as well.
     */
    @Override
    public final void onResponse(int i, byte[] bArr) {
        try {
            String taskName = this.task.getTaskName();
            int c = -1;
            switch (taskName) {
                case "SelfRegistration/ask_otp":
                    c = 0;
                    break;
                case "SelfRegistration/createaccount":
                    c = 1;
                    break;
                case "SelfRegistration/check_otp":
                    c = 2;
                    break;
                case "SelfRegistration/changenumber":
                    c = 3;
                    break;
                case "SelfRegistration/registration":
                    c = 4;
                    break;
                default:
                    break;
            }
            // The OTP and account cases forward the status unchanged and leave interpretation to
            // the controller.
            if (c == 0) {
                ((SelfRegistrationController) this.listener).saveOtpRequested(i);
            } else if (c == 1) {
                ((SelfRegistrationController) this.listener).onAccountCreated(i);
            } else if (c == 2) {
                ((SelfRegistrationController) this.listener).postOtpError(i);
            } else if (c == 3 || c == 4) {
                StringBuilder sb = new StringBuilder("SelfRegistration.onHttpResponse() rc = ");
                sb.append(i);
                Level level = Log2.debugLevel;
                Log2.logAt(level, sb.toString());
                // Only a 200 counts as success: progress 60 is reported with the account-creation
                // text, then the body is parsed.
                if (i == 200) {
                    ((SelfRegistrationController) this.listener).onHttpConnectionSuccess(60, R.string.SELF_REGISTRATION_ACCOUNT_CREATION, this.task.getTaskName());
                    ((SelfRegistrationController) this.listener).parsePostResponse(new String(bArr));
                    return;
                }
                // Example: a 500 on registration goes to onFailure(500, null, body) and so to
                // onHttpConnectionFailure.
                onFailure(i, null, bArr);
            }
        } catch (Exception unused) {
            ((SelfRegistrationController) this.listener).onHttpError(-1, this.task.getTaskName());
        }
    }

    /**
     * The task is stored before submission so that callbacks can look up its name.
     */
    public final void register() {
        RegistrationTask registrationTask = new RegistrationTask();
        this.task = registrationTask;
        ExecutorManager.getInstance().submit(registrationTask);
    }

    public final void registerWithPlatform() {
        PlatformRegistrationTask platformRegistrationTask = new PlatformRegistrationTask();
        this.task = platformRegistrationTask;
        ExecutorManager.getInstance().submit(platformRegistrationTask);
    }
}
