/*
 * An authenticated HTTP request whose body is the stored string, encoded with the platform default
 * charset, and whose user agent is the app version reported by LicenseManager.
 */
package app.contacts;

import app.invite.AuthenticatedHttpConnector;
import app.invite.ResponseListener;
import app.license.LicenseManager;

public final class StringBodyRequest extends AuthenticatedHttpConnector
{
   // Member Data
   //
   private String body;  // request body, empty by default


   // Constructor
   //
   public StringBodyRequest(final String url, final ResponseListener listener)
   {
      super(url, listener);
      this.body = "";
   }


   // Overrides
   //
   @Override
   public final byte[] getBody()
   {
      return body.getBytes();
   }

   @Override
   public final String getUserAgent()
   {
      return LicenseManager.getInstance().getAppVersion();
   }
}
