/*
 * Wraps one SecureMessage as an authenticated HTTP request. The constructor serializes the message
 * to XML once, and getBody returns that text as UTF-8 bytes each time it is called, alongside a
 * user agent fixed at construction.
 */
package app.messaging2;

import android.os.Build;

import app.invite.AuthenticatedHttpConnector;
import app.invite.ResponseListener;

import app.keymanager.KeyServerConnectionException;
import app.keymanager.KeyServerException;
import app.keymanager.KeyServerTimeoutException;
import app.keymanager.RevokedKeyException;

import app.license.LicenseManager;

import app.log.Log2;

import pin.PinException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

public final class MessageRequest extends AuthenticatedHttpConnector {
    private String body;
    private String userAgent;

    MessageRequest(String server, ResponseListener listener, SecureMessage secureMessage) throws IllegalArgumentException, IllegalStateException, IOException, PinException, KeyServerTimeoutException, KeyServerException, KeyServerConnectionException, RevokedKeyException {
        super(server, listener);
        LicenseManager.getInstance();
        // Spaces are stripped from manufacturer and model, so manufacturer "A B", model "C 2" and
        // release "13" give "<version> AB-C2/13".
        this.userAgent = LicenseManager.getAppVersion() + " " + Build.MANUFACTURER.replaceAll(" ", "") + "-" + Build.MODEL.replaceAll(" ", "") + "/" + Build.VERSION.RELEASE;
        this.body = secureMessage.toXmlString();
        // Only the metadata description is logged, not the XML body.
        Log2.logAt(Log2.debugLevel, new StringBuilder("[MessagingConnector] sending xml message").append(secureMessage.describeMetadata()).append("\n\n").toString());
    }

    @Override
    public final byte[] getBody() throws UnsupportedEncodingException {
        return this.body.getBytes("UTF-8");
    }

    @Override
    public final String getUserAgent() {
        return this.userAgent;
    }
}
