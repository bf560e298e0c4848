package app.invite;

import com.garvirio.android.PrivateDroidApplication;
import com.garvirio.beta.R;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLException;

import app.dialog.NotificationHelper;
import app.log.Log2;

public final class HttpUtil {
    private static HttpUtil instance;

    private HttpUtil() {
    }

    public static synchronized HttpUtil getInstance() {
        if (instance == null) {
            instance = new HttpUtil();
        }
        return instance;
    }

    // Logs a failed request; a certificate or pinning failure is also shown to the user.
    public static void logFailure(String url, Throwable cause) {
        Log2.logError("HTTP request to " + url + " failed", cause);
        String host = url;
        try {
            host = new URL(url).getHost();
        } catch (MalformedURLException e) {
            // not a URL: keep it as given
        }
        handleConnectionError(host, cause);
    }

    // True when the failure was an SSL one (handshake, certificate, pinning), which is then shown.
    public static boolean handleConnectionError(String host, Throwable cause) {
        for (Throwable t = cause; t != null; t = t.getCause()) {
            if (t instanceof SSLException || t instanceof CertificateException) {
                String text = PrivateDroidApplication.getContext().getString(R.string.SSL_AUTH_FAILED);
                NotificationHelper.getInstance().showNetworkError(text + " (" + host + ")");
                return true;
            }
        }
        return false;
    }
}
