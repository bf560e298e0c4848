/*
 * Manages certificate pinning for the SIP connection as a lazily created singleton that also
 * listens to the key manager and to HTTP responses. startPinningFlow checks the network and the
 * unsafe-on-background flag, then runSetupStep(0) looks for a pinned certificate in the Android
 * keystore. If the certificate is absent, step 1 downloads it with basic auth on a background
 * thread and stores it. Step 3 launches a connection test whose result arrives in onResponse or
 * onFailure. handleSslEvent routes each outcome either directly, when no activity is in front, or
 * through a dialog whose dismissal calls onDialogDismissed. flowRunning blocks overlapping flows
 * until resetFlags or a successful test clears it.
 */
package app.connectiontest;

import android.app.Activity;
import android.content.DialogInterface;
import android.util.Base64;

import com.garvirio.android.PrivateDroidApplication;
import com.garvirio.beta.R;

import app.keymanager.KeyManager2;
import app.keymanager.KeyManagerListener;
import app.keymanager.KeyRequest;
import app.keymanager.KeyServerResponse;
import app.license.LicenseCache;
import app.license.LicenseManager;
import app.log.Log2;
import app.invite.ConnectionCallback;
import app.invite.ResponseListener;
import app.messaging.DispatchCallable;
import app.context.AppPreferences;
import app.context.PushManager;
import app.core.NetworkUtils;
import app.config.ServerUrls;
import app.crash.SipSettingsHelper;
import crypto.KeyPair2;
import app.threads.AppThreads;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.logging.Level;

public final class SslPinningManager implements ResponseListener, KeyManagerListener {

    /**
     * Created on the first getInstance call, without any locking.
     */
    private static SslPinningManager instance = null;

    /**
     * Set true only when onResponse receives one of its accepted HTTP codes. It is cleared by
     * resetFlags, initState, onNetworkDisconnected and a certificate deletion that finds the
     * alias.
     */
    private boolean sslPinned;
    private KeyStore keyStore = null;
    private ArrayList<ConnectionCallback> listeners = new ArrayList<>();

    private Certificate serverCert = null;
    private String sipHost;
    /**
     * True when step 0 found an already stored certificate, and set back to false after a fresh
     * download. It decides whether a failure leads to a new download (update path) or to the
     * trust-error path.
     */
    private boolean certInKeystore = false;
    /**
     * Download parameters, filled from the 601 settings response in onKeyDownloaded or from
     * preferences in initState. They are combined into the certificate URL and the basic-auth
     * header.
     */
    private String certUser,certPassword,certUrl,certName;
    private final SipSettingsHelper settings;
    private boolean flowRunning;


    public SslPinningManager() {
        settings = SipSettingsHelper.getInstance();
    }

    public static SslPinningManager getInstance() {
        if (instance == null) {
            instance = new SslPinningManager();
        }
        return instance;
    }

    private void resetFlags() {
        sslPinned = false;
        flowRunning = false;
    }

    /**
     * Reached for non-accepted statuses from the connection test, and the SIP service is stopped
     * first. With no foreground activity, it only records the unsafe-on-background setting and
     * resets flags. Otherwise, on the UI thread, a stored certificate leads to the update path (a
     * new download) and a missing one leads to the trust-error path.
     */
    private void onSetupFailed(int status) {

        Log2.logAt(Level.INFO, "SSL_PIN SSL PINNING SETUP FAILED -------------" + " " + status);
        stopSipService();

        final Activity activity = PrivateDroidApplication.getCurrentActivity();

        if (activity == null) {
            Log2.logAt(Level.INFO, "SSL_PIN disconnect sip from  backGround thread");
            settings.setConnectionUnsafeOnBackground(true);
            resetFlags();
        } else {
            activity.runOnUiThread(() -> {
                Log2.logAt(Level.INFO, "SSL_PIN SSL PINNING SETUP FAILED" + "-------------" + " " + status);
                if (certInKeystore)
                    handleSslEvent(R.string.SSL_SERVER_CERT_UPDATE);
                else
                    handleSslEvent(R.string.SSL_SERVER_CERT_TRUST_ERROR);

            });
        }

    }

