/*
 * Authenticated request whose body is a JSON object serialized to bytes in the platform default
 * charset, and whose user agent is the app version from LicenseManager; the superclass receives an
 * extra constructor value of 3.
 */
package app.call2;

import app.invite.AuthenticatedHttpConnector;
import app.invite.ResponseListener;
import app.license.LicenseManager;

import org.json.JSONObject;

final class ConferenceRequest extends AuthenticatedHttpConnector {
    final JSONObject body;

    @Override
    public final byte[] getBody() {
        byte[] result = body.toString().getBytes();
        return result;
    }

    ConferenceRequest(String url, ResponseListener listener, JSONObject body) {
        super(url, listener, 3);
        this.body = body;
    }

    @Override
    public final String getUserAgent() {
        LicenseManager.getInstance().getClass();
        String userAgent = LicenseManager.getAppVersion();
        return userAgent;
    }
}
