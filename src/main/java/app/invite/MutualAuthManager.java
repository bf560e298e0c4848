/*
 * Drives the SSL mutual-authentication setup for the SIP connection as a singleton state machine.
 * Provisioning data is decrypted and stored, and runStep then walks from loading the stored
 * subject fields, through checking the local client and server certificate files, to a test
 * connection. Missing or outdated certificates are fetched by CertDownloadTask, which turns a
 * downloaded PEM into a PKCS#12 file built with the locally stored RSA key pair, and each result
 * re-enters runStep. Errors go through showErrorDialog, which asks the user when an activity is in
 * front and otherwise calls handleBackgroundError; the connection test reports through onResponse
 * and onFailure, which start or stop SIP and retry within the budget in retriesLeft. The shared
 * flags flowInProgress and mutualAuthDone block a second concurrent flow and tell callers whether
 * authentication completed.
 */
package app.invite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import com.garvirio.android.PrivateDroidApplication;
import com.garvirio.android.activity.DeferredActionRunnable;
import com.garvirio.android.activity.SplashScreenActivity;
import com.garvirio.android.activity.preference.ReadOnlyPreferencesActivity;
import com.garvirio.android.activity.wizard.AutomaticActivationWizardActivity;
import com.garvirio.beta.R;

import app.config.ServerUrls;
import app.connectiontest.HttpConnector;
import app.context.PushManager;
import app.core.CertificateSubject;
import app.core.NetworkUtils;
import app.core.StringCipher;
import app.crash.SipSettingsHelper;
import app.dialog.TaskRunnable;
import app.keymanager.KeyManager2;
import app.license.LicenseCache;
import app.license.LicenseManager;
import app.listeners.MultiTargetRunnable;
import app.log.Log2;
import app.storage.MutualAuthDatabase;
import app.tasks.ResultRunnable;
import app.ui.listeners.ConfirmDeleteListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.logging.Level;

import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.openssl.PEMParser;

/**
 * Implements ResponseListener so the connection test started in step 7 can report back through
 * onResponse and onFailure.
 */
public final class MutualAuthManager implements ResponseListener {
    /**
     * Single shared instance, created lazily by getInstance.
     */
    private static MutualAuthManager instance;
    /**
     * Download URL for the client certificate, built in step 2 from the stored subject fields.
     */
    private String clientCertUrl;
    /**
     * Download URL for the server certificate, built in step 4 as the state field, a slash and
     * serverCertName.
     */
    private String serverCertUrl;
    /**
     * Read from the SIP settings at each flow start; step 1 decrypts the part after access=.
     */
    private String provisioningUrl;
    private String testConnectionAddress;
    /**
     * Subject fields loaded from MutualAuthDatabase and reused as URL parts, file names,
     * basic-auth credentials and the PKCS#12 alias and password, so every step after 2 depends on
     * it being loaded.
     */
    private CertificateSubject authData;
    /**
     * Set once onResponse accepts the test connection; cleared by clearFlags, by network loss and
     * by each new flow, and read through isAuthenticated.
     */
    private boolean mutualAuthDone;
    /**
     * Callbacks notified on start and stop; addListener keeps entries unique.
     */
    private final ArrayList<ProtocolCallback> listeners;
    /**
     * Re-entry guard: startAuthentication returns at once while this is true; it is reset on
     * success, by clearFlags and by the missing-online and missing-key dialog branch.
     */
    private boolean flowInProgress;
    /**
     * Copy of the mutual-authentication setting taken by resetState; it is not re-read on later
     * calls.
     */
    private boolean sipEnabled;
    /**
     * Whether the client file was found in step 3; retryConnectionTest combines this with
     * serverCertAvailable to choose what to fetch again.
     */
    private boolean clientCertAvailable;
    private boolean serverCertAvailable;
    /**
     * When true, a finished client download continues with step 6 (refresh the server certificate)
     * instead of step 4.
     */
    private boolean clientUpdatePending;
    /**
     * Basic-auth pair in the form postalCode:phone, sent with every certificate download.
     */
    private String basicAuthCredentials;
    /**
     * File name of the server certificate in the app files directory, taken from the email field
     * in step 4.
     */
    public String serverCertName;
    final private SipSettingsHelper sipSettings = SipSettingsHelper.getInstance();
    /**
     * Status text for the certificate: reset to the not-found title, and set to the no-certificate
     * label by onFailure.
     */
    public String certStatusText;
    /**
     * Local client certificate name: commonName.p12 when per-client certificates are enabled,
     * otherwise the country field.
     */
    public String p12FileName;
    /**
     * Retry budget for retryConnectionTest, restored to 2 when a flow starts. The first retry
     * decrements it to 1 and refreshes certificates; the second brings it to 0 and gives up.
     */
    private int retriesLeft = 2;

    /**
     * Private, so getInstance is the only way to obtain the manager; the listener list is created
     * once and survives resetState.
     */
    private MutualAuthManager() {
        testConnectionAddress = "";
        listeners = new ArrayList<>();
    }

    /**
     * Returns per-flow state to its starting values and is called by step 1, initialize and
     * resetCertificates. authData, the URLs, flowInProgress and retriesLeft are left untouched.
     */
    private void resetState() {
        Log2.logAt(Level.INFO, "SSL_MA init var");
        sipEnabled = SipSettingsHelper.isMutualAuthenticationEnabled();
        clientCertAvailable = false;
        serverCertAvailable = false;
        clientUpdatePending = false;
        certStatusText = PrivateDroidApplication.getContext().getString(R.string.X509_CERT_TITLE_NOT_FOUND);
        p12FileName = "";
        serverCertName = "";
        mutualAuthDone = false;
    }