    private void stopSipService() {
        Log2.logAt(Level.INFO, "SSL_PIN stop sip e http connection");
        // Marks the stop as user-initiated. onResponse sets this back to false when it restarts
        // the service.
        settings.setUserHasStopConnection(true);
        PushManager.getInstance().stopSipService(PrivateDroidApplication.getContext());
        Log2.logAt(Log2.infoLevel, "SSL_PIN mjsip service stopped");
    }


    /**
     * Routes a status either immediately, when no activity is in front, or through DialogRunnable
     * on the UI thread. Dismissing that dialog calls onDialogDismissed with the same status. The
     * first-time-setup preference becomes false only on a successful test in onResponse; until
     * then, the background branch only resets flags and runs no step.
     */
    private void handleSslEvent(int status) {

        Activity activity = PrivateDroidApplication.getCurrentActivity();
        if (activity == null) {
            Log2.logAt(Level.INFO, "SSL_PINdo step when App is on background or if wizard is already done");

            boolean isFirstAppSetup = AppPreferences.getInstance().getBoolean("ApplicationSettings.sslPinningFirstTimeSetup", true);
            if (isFirstAppSetup) {
                resetFlags();
                return;
            }

            // For example, a download that completes while the app is in background goes straight
            // to step 3, the connection test.
            if (status == R.string.SSL_X509_COMPLETED) {
                runSetupStep(3);
                return;
            }

            if (status == R.string.SSL_SERVER_CERT_NOT_FOUND || status == R.string.SSL_SERVER_CERT_UPDATE) {
                runSetupStep(1);
                return;
            }

            if (status == R.string.SSL_SERVER_CERT_NOT_FOUND_ONLINE) {
                resetFlags();
                stopSipService();
                return;
            }

            // Resets the unsafe-on-background setting that onSetupFailed sets, then stops the
            // service.
            if (status == R.string.SSL_SERVER_CERT_TRUST_ERROR) {
                settings.setConnectionUnsafeOnBackground(false);
                resetFlags();
                stopSipService();
                return;
            }

            // A failure with a previously stored certificate triggers one fresh download. After
            // that download certInKeystore is false, so a second failure only resets flags instead
            // of downloading again.
            if (status == R.string.SSL_AUTH_FAILED) {
                if (certInKeystore) {//run download from server
                    Log2.logAt(Level.INFO, "SSL_PIN try updating certificate ");
                    runSetupStep(1);
                }
                else {
                    Log2.logAt(Level.INFO, "SSL_PIN certificate already retrieved from server but ssl pinning fail ");
                    resetFlags();
                }
            }
            return;
        }

        activity.runOnUiThread(new DialogRunnable(status, activity, this));

    }

    /**
     * Static so that DialogRunnable can call it with the manager passed explicitly. The checks are
     * independent ifs, but each status matches at most one of them. Unlike the background path, a
     * trust error here also finishes the activity's task with RESULT_CANCELED.
     */
    public static void onDialogDismissed(SslPinningManager self, int status, Activity activity, DialogInterface dialog) {
        dialog.dismiss();

        if (status == R.string.SSL_X509_COMPLETED) {
            self.runSetupStep(3);
        }

        if (status == R.string.SSL_SERVER_CERT_NOT_FOUND || status == R.string.SSL_SERVER_CERT_UPDATE) {
            self.runSetupStep(1);
        }

        if (status == R.string.SSL_SERVER_CERT_NOT_FOUND_ONLINE) {
            self.resetFlags();
            self.stopSipService();
        }

        if (status == R.string.SSL_SERVER_CERT_TRUST_ERROR) {
            self.settings.setConnectionUnsafeOnBackground(false);
            self.resetFlags();
            self.stopSipService();
            if (activity != null) {
                activity.setResult(Activity.RESULT_CANCELED);
                activity.finishAffinity();
            }
        }

        if (status == R.string.SSL_AUTH_FAILED) {
            if (self.certInKeystore) {//run download from server
                Log2.logAt(Level.INFO, "SSL_PIN try updating certificate ");
                self.runSetupStep(1);
            }
            else
                self.resetFlags();
        }
    }

    /**
     * Renames the calling thread, then starts HttpConnector against sipHost with this manager as
     * its callback target.
     */
    public static void startAsyncConnection(SslPinningManager self) {
        Thread.currentThread().setName("SSLpinningConnectionAsyncTask");
        HttpConnector asyncTask = new HttpConnector(self.sipHost, self);
        asyncTask.execute();
    }

