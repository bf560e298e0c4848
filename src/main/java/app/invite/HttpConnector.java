/*
 * Runs one HTTPS request per instance and reports the outcome to a ResponseListener. execute opens
 * the connection through openConnection3, which picks the socket factory from the SSL pinning and
 * mutual-authentication state, then optionally posts the parameters as a form body, reads the
 * reply and routes it to onResponse or onFailure. A 400 or 495 status or a handshake failure
 * restarts mutual authentication or the pinning flow instead, when either is active. The
 * connection field is shared between openConnection3 and execute, so openConnection3 must run
 * first.
 */
package app.invite;

import android.net.http.SslCertificate;


import app.config.ConnectionSettings;
import app.connectiontest.SslPinningManager;
import app.crash.SipSettingsHelper;
import app.info.AppInfo;
import app.log.Log2;
import app.context.AppPreferences;

import com.garvirio.android.PrivateDroidApplication;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class HttpConnector {

    protected String url;
    protected ResponseListener listener;
    /**
     * Set by openConnection3 and disconnected in execute's finally block; null until
     * openConnection3 gets past openConnection.
     */
    protected HttpsURLConnection connection;
    private final Map<String,String> params;
    private boolean hasParams;
    private final SipSettingsHelper settings = SipSettingsHelper.getInstance();

    /**
     * Keeps the given map reference itself, so entries changed before execute are what gets
     * posted; hasParams becomes true only for a non-null, non-empty map.
     */
    public HttpConnector(String url, HashMap<String,String> params, ResponseListener listener){
        this.url = url;
        this.params = params;
        this.listener = listener;
        if (params != null && params.size() > 0) {
            this.hasParams = true;
        }
    }

    /**
     * Builds a TLS context whose trust managers are initialised from the Android Keystore;
     * openConnection3 uses it while pinning is active. Any failure to load the store or build the
     * context is rethrown as an IOException wrapping the cause.
     */
    public static SSLContext createTrustContext() throws IOException {
        KeyStore trustStore = null;
        try {
            trustStore = KeyStore.getInstance("AndroidKeyStore");
            trustStore.load(null, null);
        } catch (Exception e) {
            e.printStackTrace();
            throw new IOException(e);
        }
        String defaultAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
        TrustManagerFactory tmf = null;
        try {
            tmf = TrustManagerFactory.getInstance(defaultAlgorithm);
            tmf.init(trustStore);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, tmf.getTrustManagers(), null);
            return context;
        } catch (NoSuchAlgorithmException | KeyStoreException | KeyManagementException e) {
            e.printStackTrace();
            throw new IOException(e);
        }
    }

    /**
     * Builds the socket factory for mutual authentication: server certificates from one private
     * app file become the trust set, and a PKCS12 client key store from another private file
     * supplies the key managers. The text from getLocality() of the current auth data serves as
     * both the store password and the key password.
     */
    public static SSLSocketFactory createSocketFactory() throws KeyStoreException, KeyManagementException,
            NoSuchAlgorithmException, CertificateException, IOException, UnrecoverableKeyException {

        final String p12FileName = MutualAuthManager.getInstance().p12FileName;
        final String serverCertName = MutualAuthManager.getInstance().serverCertName;

        final KeyStore ksServerCert = KeyStore.getInstance("BKS");
        ksServerCert.load(null, null);
        BufferedInputStream bis;
        bis = new BufferedInputStream(PrivateDroidApplication.getContext().openFileInput(serverCertName));
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        // Reads every concatenated X.509 certificate in the file; each is stored under its subject
        // common name, so two certificates with the same name leave only the last one.
        while (bis.available() > 0) {
            java.security.cert.Certificate cert = cf.generateCertificate(bis);
            SslCertificate sslCertificate = new SslCertificate((X509Certificate) cert);
            ksServerCert.setCertificateEntry(sslCertificate.getIssuedTo().getCName(), cert);
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
        tmf.init(ksServerCert);
        TrustManager[] trustManagers = tmf.getTrustManagers();

        KeyStore ks = KeyStore.getInstance("PKCS12");
        InputStream input = PrivateDroidApplication.getContext().openFileInput(p12FileName);
        ks.load(input, MutualAuthManager.getInstance().getAuthData().getLocality().toCharArray());

        final KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, MutualAuthManager.getInstance().getAuthData().getLocality().toCharArray());
        final KeyManager[] kms = kmf.getKeyManagers();

        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kms, trustManagers, null);
        return ctx.getSocketFactory();
    }

    /**
     * Returns an empty array for a null stream or when reading fails; if only close fails, the
     * bytes already read are still returned. This lets callers pass getErrorStream() directly.
     */
    protected static byte[] readStreamSafely(final InputStream input) {
        byte[] result = new byte[0];
        if (input == null) {
            return result;
        }
        try {
            result = readStream(input);
            input.close();
        } catch (IOException e) {

        }
        return result;
    }

    /**
     * Copies to end of stream in 1 KB chunks and leaves closing to the caller.
     */
    protected static byte[] readStream(final InputStream input) throws IOException {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int length;
        while ((length = input.read(buffer)) != -1) {
            result.write(buffer, 0, length);
        }
        return result.toByteArray();
    }


    /**
     * Only logs while the application still needs account registration. onBegin and onEnd are both
     * fired right after the connection is opened, before any body is sent or response read, so
     * they don't bracket the network exchange.
     */
    public void execute() {

        byte[] result = new byte [0];

            if(!PrivateDroidApplication.needsAccountRegistration()) {
            InputStream in = null;
            BufferedOutputStream out = null;
            // Stays -1 when the failure comes before a status line is read, and that value is then
            // passed to onFailure.
            int responseCode = -1;
            Exception exception = null;
            try {
                openConnection3();
                listener.onBegin();

                listener.onEnd();

                //send post data
                if(hasParams) {
                    connection.setDoOutput(true);
                    connection.setDoInput(true);
                    // Zero requests the default chunk size, so the body is streamed without a
                    // Content-Length header.
                    connection.setChunkedStreamingMode(0);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    connection.setRequestProperty("charset", "utf-8");
                    out = new BufferedOutputStream(connection.getOutputStream());

                    // Builds the form body in the map's iteration order; for example {name: "a b",
                    // id: "7"} may become name=a+b&id=7, since URLEncoder turns spaces into plus
                    // signs. A null key or value throws and ends in onFailure.
                    StringBuilder result1 = new StringBuilder();
                    for(Map.Entry<String, String> entry : params.entrySet()) {
                        if (result1.toString().length() != 0) {
                            result1.append("&");
                        }
                        result1.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                        result1.append("=");
                        result1.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                    }

                    out.write(result1.toString().getBytes(StandardCharsets.UTF_8));
                    out.flush();
                }
                responseCode = connection.getResponseCode();
                // A 400 or 495 status counts as a certificate problem only while the matching TLS
                // mode is active; mutual authentication is checked first, so it wins when both are
                // on, and the body is then never read.
                boolean isResponseNeedMaAction = ((responseCode == 400 || responseCode == 495) && MutualAuthManager.getInstance().isAuthenticated());

                if(isResponseNeedMaAction){
                    MutualAuthManager.getInstance().startAuthentication(2);
                } else {
                    boolean isResponseNeedSslPinningActionReset = ((responseCode == 400 || responseCode == 495) && SslPinningManager.getInstance().isSslPinned());
                    if (isResponseNeedSslPinningActionReset) {
                        resetSslState();
                    } else {
                        in = new BufferedInputStream(connection.getInputStream());
                        result = readStream(in);
                        in.close();
                        listener.onResponse(responseCode, result);
                    }

                }

            }catch (SSLHandshakeException e) {
                // Same priority as the 400/495 check: restart mutual authentication, else restart
                // pinning, else report an ordinary failure with the still-empty result.
                if (MutualAuthManager.getInstance().isAuthenticated()) {
                    Log2.logAt(Level.INFO, "SSL_MA SSLHandshakeException ERROR " + e.getLocalizedMessage());
                    MutualAuthManager.getInstance().startAuthentication(2);
                } else if (SslPinningManager.getInstance().isSslPinned()) {
                    Log2.logAt(Level.INFO, "SSL_PIN SSLHandshakeException ERROR " + e.getLocalizedMessage());
                    resetSslState();
                } else {
                    logFailure(responseCode, "HttpConnector", e);
                    listener.onFailure(responseCode, e, result);
                }
            }catch (FileNotFoundException e) {
                // HttpURLConnection throws FileNotFoundException from getInputStream for statuses
                // such as 404, so the error body is delivered as a normal response with the status
                // already read.
                listener.onResponse(responseCode, readStreamSafely(connection.getErrorStream()));
            } catch (Exception e) {
                exception = e;
                logFailure(responseCode, "HttpConnector", exception);
                // result is non-empty only if the whole body was read before the failure, for
                // example when close or onResponse throws; that body is then reported instead of
                // the error stream.
                if (result.length != 0) {
                    listener.onFailure(responseCode, exception, result);
                } else {
                    // connection is null when openConnection3 failed before opening it, for
                    // example on a malformed URL or when the cast to HttpsURLConnection fails.
                    listener.onFailure(responseCode, exception, readStreamSafely(connection == null ? null : connection.getErrorStream()));
                }
            } finally {
                // On success in is already closed; this covers exceptions thrown between opening
                // and closing it.
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ioe) {
                    }
                }

                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException ioe) {
                    }
                }

                if (connection != null) {
                    connection.disconnect();
                }
            }

        } else {
            Log2.logAt(Log2.infoLevel, "request to " + url +" is waiting for SSL setup");
        }

    }

    /**
     * Uses the configured timeout in milliseconds for both connect and read, so a setting of 30
     * seconds gives 30000. Redirects are not followed and caches are bypassed.
     */
    protected final void openConnection3() throws IOException {
        AppPreferences.getInstance().getSettingsManager().getConfig().getConnectionSettings().getClass();
        int timeout = 1000 * ConnectionSettings.getTimeoutSeconds();

        URL urlObj = new URL(url);

        // The cast fails for a plain http URL, so only https URLs get through.
        connection = (HttpsURLConnection)urlObj.openConnection();
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        HttpUtil.getInstance();
        AppInfo.getInstance().getClass();
        // With pinning enabled, a pinned state switches the connection to the keystore-backed
        // trust context, while an unpinned state starts the pinning flow and lets this request
        // continue with the default socket factory.
        boolean isSslPinned = settings.isSslPinningEnabled() && SslPinningManager.getInstance().isSslPinned();
        boolean isSslPinnedRecycling = settings.isSslPinningEnabled() && !SslPinningManager.getInstance().isSslPinned();
        if(isSslPinned) {
            SSLContext context = createTrustContext();
            if(context!=null) {
                connection.setSSLSocketFactory(context.getSocketFactory());
            }
        } else {
            if(isSslPinnedRecycling){
                resetSslState();
            }
        }

        // Runs after the pinning step, so the client-certificate factory replaces any pinning
        // factory; if building it fails, the exception is only printed and the connection keeps
        // whichever factory it had.
        if(MutualAuthManager.getInstance().isAuthenticated()){
            try {
                connection.setSSLSocketFactory(createSocketFactory());

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Logs the module name, url and response code on separate lines together with the exception.
     */
    protected final void logFailure(int responseCode, String module, Exception exception) {
        Log2.logError(new StringBuilder(module).append(" exception\n  url: ").append(url).append("\n  Response code: ").append(responseCode).append("\n").toString(), exception);
    }

    /**
     * Static so execute, openConnection3 and other classes share one way to restart SSL pinning.
     */
    public static void resetSslState(){
        SslPinningManager.getInstance().startPinningFlow();
    }
}
