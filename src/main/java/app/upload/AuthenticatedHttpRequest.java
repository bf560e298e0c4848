/*
 * Sends one signed XML POST and passes the outcome to an OpenSlotWorker listener. The constructor
 * keeps the body text. execute opens the connection through the parent class, signs the body
 * together with the current time, sets the signature and matching Date headers, streams the body,
 * and hands the status code and response bytes to the listener. Errors end in onResponse with the
 * error stream or in onFailure, and an opened connection is disconnected in every path.
 */
package app.upload;

import android.annotation.SuppressLint;
import android.util.Base64;

import app.invite.AuthenticatedHttpConnector;
import app.invite.HttpConnector;
import app.license.LicenseManager;
import app.log.Log2;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class AuthenticatedHttpRequest extends AuthenticatedHttpConnector {
    @SuppressLint("SimpleDateFormat")
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
    private final String body;

    public AuthenticatedHttpRequest(String url, OpenSlotWorker listener, String body) {
        super(url, listener);
        this.body = body;
    }

    @Override
    public final void execute() {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        // -1 reaches the failure callbacks when the exception came before getResponseCode.
        int responseCode = -1;
        byte[] responseBody = new byte[0];

        try {
            Log2.logAt(Log2.infoLevel, "Start request to " + this.url);
            openConnection3();
            this.listener.onEnd();
            this.listener.onBegin();

            // request
            Date date = new Date();
            String userName = this.serverConfig.getUserName();
            // The same Date instance is signed here and formatted into the Date header below, so
            // header and signature carry one timestamp.
            byte[] signature = this.signRequest(date, this.getBody());
            // Base64 flag 2 is NO_WRAP, so the header value has no line breaks; it reads "<user
            // name>/s:<signature>".
            String auth =  userName + "/s:" + Base64.encodeToString(signature, 2);

            this.connection.setDoOutput(true);
            this.connection.setDoInput(true);
            // Fixed-length mode needs the exact byte count; getBody encodes the same string each
            // time, so this length matches the bytes written below.
            this.connection.setFixedLengthStreamingMode(this.getBody().length);
            this.connection.setRequestProperty("x-privateserver-auth", auth);
            this.connection.setRequestProperty("Date", dateFormat.format(date));
            this.connection.setRequestProperty("User-Agent", this.getUserAgent());
            this.connection.setRequestMethod("POST");
            this.connection.setRequestProperty("Content-Type", "application/xml");


            // write to the connection
            outputStream = new BufferedOutputStream(this.connection.getOutputStream());
            outputStream.write(this.getBody());
            outputStream.flush();
            outputStream.close();

            // read from the connection
            responseCode = this.connection.getResponseCode();
            inputStream = new BufferedInputStream(this.connection.getInputStream());
            // responseBody only becomes non-empty after a full read, so an exception thrown later,
            // for example by onResponse, hands these bytes to onFailure instead of the error
            // stream.
            responseBody = HttpConnector.readStream(inputStream);
            inputStream.close();

            this.listener.onResponse(responseCode, responseBody);
        }
        catch (FileNotFoundException e) {
            // HttpURLConnection throws FileNotFoundException from getInputStream for statuses such
            // as 404; the status is already read, so this counts as a normal response built from
            // the error stream.
            this.listener.onResponse(responseCode, HttpConnector.readStreamSafely(this.connection.getErrorStream()));
        }
        catch (Exception e) {
            logFailure(responseCode, "HttpAuthenticatedConnector", e);
            if (responseBody.length != 0) {
                this.listener.onFailure(responseCode, e, responseBody);
            }
            else {
                // connection is null when openConnection3 failed, and null is then passed to
                // readStreamSafely.
                this.listener.onFailure(responseCode, e, HttpConnector.readStreamSafely(this.connection == null ? null : this.connection.getErrorStream()));
            }
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e2) {
            }
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e3) {
            }
            if (this.connection != null) {
                this.connection.disconnect();
            }
        }
    }

    @Override
    public final byte[] getBody() throws UnsupportedEncodingException {
        // Encodes with the platform default charset and builds a new array on each call.
        return this.body.getBytes();
    }

    @Override
    public final String getUserAgent() {
        return LicenseManager.getInstance().getAppVersion();
    }
}