    /**
     * The steps are 0 (look up the stored certificate), 1 (download it) and 3 (connection test);
     * any other value does nothing.
     */
    private void runSetupStep(int step) {

        switch (step) {
            case 0: {
                try {
                    keyStore = KeyStore.getInstance("AndroidKeyStore");
                    // The Android keystore must be loaded with null parameters before entries can
                    // be read.
                    keyStore.load(null, null);
                    serverCert = keyStore.getCertificate("sslPinCertServer");
                } catch (Exception e) {
                    e.printStackTrace();
                    Log2.logAt(Level.INFO, "SSL_PIN " + e.getLocalizedMessage());
                    return;
                }
                if (serverCert == null) {
                    Log2.logAt(Level.INFO, "SSL_PIN certificate with alias sslPinCertServer not exists in keystore");
                    handleSslEvent(R.string.SSL_SERVER_CERT_NOT_FOUND);

                } else {
                    certInKeystore = true;
                    Log2.logAt(Level.INFO, "SSL_PIN certificate with alias sslPinCertServer exists in keystore");
                    // A stored certificate skips the download and goes straight to the connection
                    // test.
                    runSetupStep(3);
                }
                return;
            }
            case 1: {
                CertificateDownloader downloader = new CertificateDownloader();
                // The download runs on the shared thread pool, and its outcome comes back through
                // handleSslEvent.
                AppThreads.getInstance().submit(downloader);
            }
            break;

            case 3: {
                // Stored in a field because startAsyncConnection reads sipHost later.
                sipHost = ServerUrls.getBaseUrl();
                Log2.logAt(Level.INFO, "SSL_PIN Start connection test " + sipHost);
                AppThreads.getInstance().submit(new DispatchCallable(this, 1));

            }
            break;

        }

    }

    /**
     * Entry point of the flow. With no network, it notifies listeners with onConnected and returns
     * without setting flowRunning, so a later call can still start the flow. A trust error is
     * reported immediately if the last failure happened in background. Any exception calls
     * initState, which also replaces the listener list.
     */
    public void startPinningFlow() {
        try {
            if (!NetworkUtils.isNetworkAvailable(PrivateDroidApplication.getContext())) {
                Log2.logAt(Level.INFO, "SSL_PIN is waiting for internet connection");
                if (listeners != null) {
                    for (ConnectionCallback cb : listeners) {
                        cb.onConnected();
                    }
                }
                return;
            }
            if(flowRunning)
                return;
            sslPinned =false;
            flowRunning = true;
            Log2.logAt(Level.INFO, "SSL_PIN SSL_PINNING START FLOW-----------");
            boolean connectionUnsafeBackground = AppPreferences.getInstance().getBoolean("ApplicationSettings.connectionUnsafeOnBackground", false);
            if (connectionUnsafeBackground) {
                Log2.logAt(Level.INFO, "SSL_PIN connection was unsafe on background");
                handleSslEvent(R.string.SSL_SERVER_CERT_TRUST_ERROR);
                return;
            }
            runSetupStep(0);
        } catch (Exception e) {
            Log2.logAt(Level.WARNING,"SSL_PIN" + "error" + e.getLocalizedMessage());
            initState();
        }
    }

    @Override
    public void onBegin() {
    }

    @Override
    public void onEnd() {
    }

    /**
     * Only the settings response tagged 601 carries pinning data. Its parameters are stored, then
     * the enabled setting decides the action: enabled but not pinned starts the flow, while
     * disabled but pinned deletes the stored certificate and parameters.
     */
    @Override
    public void onKeyDownloaded(KeyRequest request, KeyServerResponse keyServerResponse) {

        String callerId = request.getCallerId();
        if (!callerId.equals("601")) {
            return;
        }

        //caso status = 601 //caso 601
        try {
            //get ssl parameters from 601
            certName = keyServerResponse.getSslPinCertName();
            certUrl = keyServerResponse.getSslPinCertUrl();
            certPassword = keyServerResponse.getSslPinCertPassword();
            certUser = keyServerResponse.getSslPinCertUser();

        } catch (Exception e) {
            Log2.logAt(Log2.debugLevel,"SSL_PIN" + "error during ssl pinning setup " + e);
        }

        if (SipSettingsHelper.isSslPinningEnabled() && !SslPinningManager.getInstance().sslPinned) {
            Log2.logAt(Log2.debugLevel,"SSL_PIN ssl pin must be enabled");
            startPinningFlow();
            return;
        }
        if (!SipSettingsHelper.isSslPinningEnabled() && SslPinningManager.getInstance().sslPinned) {
            Log2.logAt(Level.INFO,"SSL_PIN ssl pinning configurations must be deleted ");
            SslPinningManager.getInstance().deleteSslPinnedData();
        }
    }