    /**
     * Takes everything after the first access= marker, decrypts it and splits it on §§. The limit
     * of -1 keeps empty fields, so a§§§§b yields a, an empty string and b, while a§§ yields a and
     * an empty string. If decryption throws, the data becomes empty and the result is a
     * one-element array holding an empty string.
     */
    private static String[] parseCredentials(String urlWithData) {
        Log2.logAt(Level.INFO, "SSL_MA SSL mutual authentication is enabled");
        // The 7 skipped characters are the length of access=, so for a URL ending in ?access=XYZ
        // the cipher text is XYZ.
        int from = urlWithData.indexOf("access=");
        String encryptedBase64 = urlWithData.substring(from + 7);
        //decrypt and split with the delimeter §§
        String data;
        try {
            data = StringCipher.decryptWithIvPrefix2(encryptedBase64);
        } catch (Exception ex) {
            Log2.logAt(Level.WARNING, "SSL_MA error during parse " + ex.getLocalizedMessage());
            data = "";
        }
        return data.split("§§", -1);
    }

    /**
     * Reacts to a failed or refused test connection by fetching certificates again, and consumes
     * one unit of retriesLeft per call. With the starting value of 2, only the first call in a
     * flow passes the check; a second call deletes both certificate files and shows the trust
     * error.
     */
    private void retryConnectionTest() {
        Log2.logAt(Level.INFO, "SSL_MA retry test connection");
        if (--retriesLeft > 0) {
            boolean clientToBeRefreshed = !clientCertAvailable;
            boolean serverToBeRefreshed = !serverCertAvailable;

            // Neither certificate is on record as present, so there is nothing to refresh and the
            // flow ends with the trust error.
            if (clientToBeRefreshed && serverToBeRefreshed) {
                showErrorDialog(R.string.X509_CLIENT_CERT_TRUST_ERROR);
            } else if (!clientToBeRefreshed && !serverToBeRefreshed) {
                deleteCertFiles(p12FileName);
                deleteCertFiles(serverCertName);
                runStep(5);
                clientUpdatePending = true;
            } else if (!clientToBeRefreshed) {
                deleteCertFiles(serverCertName);
                runStep(6);
                clientUpdatePending = true;
            } else {
                runStep(5);
                clientUpdatePending = false;
            }
        } else {
            // Budget spent: both files are removed, so a later flow reaching steps 3 and 4 has to
            // download them again.
            deleteCertFiles(p12FileName);
            deleteCertFiles(serverCertName);
            showErrorDialog(R.string.X509_CLIENT_CERT_TRUST_ERROR);
        }
    }

    /**
     * Marks the flow as neither authenticated nor running, so startAuthentication can begin again.
     */
    private void clearFlags() {
        mutualAuthDone = false;
        flowInProgress = false;
    }

    /**
     * Central dispatcher for every step outcome that needs a decision. It is keyed by a string
     * resource id that serves both as the message shown and as the action code.
     */
    private void showErrorDialog(int code) {
        Activity topActivity = PrivateDroidApplication.getCurrentActivity();
        if (topActivity == null) {
            //no activity in foreground: handle the step without a dialog
            handleBackgroundError(code);
            return;
        }
        // Once the wizard is complete, missing or outdated certificates are downloaded without
        // asking the user.
        if (ServerUrls.isWizardCompleted()) {
            if (code == R.string.X509_CLIENT_CERT_NOT_FOUND || code == R.string.X509_CLIENT_CERT_UPDATE || code == R.string.X509_SERVER_CERT_NOT_FOUND || code == R.string.X509_SERVER_CERT_UPDATE) {
                handleBackgroundError(code);
                return;
            }
        }
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(
                topActivity, R.style.DefaultAlertDialogTheme);
        alertDialog.setMessage(code);
        // Not cancelable, so the flow only continues through a button press.
        alertDialog.setCancelable(false);
        alertDialog.setPositiveButton(R.string.QTN_OK,
                new DialogButtonListener(this, code, topActivity));
        // Only the two not-found-online cases get a second button to retry the download.
        if (code == R.string.X509_CLIENT_CERT_NOT_FOUND_ONLINE || code == R.string.X509_SERVER_CERT_NOT_FOUND_ONLINE) {
            alertDialog.setNegativeButton(R.string.QTN_RETRY, new ConfirmDeleteListener(code, this, 1));
        }
        alertDialog.show();
    }

