/*
 * Authenticated request that sends an empty body and reports the app version from LicenseManager
 * as its user agent.
 */
package app.call2;

import app.invite.AuthenticatedHttpConnector;
import app.invite.ResponseListener;
import app.license.LicenseManager;

final class EmptyRequest extends AuthenticatedHttpConnector {
    @Override
    public final byte[] getBody() {
        return "".getBytes();
    }

    EmptyRequest(String url, ResponseListener listener) {
        // Uses the two-argument superclass constructor, unlike ConferenceRequest.
        super(url, listener);
    }

    @Override
    public final String getUserAgent() {
        LicenseManager.getInstance().getClass();
        String userAgent = LicenseManager.getAppVersion();
        return userAgent;
    }
}