    @Override
    public void onKeyPublished(KeyPair2 keyPair, KeyServerResponse keyServerResponse) {

    }

    @Override
    public void onFailure(int updateId, Exception e, byte[] response) {
        // -1 means an unknown host, here and in onResponse; flags are reset without stopping the
        // service.
        if(updateId == -1) {
            Log2.logAt(Level.INFO,"SSL_PIN unknow host");
            resetFlags();
            return;
        }
        onSetupFailed(updateId);
    }

    @Override
    public void onConnectionError(int connectionId, Exception e, String errMsg) {

    }

    @Override
    public void onKeyPublishError(KeyPair2 keyPair, final int updateId, String errMsg, Exception cause) {
    }

    @Override
    public void onKeyDownloadError(KeyRequest request, int connectionId, String errMsg, Exception cause) {

    }

    /**
     * updateId is treated as the HTTP status of the pinned connection test. The codes 401, 404,
     * 200 and 302 are all handled alike: pinning is marked done, the flow ends, and the
     * first-time-setup preference is set to false.
     */
    @Override
    public void onResponse(int updateId, byte[] respData) {

        switch (updateId) {
            case HttpURLConnection.HTTP_UNAUTHORIZED://code 401
            case HttpURLConnection.HTTP_NOT_FOUND://code 404
            case HttpURLConnection.HTTP_OK://code 200
            case HttpURLConnection.HTTP_MOVED_TEMP://code 302 redirect
            {
                sslPinned = true;
                flowRunning = false;
                AppPreferences.getInstance().put(false, "ApplicationSettings.sslPinningFirstTimeSetup");
                Log2.logAt(Level.INFO, "SSL_PIN SSL PINNING DONE------------- ");
                // The follow-up work runs only when no call is in progress. It requests remote
                // settings (logged as the 601 call), ensures license activation if the license is
                // invalid, and starts the SIP service if it is not running.
                if(!PushManager.callManager.isBusy()){
                    Log2.logAt(Log2.infoLevel, "SSL_PIN call 601 from ssl setup");
                    KeyManager2.getInstance().requestRemoteSettings();
                    if(!LicenseCache.getInstance().getLicenseStatus().isValid()){
                        LicenseManager.getInstance().ensureActivated();
                    }
                    //start connection
                    if(!PushManager.isMjsipServiceRunning()) {
                        settings.setUserHasStopConnection(false);
                        PushManager.getInstance().connect(PrivateDroidApplication.getContext(), true);
                        Log2.logAt(Log2.infoLevel, "SSL_PIN mjsip service started");
                    }
                }

                // Listeners receive onDisconnected on success, even when the follow-up work was
                // skipped because of a busy call.
                for (ConnectionCallback cb : listeners) {
                    cb.onDisconnected();
                }

                break;
            }
            case -1:
            {
                Log2.logAt(Level.INFO,"SSL_PIN unknow host");
                resetFlags();
                break;
            }
            // Any other status, for example 500, is handled as a setup failure.
            default:  {
                onSetupFailed(updateId);
                break;
            }

        }
    }

    /**
     * Fetches certUrl/certName with a basic-auth header built from certUser:certPassword and
     * Base64-encoded without line wrapping. For example, user u and password p give the header
     * "Basic dTpw". On a 200 response, the body is parsed as an X.509 certificate and stored as a
     * trusted entry under sslPinCertServer. The keystore is created here if step 0 never loaded
     * it.
     */
    private final class CertificateDownloader implements Callable {
        /**
         * Stays 0 unless the certificate was parsed. Any exception before it is set leaves it at
         * 0, which reports SSL_SERVER_CERT_NOT_FOUND_ONLINE.
         */
        private int responseCode = 0;