    /**
     * Marks SIP as stopped in the settings first, and skips the service stop when no application
     * context is available.
     */
    private void stopSipAndHttp() {
        Log2.logAt(Level.INFO,"SSL_MA stop sip e http connection");
        sipSettings.setSipServiceStopped(true);
        if (PrivateDroidApplication.getContext()!=null) {
            PushManager.getInstance().stopSipService(PrivateDroidApplication.getContext());
            Log2.logAt(Log2.infoLevel, "SSL_MA mjsip service stopped");
        }
    }
/////////static
    public static void onDialogClick(MutualAuthManager mm, int index, Activity activity, DialogInterface dialog) {
        // Runs the action for a dialog code after the OK button. Missing or outdated certificates
        // are downloaded, a missing online client certificate or private key opens the preferences
        // screen, trust and PKCS#12 errors shut down, a server certificate missing online restarts
        // the app, 495 retries and the generic error stops. mm is the manager whose state is
        // changed.
        dialog.dismiss();

        if (index == R.string.X509_CLIENT_CERT_NOT_FOUND || index == R.string.X509_CLIENT_CERT_UPDATE) {
            (mm.new CertDownloadTask()).execute(mm.clientCertUrl, mm.basicAuthCredentials, "client");
        }
        if (index == R.string.X509_SERVER_CERT_NOT_FOUND || index == R.string.X509_SERVER_CERT_UPDATE) {
            (mm.new CertDownloadTask()).execute(mm.serverCertUrl, mm.basicAuthCredentials, "server");
        }
        if (index == R.string.X509_CLIENT_CERT_NOT_FOUND_ONLINE || index == R.string.X509_CLIENT_PK_NOT_FOUND) {
            // Preferences are opened on a cleared task unless they are already in front. The flow
            // is then marked done and idle, so it does not continue until a new start.
            if (!(activity instanceof ReadOnlyPreferencesActivity)) {
                Intent i = new Intent(activity, ReadOnlyPreferencesActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                activity.startActivity(i);
            }
            mm.mutualAuthDone = true;
            mm.flowInProgress = false;
        }
        // The error-pending flag is cleared here, where the user has seen the message; the
        // background path sets it instead. After the wizard the app's task is finished, while
        // during the wizard step 3 runs again to re-check the client certificate.
        if (index == R.string.X509_SEND_PK12_GENERATION_ERROR || index == R.string.X509_CLIENT_CERT_TRUST_ERROR) {
            mm.clearFlags();
            mm.sipSettings.setMutualAuthErrorPending(false);
            mm.new SipStopTask().execute();
            if (ServerUrls.isWizardCompleted()) {
                if (activity != null) {
                    activity.setResult(Activity.RESULT_CANCELED);
                    activity.finishAffinity();
                }
            } else {
                mm.runStep(3);
            }
        }
        // Relaunches the app through its launcher intent with cleared top, then finishes the
        // current activity.
        if (index == R.string.X509_SERVER_CERT_NOT_FOUND_ONLINE) {
            Intent i = activity.getBaseContext().getPackageManager().getLaunchIntentForPackage(activity.getBaseContext().getPackageName());
            if (i != null) {
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            activity.startActivity(i);
            activity.finish();
        }
        // 495 arrives from onResponse when the client certificate is refused; retryConnectionTest
        // decides what to fetch again.
        if (index == R.string.X509_CLIENT_CERT_495_ERROR) {
            mm.clearFlags();
            mm.retryConnectionTest();
        }
        if (index == R.string.X509_GENERIC_ERROR_MESSAGE_CODE) {
            Log2.logAt(Level.INFO, "SSL_MA Generic error during SSL MA configuration");
            mm.clearFlags();
            mm.stopSipAndHttp();
            if (activity != null) {
                activity.setResult(Activity.RESULT_CANCELED);
                activity.finishAffinity();
            }
        }
    }

    public static void notifyListenersOnStart(MutualAuthManager mm) {
        // Calls onStarted on each registered callback in the order they were added.
        for (ProtocolCallback callback : mm.listeners) callback.onStarted();
    }

    /**
     * Handles the retry button of the two not-found-online dialogs by starting the same download
     * again with the stored URL and credentials.
     */
    public static void onRetryClick(MutualAuthManager mm, int code, DialogInterface dialog) {
        dialog.dismiss();
        if (code == R.string.X509_CLIENT_CERT_NOT_FOUND_ONLINE) {
            Log2.logAt(Level.INFO, "SSL_MA retry downloading " + mm.clientCertUrl);
            (mm.new CertDownloadTask()).execute(mm.clientCertUrl, mm.basicAuthCredentials, "client");
        }
        if (code == R.string.X509_SERVER_CERT_NOT_FOUND_ONLINE) {
            Log2.logAt(Level.INFO, "SSL_MA retry downloading " + mm.serverCertUrl);
            (mm.new CertDownloadTask()).execute(mm.serverCertUrl, mm.basicAuthCredentials, "server");
        }
    }

    public static void notifyListenersOnStop(MutualAuthManager mm) {
        for (ProtocolCallback callback : mm.listeners) callback.onStopped();
    }

    //private use-------- only for Certificate Download Task ------
    static byte[] buildPkcs12(MutualAuthManager mm, InputStream PemCertificate) throws CertificateException, IOException, KeyStoreException, NoSuchAlgorithmException, InvalidKeySpecException {
        // Combines the downloaded PEM certificate with the RSA key pair stored as public.key and
        // private.key in the app files directory, and returns PKCS#12 bytes. The key entry uses
        // the common name as alias, and the locality field as password for both entry and store.
        // Both key files must exist and decode as X.509 and PKCS#8 RSA keys; otherwise the
        // exception reaches the caller, which reports it as 001.
        InputStreamReader certIn = new InputStreamReader(PemCertificate);
        PEMParser p = new PEMParser(certIn);
        // Only the first PEM object is read, and it must be a certificate; any other object type
        // fails the cast.
        X509CertificateHolder certHolder = (X509CertificateHolder) p.readObject();
        JcaX509CertificateConverter converter = new JcaX509CertificateConverter();
        // SC names the SpongyCastle provider, which must be registered for the conversion to
        // succeed.
        converter.setProvider("SC");
        X509Certificate certFromPemFilePlusKeyPair = converter.getCertificate(certHolder);
        p.close();
        certIn.close();

        KeyPair kp;
        String privName = "private.key", pubName = "public.key";
        File f;
        byte[] encodedPublic;
        byte[] encodedprivate;
        String path = PrivateDroidApplication.getContext().getFilesDir().getAbsolutePath();

        f = new File(path + "/" + pubName);
        FileInputStream in = new FileInputStream(path + "/" + pubName);
        // The buffer is sized from the file length and filled by a single read call.
        encodedPublic = new byte[(int) f.length()];
        in.read(encodedPublic);
        in.close();
        f = new File(path + "/" + privName);
        in = new FileInputStream(path + "/" + privName);
        encodedprivate = new byte[(int) f.length()];
        in.read(encodedprivate);
        in.close();
        KeyFactory kf = KeyFactory.getInstance("RSA");

        PublicKey publKey = kf.generatePublic(new X509EncodedKeySpec(encodedPublic));
        PrivateKey prKey = kf.generatePrivate(new PKCS8EncodedKeySpec(encodedprivate));
        kp = new KeyPair(publKey, prKey);
        PrivateKey pk = kp.getPrivate();

        String keystorePass = mm.authData.getLocality();
        String alias = mm.authData.getCommonName();
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        KeyStore keystore = KeyStore.getInstance("PKCS12");
        // load(null) creates an empty in-memory keystore before the single entry is added.
        keystore.load(null);
        keystore.setKeyEntry(alias, pk, keystorePass.toCharArray(), new
                Certificate[]{certFromPemFilePlusKeyPair});
        keystore.store(outputStream, keystorePass.toCharArray());
        outputStream.close();
        return outputStream.toByteArray();
    }

    /**
     * Deletes files in the app files directory whose name equals fileName exactly; a name that is
     * not present deletes nothing.
     */
    private static void deleteCertFiles(String fileName) {
        File filePath = PrivateDroidApplication.getContext().getFilesDir();
        if (filePath.isDirectory()) {
            File[] contentFilePath = filePath.listFiles();
            if (contentFilePath != null) {
                for (File file : contentFilePath) {
                    if (file.getName().equals(fileName)) {
                        file.delete();
                        Log2.logAt(Level.INFO, ("SSL_MA ") + file.getName() + " certificate deleted");
                    }
                }
            }
        }
    }

    /**
     * Removes every .csr file from the public Downloads area, before and after each certificate
     * download. Below Android 10 it lists the directory directly; from Android 10 it queries
     * MediaStore Downloads by display name, which needs a foreground activity for the content
     * resolver. Failures are only logged.
     */
    public static void deleteCsrFromDownloads() {
        try {
            //get default download path
            Uri collection;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                File filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                //get all files
                if (filePath.isDirectory()) {
                    File[] contentFilePath = filePath.listFiles();
                    if (contentFilePath != null) {
                        //delete files
                        for (File file : contentFilePath) {
                            if (file.getAbsolutePath().endsWith(".csr")) {
                                file.delete();
                                Log2.logAt(Level.INFO, "SSL_MA " + file.getName() + " csr deleted");
                            }
                        }
                    }
                }
            } else {
                //SDK 29+
                Activity activity = PrivateDroidApplication.getCurrentActivity();
                if (activity != null) {
                    ContentResolver resolver = activity.getContentResolver();
                    String selection = MediaStore.MediaColumns.DISPLAY_NAME + " LIKE ? "; // per pattern name
                    // The pattern %.csr matches any display name ending in .csr.
                    String args[] = new String[]{"%" + ".csr"};
                    //query
                    collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI; //solo i file nella cartella dwonload
                    Cursor cursor = resolver.query(collection, null, selection, args, null);
                    if (cursor != null) {
                        ArrayList<Uri> deletedUriList = new ArrayList<>();  // list of deleted uris
                        while (cursor.moveToNext()) {
                            int id = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Downloads._ID));
                            // Get the value of the columns for the row (filename):
                            String fileName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME));
                            // Each row is deleted through its content URI, built from the
                            // Downloads collection and the row id.
                            Uri contentUri = ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, id);
                            deletedUriList.add(contentUri);
                            resolver.delete(contentUri, null, null);
                            Log2.logAt(Level.INFO, "SSL_MA " + fileName + " csr deleted");
                        }
                        cursor.close();
                    }
                } else {
                    Log2.logAt(Level.INFO,"SSL_MA error in activity during deleteCsrFromDownloadFolder ");
                }
            }
        } catch (Exception e) {
            Log2.logAt(Level.WARNING, "SSL_MA error during deleteCsrFromDownloadFolder ");
        }
    }

    /**
     * Deletes the stored key pair. Matching uses contains on the full path, so any file whose path
     * contains private.key or public.key is removed.
     */
    public static void deleteKeyFiles() {
        File filePath = PrivateDroidApplication.getContext().getFilesDir();
        if (filePath.isDirectory()) {
            File[] contentFilePath = filePath.listFiles();
            if (contentFilePath != null) {
                for (File file : contentFilePath) {
                    if (file.getAbsolutePath().contains("private.key") || file.getAbsolutePath().contains("public.key")) {
                        file.delete();
                        Log2.logAt(Level.INFO, ("SSL_MA ") + file.getName() + " deleted");
                    }
                }
            }
        }
    }

    private static void deleteStoredAuthData() {
        // The database is cleared only when it already holds authentication data.
        if (MutualAuthDatabase.getInstance().getMutualAuthData() != null) {
            Log2.logAt(Level.INFO, "SSL_MA found  previous authentication data in db");
            MutualAuthDatabase.getInstance().clear();
            Log2.logAt(Level.INFO, "SSL_MA previous authentication data have been deleted");
        }
    }

    //private use-----------------
    private void runStep(int step) {
        // Executes one step and, where possible, chains straight into the next by calling itself:
        // 1 saves provisioning data, 2 loads it and derives names and URLs, 3 checks the client
        // certificate, 4 the server certificate, 5 and 6 request refreshes, and 7 starts the test.
        // For example, with both files present, a start at 1 runs 1, 2, 3, 4 and 7 in one call. A
        // chain stops at the first dialog or async task, whose outcome re-enters runStep later.
        try {
            switch (step) {
                case 1: // save provisioning data
                    resetState();
                    String[] rawData = parseCredentials(provisioningUrl);
                    //DELETE data from previous provisioning request.
                    deleteStoredAuthData();
                    // Saving follows the clear, so step 2 reads only the fields just parsed.
                    MutualAuthDatabase.getInstance().saveMutualAuthData(rawData);
                    runStep(2);
                    break;
                case 2: // load cert auth data from Db
                    authData = MutualAuthDatabase.getInstance().getMutualAuthData();
                    // Per-client certificates: the file is commonName.p12, and the URL joins
                    // street, a slash, then common name and organization with no separator, so
                    // street S, name N and organization O give S/NO.
                    if (authData.isEnabled()) {
                        Log2.logAt(Level.INFO, "SSL_MA csr enabled ==>  csr button must be enabled");
                        p12FileName = authData.getCommonName() + ".p12";
                        clientCertUrl = authData.getStreet() + "/" + authData.getCommonName() + authData.getOrganization();
                        Log2.logAt(Level.INFO, "SSL_MA csr enabled true ...use specific certificate for every client, Look for " + p12FileName + " in local memory");
                    } else {
                        Log2.logAt(Level.INFO, "SSL_MA csr disabled ==>  csr button must be disabled");
                        // A shared certificate is used instead: the country field is both the
                        // local file name and the last URL segment.
                        p12FileName = authData.getCountry();
                        clientCertUrl = authData.getStreet() + "/" + p12FileName;
                        Log2.logAt(Level.INFO, "SSL_MA csr enabled false ... use global certificate for every client , Look for " + p12FileName + " in local memory");
                    }
                    // Kept as user:password text; CertDownloadTask Base64-encodes it into the
                    // Authorization header.
                    basicAuthCredentials = authData.getPostalCode() + ":" + authData.getPhone();
                    runStep(3);
                    break;
                case 3: // check client certificate
                    // Per-client certificates need the locally generated private key, because a
                    // downloaded PEM is combined with it; without the key the flow stops with the
                    // key-not-found code.
                    if (authData.isEnabled() && !NetworkUtils.hasLocalFile(PrivateDroidApplication.getContext(), "private.key")) {
                        Log2.logAt(Level.INFO,"SSL_MA private key not exists locally, user must generate csr ==> GO TO CSR MENU");
                        showErrorDialog(R.string.X509_CLIENT_PK_NOT_FOUND);
                        return;
                    }
                    if (NetworkUtils.hasLocalFile(PrivateDroidApplication.getContext(), p12FileName)) {
                        clientCertAvailable = true;
                        Log2.logAt(Level.INFO, "SSL_MA certificate " + p12FileName + " is available locally");
                        runStep(4);
                    } else {
                        Log2.logAt(Level.INFO, "SSL_MA download certificate " + clientCertUrl);
                        showErrorDialog(R.string.X509_CLIENT_CERT_NOT_FOUND);
                        clientCertAvailable = false;
                    }
                    break;
                case 4: // check server certificate
                    // The server certificate name and URL come from the email and state fields.
                    serverCertName = authData.getEmail();
                    serverCertUrl = authData.getState() + "/" + serverCertName;
                    Log2.logAt(Level.INFO, "SSL_MA Look for " + serverCertName + " in local memory");
                    if (NetworkUtils.hasLocalFile(PrivateDroidApplication.getContext(), serverCertName)) {
                        serverCertAvailable = true;
                        Log2.logAt(Level.INFO, "SSL_MA certificate " + serverCertName + " is available locally");
                        runStep(7);
                    } else {
                        Log2.logAt(Level.INFO, "SSL_MA download certificate " + serverCertUrl);
                        showErrorDialog(R.string.X509_SERVER_CERT_NOT_FOUND);
                        serverCertAvailable = false;
                    }
                    break;
                // Steps 5 and 6 only raise the update code; the download itself starts from the
                // dialog or from handleBackgroundError.
                case 5: // refresh client certificate
                    Log2.logAt(Level.INFO, "SSL_MA Update certificate " + p12FileName + " from server " + clientCertUrl);
                    showErrorDialog(R.string.X509_CLIENT_CERT_UPDATE);
                    break;
                case 6: // refresh server certificate
                    Log2.logAt(Level.INFO, "SSL_MA Update certificate " + serverCertName + " from server " + serverCertUrl);
                    showErrorDialog(R.string.X509_SERVER_CERT_UPDATE);
                    break;
                case 7: // test the connection to the sip server
                    // The test goes to the configured base URL, not to the certificate hosts.
                    testConnectionAddress = ServerUrls.getBaseUrl();
                    Log2.logAt(Level.INFO, "SSL_MA start connection test to " + testConnectionAddress);
                    new ConnectionTestTask().execute(testConnectionAddress);
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            // Every failure in a step ends in the generic error code, including a null authData at
            // step 2.
            ex.printStackTrace();
            String msg = ex.getLocalizedMessage();
            showErrorDialog(R.string.X509_GENERIC_ERROR_MESSAGE_CODE);
        }
    }
    /**
     * Performs the dialog actions without a dialog, either when no activity is in front or, after
     * the wizard, for download codes. It differs from onDialogClick in places: a certificate
     * missing online triggers retryConnectionTest, trust and PKCS#12 errors set the error-pending
     * flag instead of clearing it, and nothing is launched or finished.
     */
    private void handleBackgroundError(int code){
        Log2.logAt(Level.INFO,"SSL_MAdo step when App is on background or if wizard is already done");

        if (code == R.string.X509_CLIENT_CERT_NOT_FOUND || code == R.string.X509_CLIENT_CERT_UPDATE) {
            (new CertDownloadTask()).execute(clientCertUrl,basicAuthCredentials,"client");
        }
        if (code == R.string.X509_SERVER_CERT_NOT_FOUND || code == R.string.X509_SERVER_CERT_UPDATE) {
            (new CertDownloadTask()).execute(serverCertUrl,basicAuthCredentials,"server");
        }
        if (code == R.string.X509_CLIENT_CERT_NOT_FOUND_ONLINE || code == R.string.X509_SERVER_CERT_NOT_FOUND_ONLINE) {
            retryConnectionTest();
        }
        if (code == R.string.X509_SEND_PK12_GENERATION_ERROR || code == R.string.X509_CLIENT_CERT_TRUST_ERROR) {
            sipSettings.setMutualAuthErrorPending(true);
            new SipStopTask().execute();
            clearFlags();
        }
        if (code == R.string.X509_CLIENT_PK_NOT_FOUND) {
            // With no private key there is nothing to retry, so SIP is stopped and the flow ends.
            new SipStopTask().execute();
            clearFlags();
        }
        if (code == R.string.X509_CLIENT_CERT_495_ERROR) {
            clearFlags();
            retryConnectionTest();
        }
        if (code ==R.string.X509_GENERIC_ERROR_MESSAGE_CODE) {
            Log2.logAt(Level.INFO,"Generic error during SSL MA configuration");
            clearFlags();
            stopSipAndHttp();
        }
    }

    // inner classes-----------------

    private final class CertDownloadTask extends AsyncTask<String, Integer, String> {
        /**
         * Set from the third parameter, client or server, and returned on success so onPostExecute
         * knows which step follows.
         */
        private String certType;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Parameters are the certificate URL, the user:password credentials and the certificate
         * type. It returns the HTTP status as text when it is not 200 (for example 404), 001 when
         * PKCS#12 generation fails, X509_CLIENT_CERT_TRUST_ERROR on any other exception, and the
         * certificate type on success.
         */
        @Override
        protected String doInBackground(String... params) {
            FileOutputStream output = null;
            InputStream input = null;
            HttpURLConnection connection;

            try {
                URL url = new URL(params[0]);
                certType = params[2];
                connection = (HttpURLConnection) url.openConnection();
                // NO_WRAP keeps the Base64 value on one line, as an HTTP header value requires.
                String basauth = "Basic " + (new String(Base64.encode(params[1].getBytes(),
                        Base64.NO_WRAP)));
                connection.setRequestProperty("Authorization", basauth);
                connection.connect();

                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return connection.getResponseCode() + "";
                }

                int fileLength = connection.getContentLength();
                input = connection.getInputStream();
                String fileName = url.getFile();
                // The local file takes the last path segment of the URL, so a URL ending in /X is
                // stored as X, the name steps 3 and 4 look for.
                fileName = fileName.substring(fileName.lastIndexOf("/") + 1);
                output = PrivateDroidApplication.getContext().openFileOutput(fileName,
                        Context.MODE_PRIVATE);

                byte[] data = new byte[1024];
                int total = 0;
                int count;

                // A URL ending in .pem is converted to PKCS#12 in memory, and output is switched
                // to commonName.p12, the name step 3 checks for.
                if (params[0].endsWith(".pem")) {
                    try {
                        deleteCsrFromDownloads();
                        ByteArrayInputStream p12CertContent = new ByteArrayInputStream(buildPkcs12(MutualAuthManager.this, input));
                        output = PrivateDroidApplication.getContext().openFileOutput(authData.getCommonName() + ".p12", Context.MODE_PRIVATE);
                        input = p12CertContent;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Log2.logAt(Level.WARNING, "SSL_MA Error during p12 file generation : " + ex.getLocalizedMessage());
                        return "001";
                    }
                }

                while ((count = input.read(data)) > 0) {
                    output.write(data, 0, count);
                    total += count;
                    // Progress is a percentage of the reported content length: 512 of 2048 bytes
                    // gives 25.
                    publishProgress(total * 100 / fileLength);
                }
                if (input != null)
                    input.close();
                if (output != null)
                    output.close();
                connection.disconnect();
                // The CSR in Downloads is removed again once the certificate has been saved.
                deleteCsrFromDownloads();
            } catch (Exception e) {
                e.printStackTrace();
                Log2.logAt(Level.WARNING, "SSL_MA Error during file download : " + e.getLocalizedMessage());
                return "X509_CLIENT_CERT_TRUST_ERROR";
            }
            return certType;
        }

        /**
         * Maps the background result onto the next action on the main thread: error codes go to
         * showErrorDialog, and a finished download re-enters runStep.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Log2.logAt(Level.INFO, "SSL_MA" + "download certificate result " + result);
            switch (result) {
                case "001":
                    showErrorDialog(R.string.X509_SEND_PK12_GENERATION_ERROR);
                    break;
                case "401":
                    Log2.logAt(Level.INFO, "SSL_MA" + "wrong password or username");

                    // A 401 maps to the client-not-found code, so the next action downloads the
                    // client certificate again.
                    showErrorDialog(R.string.X509_CLIENT_CERT_NOT_FOUND);
                    break;
                case "404":
                    Log2.logAt(Level.INFO, "SSL_MA certificate not found on remote");
                    int code;
                    // certType is assigned before the request is sent, so it is known whenever a
                    // 404 comes back.
                    if (certType.equals("client")) code = R.string.X509_CLIENT_CERT_NOT_FOUND_ONLINE;
                    else code = R.string.X509_SERVER_CERT_NOT_FOUND_ONLINE;
                    showErrorDialog(code);
                    break;
                case "X509_CLIENT_CERT_TRUST_ERROR":
                    showErrorDialog(R.string.X509_CLIENT_CERT_TRUST_ERROR);
                    break;
                case "client":
                    Log2.logAt(Level.INFO, "SSL_MA certificate client downloaded");
                    // retryConnectionTest sets this when the server certificate must be refreshed
                    // after the client one.
                    if (clientUpdatePending) {
                        runStep(6);
                    } else {
                        runStep(4);
                    }
                    break;
                case "server":
                    Log2.logAt(Level.INFO, "SSL_MA certificate server downloaded");
                    runStep(7);
                    break;
                default:
                    // Any other status, such as 500 or 403, stops the flow with the generic error.
                    Log2.logAt(Level.INFO, "SSL_MA mutual authentication process blocked for generic error");
                    showErrorDialog(R.string.X509_GENERIC_ERROR_MESSAGE_CODE);
                    break;
            }
        }
    }

    /**
     * Runs the test request off the main thread and passes this manager to HttpConnector as its
     * listener, so the outcome arrives through onResponse or onFailure.
     */
    private final class ConnectionTestTask extends AsyncTask<String, Void, Void> {

        public ConnectionTestTask() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(String... params) {
            testConnectionAddress = params[0];
            Thread.currentThread().setName("MutualAuthenticationAsyncTask");
            new HttpConnector(testConnectionAddress, MutualAuthManager.this).execute();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }

    /**
     * Runs stopSipAndHttp off the main thread for callers on the UI path.
     */
    private final class SipStopTask extends AsyncTask<Void, Void, Void> {
        public SipStopTask() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            stopSipAndHttp();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }

    // public methods-----------------

    public static MutualAuthManager getInstance() {
        // Creates the manager on first use; later calls return the same object, so all state is
        // shared across screens.
        if (instance == null) {
            instance = new MutualAuthManager();
        }
        return instance;
    }

    /**
     * Prepares the database with the application context and resets per-flow state. The stored
     * subject is loaded only when resetState found mutual authentication enabled; otherwise
     * authData keeps its previous value.
     */
    public final void initialize() {
        this.flowInProgress = false;
        MutualAuthDatabase.getInstance().init(PrivateDroidApplication.getContext());
        resetState();
        if (isSipEnabled()) {
            this.authData = MutualAuthDatabase.getInstance().getMutualAuthData();
        }
    }

    /**
     * Wipes what earlier flows produced: files ending in .p12, .der or .cer, the stored subject
     * data and the key pair. A later flow therefore needs provisioning data again from step 1.
     */
    public final void resetCertificates() {
        flowInProgress = false;
        resetState();
        //delete all certificate files (.p12, .der, .cer)
        File filePath = PrivateDroidApplication.getContext().getFilesDir();
        if (filePath.isDirectory()) {
            File[] contentFilePath = filePath.listFiles();
            if (contentFilePath != null) {
                for (File file : contentFilePath) {
                    if (file.getAbsolutePath().endsWith(".p12") || file.getAbsolutePath().endsWith(".der") || file.getAbsolutePath().endsWith(".cer")) {
                        file.delete();
                        Log2.logAt(Level.INFO, ("SSL_MA ") + file.getName() + " certificate deleted");
                    }
                }
            }
        }
        //remove Db previous data
        deleteStoredAuthData();
        //remove previous keys
        deleteKeyFiles();
    }

    public final void onNetworkDisconnected() {
        Log2.logAt(Log2.infoLevel, "SSL_MA network has been disconnected");
        // Only the authenticated flag is cleared; flowInProgress keeps its value.
        mutualAuthDone = false;
    }

    /**
     * Starts a flow at the given step unless one is already running. Step 1 needs the provisioning
     * URL, so an empty one ends the call; later steps rely on stored data. Without a network, the
     * listeners get onStarted and the call returns with flowInProgress still false, so a later
     * call can start the flow.
     */
    public final void startAuthentication(int startFrom) {
        try {
            if (flowInProgress) return;
            Log2.logAt(Level.INFO, "SSL_MA MUTUAL AUTHENTICATION START FLOW-----------");
            provisioningUrl = sipSettings.getProvisioningUrl();
            if (provisioningUrl.isEmpty() && startFrom == 1) {
                Log2.logAt(Level.INFO, "SSL_MA provisioning url not available");
                return;
            }
            if (!NetworkUtils.isNetworkAvailable(PrivateDroidApplication.getContext())) {
                Log2.logAt(Level.INFO, "SSL_MA is waiting for internet connection");
                if (listeners != null)
                    for (ProtocolCallback proto : listeners) proto.onStarted();
                return;
            }
            // State is reset before the first step runs, and each flow gets a fresh retry budget
            // of 2.
            mutualAuthDone = false;
            flowInProgress = true;
            retriesLeft = 2;

            runStep(startFrom);
        } catch (Exception e) {
            Log2.logAt(Level.WARNING, "SSL_MA" + "error" + e.getLocalizedMessage());
        }
    }

    public final CertificateSubject getAuthData() {
        return authData;
    }

    public final synchronized boolean isAuthenticated() {
        // True after a test connection was accepted, until network loss or a new flow.
        return mutualAuthDone;
    }

    public final synchronized boolean isSipEnabled() {
        return sipEnabled;
    }

    @Override
    public final void onBegin() {
    }

    @Override
    public final void onEnd() {
    }

    /**
     * Called when the connection test fails without a response. SIP is stopped. With an activity
     * in front, the status text becomes the no-certificate label and ResultRunnable with argument
     * 5 runs on the UI thread; otherwise the flow ends and an error is left pending.
     */
    @Override
    public final void onFailure(int responseCode, Exception e, byte[] arg3) {
        Log2.logAt(Level.WARNING, "SSL_MA " + e.getLocalizedMessage());
        stopSipAndHttp();
        Activity topActivity = PrivateDroidApplication.getCurrentActivity();
        if (topActivity != null) {
            certStatusText = topActivity.getResources().getString(R.string.X509_NO_CERTIFICATE_LABEL);
            topActivity.runOnUiThread(new ResultRunnable(this, 5));
        } else {
            clearFlags();
            sipSettings.setMutualAuthErrorPending(true);
        }
    }

    /**
     * Handles the connection-test status. 200, 302, 401 and 404 all count as a completed mutual
     * authentication; 495 means the client certificate was refused (expired or revoked, per the
     * log); any other code stops SIP and consumes a retry.
     */
    @Override
    public final void onResponse(int responseCode, byte[] b) {
        Log2.logAt(Level.INFO, "SSL_MA HTTP RESPONSE CODE : " + responseCode);
        switch (responseCode) {
            case HttpURLConnection.HTTP_OK:
            case HttpURLConnection.HTTP_MOVED_TEMP:
            case HttpURLConnection.HTTP_UNAUTHORIZED:
            case HttpURLConnection.HTTP_NOT_FOUND:
                Log2.logAt(Level.INFO, "SSL_MA SSL MUTUAL AUTHENTICATION CONNECTION DONE ");
                mutualAuthDone = true;
                flowInProgress = false;
                sipSettings.setMutualAuthErrorPending(false);
                Activity topActivity = PrivateDroidApplication.getCurrentActivity();
                // While configuration is still required, the wizard continues: inside the wizard
                // through MultiTargetRunnable, and from the preferences screen by reopening the
                // wizard with PROVISIONING_START_CSR_FLOW set.
                if (ServerUrls.isConfigurationRequired()) {
                    if (topActivity instanceof AutomaticActivationWizardActivity) {
                        topActivity.runOnUiThread(new MultiTargetRunnable(this, 2));
                    } else if (topActivity instanceof ReadOnlyPreferencesActivity) {
                        Intent activate_get_provisioned = new Intent(PrivateDroidApplication.getContext(), AutomaticActivationWizardActivity.class);
                        activate_get_provisioned.putExtra("PROVISIONING_START_CSR_FLOW", true);
                        activate_get_provisioned.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        PrivateDroidApplication.getContext().startActivity(activate_get_provisioned);
                        topActivity.finish();
                    }
                } else {
                    // Without an active call, remote settings are requested, the license is
                    // activated if invalid, and the SIP service is started if not running; during
                    // a call all of this is skipped.
                    if (!PushManager.callManager.isBusy()) {
                        Log2.logAt(Log2.infoLevel, "SSL_MA" + " get remote settings after ssl setup");
                        KeyManager2.getInstance().requestRemoteSettings();
                        LicenseCache licenseCache = LicenseCache.getInstance();
                        if (!licenseCache.getLicenseStatus().isValid()) {
                            LicenseManager.getInstance().ensureActivated();

                        }
                        if (!PushManager.isMjsipServiceRunning()) {
                            sipSettings.setSipServiceStopped(false);
                            PushManager.getInstance().connect(PrivateDroidApplication.getContext(), true);
                            Log2.logAt(Log2.infoLevel, "SSL_MA mjsip service started");
                        }
                    }
                    // The splash screen is moved on through TaskRunnable with argument 2, whether
                    // or not a call is active.
                    if (topActivity instanceof SplashScreenActivity) {
                        topActivity.runOnUiThread(new TaskRunnable(this, 2));
                    }
                }
                break;
            case 495: // client certificate not valid
                Log2.logAt(Level.INFO, "SSL_MA" + "Mutual Authentication is enabled on this device. Client Certificate is not valid (expired or revoked). ");
                stopSipAndHttp();
                topActivity = PrivateDroidApplication.getCurrentActivity();
                // With no activity to show a dialog, the flow ends and the retry runs directly.
                if (topActivity != null)
                    topActivity.runOnUiThread(new DeferredActionRunnable(this, 4));
                else {
                    clearFlags();
                    retryConnectionTest();
                }
                break;
            default:
                stopSipAndHttp();
                retryConnectionTest();
                break;
        }
    }

    // other public methods-----------------

    public final void addListener(ProtocolCallback listener) {
        // A listener already present is not added twice, so each callback fires once per event.
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public final void removeListener(ProtocolCallback listener) {
        listeners.remove(listener);
    }

    public static void onScheduledRun(MutualAuthManager mm) {
        // Raises the 495 code through showErrorDialog from outside the class; with no activity in
        // front, it becomes a direct retry.
        mm.showErrorDialog(R.string.X509_CLIENT_CERT_495_ERROR);
    }

    public static void requestRetryConnectionTest(MutualAuthManager mm) {
        // Lets other classes call retryConnectionTest, which uses and decrements the current retry
        // budget.
        mm.retryConnectionTest();
    }
}
