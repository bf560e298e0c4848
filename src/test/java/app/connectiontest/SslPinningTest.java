package app.connectiontest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.garvirio.android.activity.preference.ReadOnlyPreferencesActivity;
import com.garvirio.beta.R;

import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.config.ServerUrls;
import app.context.AppPreferences;
import testing.AppStatics;
import testing.Await;
import testing.Screens;
import servers.ProvisioningServer;
import servers.WebServer;

/** SSL pinning: the server's certificate is fetched with the account's credentials, kept, and the server reached through it. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SslPinningTest {

    @After
    public void forgetTheApp() throws Exception {
        AppStatics.reset();
    }

    @Test
    public void aScreenInFrontFetchesTheServersCertificateAndPinsTheServerToIt() throws Exception {
        try (WebServer server = new WebServer()) {
            byte[] cert = WebServer.certificate();
            new ProvisioningServer(server, "pin", "pin-pw").publish("/certs/server.cer", cert);
            server.on("/services/", r -> new WebServer.Response(200, "ok"));
            ServerUrls.setWebServiceUri(server.baseUrl() + "services/");
            AppPreferences settings = AppPreferences.getInstance();
            settings.put(1, "Settings.mode");
            settings.put(true, "ApplicationSettings.sslPinningEnabled");
            settings.put("pin", "ApplicationSettings.sslPinCertUser");
            settings.put("pin-pw", "ApplicationSettings.sslPinCertPass");
            settings.put(server.baseUrl() + "certs", "ApplicationSettings.sslPinCertUrl");
            settings.put("server.cer", "ApplicationSettings.sslPinCertName");
            SslPinningManager.getInstance().reset();

            Screens.open(ReadOnlyPreferencesActivity.class, new Intent());
            confirm(R.string.SSL_SERVER_CERT_NOT_FOUND);
            server.take("/certs/server.cer", 10000, ShadowLooper::idleMainLooper);
            Screens.waitFor("the certificate kept", () -> message() == R.string.SSL_X509_COMPLETED);
            KeyStore store = KeyStore.getInstance("AndroidKeyStore");
            store.load(null, null);
            assertArrayEquals(cert, store.getCertificate("sslPinCertServer").getEncoded());
            // from here the server is trusted only through the certificate kept
            HttpsURLConnection.setDefaultSSLSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault());
            confirm(R.string.SSL_X509_COMPLETED);
            server.take("/services/", 10000, ShadowLooper::idleMainLooper);
            Await.until("pinned", SslPinningManager.getInstance()::isSslPinned);
        }
    }

    private static int message() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return 0;
        }
        String text = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        return text.equals(dialog.getContext().getString(R.string.SSL_X509_COMPLETED)) ? R.string.SSL_X509_COMPLETED
                : text.equals(dialog.getContext().getString(R.string.SSL_SERVER_CERT_NOT_FOUND)) ? R.string.SSL_SERVER_CERT_NOT_FOUND : -1;
    }

    private static void confirm(int shown) {
        ShadowLooper.idleMainLooper();
        assertEquals(shown, message());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }
}
