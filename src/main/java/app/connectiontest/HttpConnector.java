/*
 * Performs one HTTPS request and reports the result to a ResponseListener. execute() first
 * configures the connection, which can swap in a socket factory that trusts the AndroidKeyStore
 * and then one that presents a client PKCS12 certificate. It then reads the whole body into
 * memory. Bodies and failures go to onResponse or onFailure, and the finally block stores the
 * local certificate's common name in MutualAuthManager before disconnecting.
 */
package app.connectiontest;

import android.net.http.SslCertificate;

import com.garvirio.android.PrivateDroidApplication;

import app.context.AppPreferences;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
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

import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x500.style.BCStyle;


import app.crash.SipSettingsHelper;

import app.log.Log2;

import app.invite.MutualAuthManager;

import app.invite.ResponseListener;

public final class HttpConnector {
	private final SipSettingsHelper settings = SipSettingsHelper.getInstance();

	/**
	 * Read once, when the class loads, from the connection settings and used for both the connect
	 * and read timeouts; for example, 30 seconds gives 30000 ms.
	 */
	private static final int TIMEOUT_MS;


	/**
	 * File names in app-private storage, reloaded from MutualAuthManager on each
	 * configureConnection call so that createMutualAuthSocketFactory opens the current files.
	 */
	private String clientCertFile;
	private String serverCertFile;

	protected String url;
	// Never filled in; always null.
	private final Map<String, String> headers;
	protected HttpsURLConnection connection;
	protected ResponseListener listener;

	public HttpConnector(String url, ResponseListener listener) {
		this.url = url;
		headers = null;
		this.listener = listener;
	}

	/**
	 * Pinning is applied first and mutual authentication second. When both are enabled and the
	 * mutual-auth factory builds, it replaces the pinned factory.
	 */
	private void configureConnection() throws IOException {
		connection = (HttpsURLConnection) new URL(url).openConnection();

		connection.setConnectTimeout(TIMEOUT_MS);
		connection.setReadTimeout(TIMEOUT_MS);

		connection.setInstanceFollowRedirects(false);
		connection.setUseCaches(false);

		clientCertFile = MutualAuthManager.getInstance().p12FileName;
		serverCertFile = MutualAuthManager.getInstance().serverCertName;

		if (settings.isSslPinningEnabled()) {
			try {
				SSLContext sslContext = createPinnedSslContext();
				// A null context means no certificate is stored under the pin alias, and the
				// platform's default socket factory is kept.
				if (sslContext != null) {
					connection.setSSLSocketFactory(sslContext.getSocketFactory());
				}
			} catch (Exception e1) {
				Log2.logAt(Level.INFO, "SSL_PIN " + e1.getLocalizedMessage());
				// The request is aborted; execute's generic Exception branch reports this through
				// onFailure.
				throw new IOException(e1);
			}
		}

		if (settings.isMutualAuthenticationEnabled()) {
			try {
				connection.setSSLSocketFactory(createMutualAuthSocketFactory());
			} catch (Exception e1) {
				// A failure here is only logged, and the request goes on with whatever factory is
				// already set.
				Log2.logAt(Level.INFO, "SSL_MA " + e1.getLocalizedMessage());
			}
		}
	}