        @Override
        public Object call() throws Exception {
            try {
                String url = certUrl + "/" + certName;
                Log2.logAt(Level.INFO, "SSL_PIN try downloading " + url);
                String creds = certUser + ":" + certPassword;
                byte[] authEncBytes = Base64.encode(creds.getBytes(), Base64.NO_WRAP);
                String authStringEnc = new String(authEncBytes);
                authStringEnc = "Basic " + authStringEnc;

                URL authUrl = new URL(url);
                HttpURLConnection conn;
                conn = (HttpURLConnection) authUrl.openConnection();
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Authorization", authStringEnc);
                conn.connect();

                if(conn.getResponseCode() == 200)
                {
                    // read the response cert
                    CertificateFactory cf = CertificateFactory.getInstance("X.509");

                    InputStream in = conn.getInputStream();

                    serverCert = cf.generateCertificate(in);

                    Log2.logAt(Level.INFO, "SSL_PIN certificate " + certName + " downloaded");

                    responseCode = conn.getResponseCode();

                    conn.disconnect();

                    if (keyStore == null) {
                        keyStore = KeyStore.getInstance("AndroidKeyStore");
                        keyStore.load(null, null);
                    }
                    //add trusted cert into keystore
                    keyStore.setCertificateEntry("sslPinCertServer", serverCert);
                    Log2.logAt(Level.INFO, "SSL_PIN certificate " + certName + " saved with alias sslPinCertServer");
                }
                else
                    Log2.logAt(Level.INFO, "SSL_PIN certificate " + url + " does not exists on the server ");;

            } catch (Exception e) {
                e.printStackTrace();
                Log2.logAt(Level.INFO, "SSL_PIN " + e.getLocalizedMessage());
            }

            // A successful download clears certInKeystore, so a later auth failure does not start
            // another download.
            if(responseCode == 200) {
                certInKeystore = false;
                handleSslEvent(R.string.SSL_X509_COMPLETED);
            }
            else {
                handleSslEvent(R.string.SSL_SERVER_CERT_NOT_FOUND_ONLINE);
            }
            return null;
        }
    }

    /**
     * Duplicates are skipped by an equality check. initState replaces the list, which drops every
     * registered listener.
     */
    public final void addListener(ConnectionCallback listener) {
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    public void onNetworkDisconnected() {
        Log2.logAt(Log2.infoLevel, "SSL_PIN network has been disconnected");
        sslPinned = false;
    }

    /**
     * Removes the stored certificate if present, clears the in-memory download parameters and
     * writes false to the enabled preference. The parameters and the preference are cleared even
     * when keystore access fails, but sslPinned is cleared only if the alias existed.
     */
    private void deleteSslPinnedData() {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null, null);

            if (keyStore.containsAlias("sslPinCertServer")) {
                keyStore.deleteEntry("sslPinCertServer");
                sslPinned = false;
            }

            Log2.logAt(Log2.infoLevel, "SSL_PIN certificate with alias sslPinCertServer deleted from keystore");
            Log2.logAt(Level.INFO, "SSL_PIN data for SSL pinning removed");

        } catch (Exception e) {
            Log2.logAt(Level.INFO, "error while accessing the keystore ");
        }


        certName = "";
        certPassword = "";
        certUrl = "";
        certUser = "";

        AppPreferences.getInstance().put(false, "ApplicationSettings.sslPinningEnabled");
    }

    public void reset() {
        initState();
    }

    /**
     * Reloads the download parameters from preferences, using an empty string when a value is
     * absent. It registers again as a key-manager listener and clears the flags. Because it builds
     * a new listener list, callers must add their listeners again after reset.
     */
    private void initState() {
        listeners = new ArrayList<>();
        KeyManager2.getInstance().addListener(this);
        Log2.logAt(Level.INFO, "SSL_PIN init var");
        certInKeystore = false;
        sslPinned = false;

        certUser = AppPreferences.getInstance().getString("ApplicationSettings.sslPinCertUser", "");
        certPassword = AppPreferences.getInstance().getString("ApplicationSettings.sslPinCertPass", "");
        certUrl = AppPreferences.getInstance().getString("ApplicationSettings.sslPinCertUrl", "");
        certName = AppPreferences.getInstance().getString("ApplicationSettings.sslPinCertName", "");
        flowRunning =false;
    }

    public boolean isSslPinned(){
        return sslPinned;
    }
}
