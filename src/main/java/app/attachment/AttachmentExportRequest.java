/*
 * Builds the authenticated request that asks the server whether attachment export is allowed. The
 * body is the JSON object {"key":"ATTACHMENT_EXPORT"}, encrypted with a random IV, and the user
 * agent is the app version from LicenseManager.
 */
package app.attachment;

import app.core.StringCipher;
import app.invite.AuthenticatedHttpConnector;
import app.invite.ResponseListener;
import app.license.LicenseManager;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

final class AttachmentExportRequest extends AuthenticatedHttpConnector {
    AttachmentExportRequest(String url, ResponseListener responseListener) {
        super(url, responseListener, 3);
    }

    @Override
    public final String getUserAgent() {
        return LicenseManager.getInstance().getAppVersion();
    }

    @Override
    public final byte[] getBody() throws UnsupportedEncodingException {
        String bodyDecrypted;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("key", "ATTACHMENT_EXPORT");
            bodyDecrypted = jsonObject.toString();
            return StringCipher.encryptWithRandomIv(bodyDecrypted).getBytes("utf-8");
        } catch (Exception e) {
            // If building or encrypting the body throws, an empty body is sent instead of
            // propagating the error.
            return new String("").getBytes("utf-8");
        }
    }
}