	/**
	 * The trust managers are built from the whole AndroidKeyStore, so every certificate entry in
	 * it is trusted. The sslPinCertServer alias only decides whether this context is built at all.
	 */
	private static SSLContext createPinnedSslContext()
			throws KeyStoreException, CertificateException,
			NoSuchAlgorithmException, IOException {

		KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
		ks.load(null, null);

		final Certificate cert = ks.getCertificate(
				"sslPinCertServer");

		if(cert == null) {
			return null;
		}

		String defaultAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
		TrustManagerFactory factory;
		try {
			factory = TrustManagerFactory.getInstance(defaultAlgorithm);
			factory.init(ks);

			SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, factory.getTrustManagers(), null);

			return sslContext;
		} catch (NoSuchAlgorithmException ex) {
			ex.printStackTrace();
			throw new IOException(ex);
		} catch (KeyStoreException ex) {
			ex.printStackTrace();
			throw new IOException(ex);
		} catch (KeyManagementException ex) {
			ex.printStackTrace();
			throw new IOException(ex);
		}
	}
    /**
     * Reads the local principal, which is the client certificate sent in the handshake. For a
     * subject such as CN=device1,O=Example it returns device1. With no client certificate, no CN
     * or no handshake, the exception path returns an empty string.
     */
    private static String getPeerCommonName(HttpsURLConnection conn) {
        try {
            Principal localPrincipal = conn.getLocalPrincipal();
            return new X500Name(localPrincipal.getName()).getRDNs(BCStyle.CN)[0].getFirst().getValue().toString();
        } catch (Exception e) {
            return "";
        }
    }

	/**
	 * Trusts only the certificates in serverCertFile and presents the client key from
	 * clientCertFile. Both the PKCS12 file and its key are unlocked with the locality value from
	 * the auth data.
	 */
	private SSLSocketFactory createMutualAuthSocketFactory() throws KeyStoreException,
			KeyManagementException, NoSuchAlgorithmException, CertificateException, IOException, UnrecoverableKeyException {
		KeyStore trustStore = KeyStore.getInstance("BKS");

		trustStore.load(null, null);
		BufferedInputStream trustedCerts = new BufferedInputStream(
				PrivateDroidApplication.getContext().openFileInput(serverCertFile));

		CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
		// Parses concatenated certificates for as long as bytes remain. Each is stored under its
		// subject common name, so of two certificates with the same CN only the later one stays.
		while (trustedCerts.available() > 0) {
			Certificate cert = certificateFactory.generateCertificate(trustedCerts);

			SslCertificate sslCertificate = new SslCertificate((X509Certificate) cert);
			trustStore.setCertificateEntry(sslCertificate.getIssuedTo().getCName(), cert);
		}
		Log2.logAt(Level.INFO, "SSL_MA " + serverCertFile + " loaded");
		
		TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
		tmf.init(trustStore);
		TrustManager[] trustmanagers = tmf.getTrustManagers();

		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		
		keyStore.load(PrivateDroidApplication.getContext().openFileInput(
				clientCertFile), MutualAuthManager.getInstance().getAuthData().getLocality().toCharArray());

		KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagerFactory.init(keyStore,
				MutualAuthManager.getInstance().getAuthData().getLocality().toCharArray());
		KeyManager[] keyManagers = keyManagerFactory.getKeyManagers();
		Log2.logAt(Level.INFO, "SSL_MA " + clientCertFile + " loaded");
		
		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(keyManagers, trustmanagers, null);

		return sslContext.getSocketFactory();
	}

	/**
	 * Runs on the calling thread. statusCode stays -1 when the failure comes before a response
	 * code is read.
	 */
	public final void execute() {
		InputStream in = null;
		byte[] bodyData = new byte[0];
		ByteArrayOutputStream bos;
		int bytesRead;
		int statusCode = -1;
		
		try {
			configureConnection();
			listener.onEnd();
			listener.onBegin();

			statusCode = connection.getResponseCode();

			in = new BufferedInputStream(connection.getInputStream());

			bos = new ByteArrayOutputStream();
			// For example, a 2500-byte body is read as 1024, 1024 and 452 bytes, and then -1 ends
			// the loop.
			byte[] chunk = new byte[1024];

			while ((bytesRead = in.read(chunk)) != -1) {
				bos.write(chunk, 0, bytesRead);
			}

			bodyData = bos.toByteArray();
			in.close();

			listener.onResponse(statusCode, bodyData);
		} catch (SSLHandshakeException se) {
				
			Log2.logAt(Level.INFO, "SSL_MA " + se.getLocalizedMessage());
				
			if (bodyData.length != 0) {

				// Handshake failures are reported with the fixed code 10 instead of an HTTP
				// status.
				listener.onFailure(10, se, bodyData);

			} else {

				InputStream err = connection.getErrorStream();
				byte[] errData = new byte[0];
				ByteArrayOutputStream errBos;
				int errBytesRead;

				if (null != err) {
					try {

						errBos = new ByteArrayOutputStream();
						byte[] chunk = new byte[1024];

						while ((errBytesRead = err.read(chunk)) != -1) {
							errBos.write(chunk, 0, errBytesRead);
						}

						errData = errBos.toByteArray();
						err.close();

					} catch (IOException ioex) {
					}
				}

				listener.onFailure(10, se, errData);

			}
		} catch (FileNotFoundException e) {
			// HttpURLConnection throws FileNotFoundException from getInputStream for some error
			// statuses. statusCode is already set by then, so the error body is delivered as an
			// ordinary response.
			InputStream err = connection.getErrorStream();
			byte[] data = new byte[0];
			if (null != err) {
				try {
					bos = new ByteArrayOutputStream();
					byte[] chunk = new byte[1024];
					while ((bytesRead = err.read(chunk)) != -1) {
						bos.write(chunk, 0, bytesRead);
					}
					data = bos.toByteArray();
					err.close();
				} catch (IOException ioex) {
				}
			}
			
			listener.onResponse(statusCode, data);
		} catch (Exception e) {
			InputStream err = null;
				
			Log2.logError("HttpConnector exception\n" +
					"  url: " + url + "\n" +
					"  Response code: " + statusCode + "\n", e);
				
			//
			// If the body was already received, report the failure together
			// with it instead of reading the error stream.
			//
			if (bodyData.length != 0) {
					
				// This happens only when in.close() or listener.onResponse throws, because
				// bodyData is set only after the whole body has been read.
				listener.onFailure(statusCode, e, bodyData);
					
			} else {
					
				// connection is still null when opening the URL failed inside configureConnection.
				err = connection != null ? connection.getErrorStream() : null;
				byte[] data = new byte[0];
				if (null != err) {
					try {
						bos = new ByteArrayOutputStream();
						byte[] chunk = new byte[1024];
						while ((bytesRead = err.read(chunk)) != -1) {
							bos.write(chunk, 0, bytesRead);
						}
						data = bos.toByteArray();
						err.close();
					} catch (IOException ioex) {
					}
				}
					
				listener.onFailure(statusCode, e, data);
					
			}
		}
		finally {
			// An exception after the stream was opened skips the close in the try block, so the
			// stream is closed here as well.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e1) {
				}
			}

			if (connection != null) {
                // This runs on every path, so certStatusText reflects the most recent request.
                String commonName = getPeerCommonName(connection);
                MutualAuthManager.getInstance().certStatusText = commonName;
				connection.disconnect();
			}
		}
	}

	static {
		// The configured timeout is given in seconds.
		TIMEOUT_MS = AppPreferences.getInstance().getSettingsManager().getConfig().getConnectionSettings().getTimeoutSeconds() * 1000;
	}
}
