package app.invite;

import android.annotation.SuppressLint;
import android.util.Base64;

import com.garvirio.android.PrivateDroidApplication;

import app.config.SipAccountSettings;
import app.core.DateDigestUtil;
import app.log.Log2;
import app.context.AppPreferences;
import app.call.audio.AppSecurityController;
import app.connectiontest.SslPinningManager;
import app.crash.SipSettingsHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.logging.Level;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLHandshakeException;

/**
 * Base for requests signed with an HMAC over the Date header text and the body. Subclasses supply
 * the body and user agent, and every outcome is reported only through the listener.
 */
public abstract class AuthenticatedHttpConnector extends HttpConnector {

    /** HTTP method: 3 for POST, 1 for GET */
    private int method;

    /** Format of the HTTP Date header; shared and fixed to the US locale */
    @SuppressLint("SimpleDateFormat")
    private final static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);

    /** Server account settings used to sign the requests */
    protected SipAccountSettings serverConfig = AppPreferences.getInstance().getSettingsManager().getConfig().getSipAccount();

    /** Tells whether SSL pinning is enabled */
    private final SipSettingsHelper networkState = SipSettingsHelper.getInstance();

    /** passes parameters to the superclass */
    public AuthenticatedHttpConnector(String url, ResponseListener listener) {
        super(url, null, listener);
    }
    /** Sends the signed request and reports the response to the listener */
    @Override
    public void execute() {
        InputStream inputStream = null;
        OutputStream outputStream = null;

        // Starts empty so the generic failure path can tell whether a response body was already
        // read before the exception.
        byte[] readBuffer = new byte[0];
        // Stays -1 when the failure happens before a status code is read, and that -1 is what the
        // listener receives.
        int connectionStatus = -1;

        Log2.logAt(Log2.infoLevel, "Start request to " + url);

        // Requests are skipped while the SSL setup is in progress
        if(PrivateDroidApplication.needsAccountRegistration()) {
            Log2.logAt(Log2.infoLevel, "request " + url + " is waiting for SSL setup");
            // Returns without calling any listener method, so the caller gets no callback at all
            // for this request.
            return;
        }

        try {
            openConnection3();
            listener.onEnd();
            listener.onBegin();
            // One Date feeds both the signature and the Date header, so the signed text equals the
            // header value.
            Date now = new Date();

            // open communications on HttpUrlConnection object
            connection.setDoOutput( true );
            connection.setDoInput( true );

            // The fixed length must equal the bytes written below. getBody() is called three times
            // and must return the same bytes each time, or the length, signature and sent body
            // disagree.
            connection.setFixedLengthStreamingMode(getBody().length);

            byte[] signature = signRequest(now, getBody());
            String authHeader = SipAccountSettings.getUserName() + "/s:" + Base64.encodeToString(signature, Base64.NO_WRAP);

            // Store username and sign in HTTP request header
            connection.setRequestProperty( "x-privateserver-auth", authHeader );
            //Store date in HTTP request header
            connection.setRequestProperty("Date", DATE_FORMAT.format(now));
            connection.setRequestProperty("User-Agent", getUserAgent());

            // Any other method value, including 0 from the two-argument constructor, sets no
            // method here.
            if(method == 3)
                connection.setRequestMethod("POST");
            if(method == 1)
                connection.setRequestMethod("GET");

            connection.setRequestProperty("Content-Type", "application/json; utf-8");

            // send the actual data
            outputStream = new BufferedOutputStream( connection.getOutputStream() );

            // Output data.
            outputStream.write( getBody() );
            outputStream.flush();
            outputStream.close();

            // Read the full response and return status code and data.
            connectionStatus = connection.getResponseCode();
            // A 400 or 495 status restarts mutual authentication only when it is already
            // authenticated. It resets SSL state only when pinning is enabled. The response is
            // still read and reported afterwards.
            if ((connectionStatus == 400 || connectionStatus == 495)
                    && MutualAuthManager.getInstance().isAuthenticated()) {
                MutualAuthManager.getInstance().startAuthentication(2);
            }

            if (connectionStatus == 400 || connectionStatus == 495) {
                if (this.networkState.isSslPinningEnabled()) {
                    resetSslState();
                }
            }

            // For error statuses getInputStream throws. A FileNotFoundException goes to onResponse
            // with the error stream, and other exceptions go to onFailure.
            inputStream = new BufferedInputStream(connection.getInputStream());
            readBuffer = readStream(inputStream);
            inputStream.close();

            listener.onResponse(connectionStatus, readBuffer);
        } catch (SSLHandshakeException e) {
            // When mutual authentication or pinning takes over the handshake failure, the listener
            // gets no callback.
            boolean handled = false;
            if(MutualAuthManager.getInstance().isAuthenticated()) {
                handled = true;
                Log2.logAt(Level.INFO, "SSL_MA SSLHandshakeException ERROR " + e.getLocalizedMessage());
                MutualAuthManager.getInstance().startAuthentication(2);
            }
            if(SslPinningManager.getInstance().isSslPinned()) {
                handled = true;
                Log2.logAt(Level.INFO, "SSL_PIN SSLHandshakeException ERROR " + e.getLocalizedMessage());
                HttpConnector.resetSslState();
            }
            if (!handled) {
                logFailure( connectionStatus, "HttpAuthenticatedConnector", e );
                listener.onFailure( connectionStatus, e, readBuffer );
            }
        } catch (FileNotFoundException ignore) {
            // The server replied with an error; report the error stream.
            listener.onResponse(connectionStatus, readStreamSafely( connection.getErrorStream()) );
        } catch ( Exception ex ) {
            logFailure( connectionStatus, "HttpAuthenticatedConnector", ex );
            // readBuffer is non-empty only if the whole body was read, so anything thrown after
            // that point reports those bytes instead of the error stream.
            if ( readBuffer.length != 0 )
                listener.onFailure( connectionStatus, ex, readBuffer );
            else
                listener.onFailure( connectionStatus, ex, readStreamSafely( connection == null ? null : connection.getErrorStream() ) );
        } finally {
            // Streams may already be closed above. Closing again is attempted anyway, and its
            // errors are ignored.
            if ( inputStream != null ) { try { inputStream.close(); } catch ( IOException ignore ) {} }
            if ( outputStream != null ) { try { outputStream.close(); } catch ( IOException ignore ) {} }
            if ( connection != null ) { connection.disconnect(); }
        }
    }

    /** Signs the request: HMAC-SHA1 over the formatted date, a newline and the body,
     * keyed with the MD5 digest of "user:realm:password".
     *
     * @param localTimeCopy - the date that is also sent in the Date header
     * @param body - the request body as UTF-8 encoded bytes
     * @return the signature, or an empty array if the crypto setup fails
     * */
    protected final byte[] signRequest(Date localTimeCopy, byte[] body) throws UnsupportedEncodingException {
        try {
            String userName = SipAccountSettings.getUserName();
            String message = userName + ":" + SipAccountSettings.getRealm() + ":" + serverConfig.getPassword();
            byte[] key = DateDigestUtil.md5(message.getBytes());
            SecretKeySpec signingKey = new SecretKeySpec(key, "HmacSHA1");
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(signingKey);

            // The signed text is the Date header string, then "\n", then the body. For example, a
            // 29-character date and a 20-byte body give 50 bytes.
            byte[] dateHeader = (DATE_FORMAT.format(localTimeCopy) + "\n").getBytes("UTF-8");

            byte[] requestData = new byte[dateHeader.length + body.length];
            System.arraycopy(dateHeader, 0, requestData, 0, dateHeader.length);
            System.arraycopy(body, 0, requestData, dateHeader.length, body.length);

            return mac.doFinal(requestData);

        } catch (GeneralSecurityException e) {
            AppSecurityController.getInstance().showCryptoErrorPopup(e);
        }
        // On a crypto failure this empty signature is still sent, so the auth header ends right
        // after "/s:".
        return new byte[0];
    }

    /**
     * Constructor for subclasses that also set the HTTP method.
     */
    protected AuthenticatedHttpConnector( String url, ResponseListener listener, int method ) {
        super( url, null, listener );
        this.url = url;
        this.listener = listener;
        // Only this constructor sets method; 3 sends POST and 1 sends GET.
        this.method = method;
    }

    /**
     * @return The HTTP body that is part of the HTTP request.
     */
    public abstract byte[] getBody() throws UnsupportedEncodingException;

    /**
     * @return The HTTP user agent that is part of the HTTP request.
     */
    public abstract String getUserAgent();
}
