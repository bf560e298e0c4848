/*
 * Runs a security settings screen and the flow that creates a certificate signing request.
 * initViews binds switches and labels to stored preferences and shows the authentication sections
 * only when their flags are on. onResume shows the request row when the certificate subject allows
 * it. generateCsr writes an RSA key pair to the app files directory, PEM-encodes a PKCS#10 request
 * and hands it to saveCsrToFile. saveCsrToFile puts it in public Downloads (a direct file before
 * Android Q, a MediaStore record from Q on), then either shows a saved dialog or calls
 * sendCsrByEmail, which can encrypt the stored request in place and attaches it to an email
 * chooser. certInfo, certFileName, savedPath and the two flags carry state between these calls, so
 * certInfo must be loaded by onResume or startCsrRequest before generation.
 */
package com.garvirio.android.activity.preference;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.lifecycle.ViewModelProvider;

import app.config.ServerUrls;
import app.context.AppPreferences;
import androidx.activity.result.contract.ActivityResultContracts;
import app.core.CertificateRequests;
import app.core.CertificateSubject;
import app.core.ThemeUtils;
import app.crash.SipSettingsHelper;
import app.invite.MutualAuthManager;
import app.listeners.ActionClickListener;
import app.listeners.CheckedChangeDispatcher;
import app.listeners.DialogClickListener;
import app.listeners.PreferenceDialogClickListener;
import app.listeners.SslRetryDialogListener;
import app.listeners.StatusObserver;
import app.log.Log2;
import app.status.StatusHolder;
import app.ui.listeners.BaseSettingsFragment;
import app.ui.listeners.ConfirmDeleteListener;
import app.ui.listeners.DismissAndRefreshListener;
import app.ui.listeners.DismissOnlyListener;
import app.ui.listeners.GenericDialogClickListener;
import app.ui.listeners.SecurityResultCallback;
import app.ui.listeners.SettingsViewModel;

import com.garvirio.android.activity.BaseFragmentActivity;
import com.garvirio.beta.R;

import pin.CryptoUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.net.URL;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.logging.Level;

import org.apache.commons.io.FileUtils;
import org.spongycastle.openssl.PEMWriter;
import org.spongycastle.pkcs.PKCS10CertificationRequest;
import org.spongycastle.util.io.pem.PemObject;

/**
 * Settings fragment whose layout is inflated in onCreateView and wired in initViews; the public
 * static helpers take the fragment explicitly and act on its fields and dialogs.
 */
public class SecurityPreferencesFragment extends BaseSettingsFragment {

    public static final int DEFAULT_FLAGS = 0;
    /**
     * Assigned in initViews; several methods call settings.getClass() first, which throws
     * NullPointerException while this is still null.
     */
    SipSettingsHelper settings;
    SettingsViewModel viewModel;
    LinearLayout csrLayout;
    /**
     * Location shown after saving: the absolute file path before Android Q, otherwise only the
     * Downloads directory name.
     */
    String savedPath;
    /**
     * Set in generateCsr as common name, a dot, the server host and the department, e.g. "user1" +
     * "." + "sip.example.org" + "Ops" gives "user1.sip.example.orgOps"; it is the file and display
     * name in Downloads.
     */
    String certFileName;
    /**
     * Subject data from MutualAuthManager; besides the request fields it supplies the mail
     * recipient (getMobile), subject (getTimezone), body (getRegion) and the Base64 key
     * (getDescription), and getLanguage equal to "true" selects saving without mailing.
     */
    CertificateSubject certInfo;
    /**
     * Set only by startCsrRequest; while true, sendCsrByEmail follows the chooser with
     * showEmailSentDialog.
     */
    boolean sendingCsrByEmail;
    boolean csrEncrypted; // the request in Downloads is already encrypted: a second mail sends it as it is

    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the fragment is created; the permission result goes to SecurityResultCallback with code 0.
     */
    ActivityResultLauncher<String> permissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            new SecurityResultCallback(this, 0)
    );

    /**
     * Attached to StatusHolder's live data in initViews with this fragment as lifecycle owner.
     */
    StatusObserver statusObserver = new StatusObserver(this, 3);

    /**
     * Stores the user's hyperlink choice under ApplicationSettings.hyperlinkEnabled; throws if
     * settings is still null.
     */
    public static void setHyperlinkEnabled(SecurityPreferencesFragment fragment, boolean enabled) {
        fragment.settings.getClass();
        AppPreferences.getInstance().put(enabled, "ApplicationSettings.hyperlinkEnabled");
    }

    /**
     * Starts the email flow: reloads certInfo and marks a send as in progress. Without
     * WRITE_EXTERNAL_STORAGE it launches the permission request and shows nothing here; with the
     * permission it shows the X509_SEND_EMAIL_PROV prompt through showErrorDialog.
     */
    public static void startCsrRequest(SecurityPreferencesFragment fragment) {
        fragment.certInfo = MutualAuthManager.getInstance().getAuthData();
        fragment.settings.getClass();
        boolean hasPermission = true;
        fragment.sendingCsrByEmail = true;
        // The cast throws ClassCastException when the host activity is not a
        // ReadOnlyPreferencesActivity.
        ReadOnlyPreferencesActivity activity = (ReadOnlyPreferencesActivity) fragment.requireActivity();
        Context appContext = fragment.requireContext().getApplicationContext();
        ActivityResultLauncher<String> permissionLauncher = fragment.permissionLauncher;
        if (!BaseFragmentActivity.hasPermissions(appContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            permissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            hasPermission = false;
        }
        if (hasPermission) {
            fragment.showErrorDialog(R.string.X509_SEND_EMAIL_PROV);
        }
    }

    /**
     * Sends the request named by the current certFileName and then closes the dialog, so
     * generateCsr must have set certFileName first.
     */
    public static void sendCsrAndDismiss(SecurityPreferencesFragment fragment, AlertDialog dialog) {
        fragment.sendCsrByEmail(fragment.certFileName);
        dialog.dismiss();
    }

    /**
     * Public static access to the private updateHyperlinkSwitch.
     */
    public static void refreshHyperlinkSwitch(SecurityPreferencesFragment fragment) {
        fragment.updateHyperlinkSwitch();
    }

    @NonNull
    @Override
    public final View onCreateView(
            @NonNull LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_security_preferences, container, false);
    }

    /**
     * Binds each control to its stored value and a listener. It returns early when there is no
     * view, since every lookup goes through getView().
     */
    @Override
    public final void initViews() {

        if (getView() == null) {
            return;
        }
        viewModel = new ViewModelProvider(this).get(SettingsViewModel.class);
        StatusHolder.getInstance().getStatusLiveData().observe(this, statusObserver);
        settings = AppPreferences.getInstance().getSettingsManager().getSipSettings();
        SwitchCompat alertSwitch = getView().findViewById(R.id.root_alert_switch);
        settings.getClass();
        alertSwitch.setChecked(
                AppPreferences.getInstance().getBoolean("ApplicationSettings.RootAlert", true));
        alertSwitch.setOnCheckedChangeListener(new PreferenceCheckedListener(this, 1));
        SwitchCompat keyboardSwitch = getView().findViewById(R.id.virtual_keyboard_switch);
        settings.getClass();
        keyboardSwitch.setChecked(AppPreferences.getInstance().getBoolean(
                "ApplicationSettings.virtualKeyboardEnabled", false));
        keyboardSwitch.setOnCheckedChangeListener(new FragmentToggleListener(this, 1));
        TextView lastLogonTimeTv = getView().findViewById(R.id.last_logon_time_tv);
        AppPreferences.getInstance().getSettingsManager().getSipSettings();
        // The stored last start date is shown as text; when nothing is stored the label is blank.
        String lastLogonTime = AppPreferences.getInstance().getString("ApplicationSettings.lastStartDate", "");
        lastLogonTimeTv.setText(lastLogonTime);
        final SwitchCompat showContactNameSwitch = getView().findViewById(R.id.show_contact_in_notifications_switch);
        settings.getClass();
        boolean isContactNameVisibleInNotif = SipSettingsHelper.isContactNameVisibleInNotif();
        showContactNameSwitch.setChecked(isContactNameVisibleInNotif);
        showContactNameSwitch.setOnCheckedChangeListener(new FragmentCheckListener(this, 1));
        TextView clearHistoryTv = getView().findViewById(R.id.clear_history_tv);
        clearHistoryTv.setOnClickListener(new DialogClickListener(this, 5));
        csrLayout = getView().findViewById(R.id.csr_layout);
        TextView csrTv = getView().findViewById(R.id.csr_tv);
        csrTv.setOnClickListener(new PreferenceDialogClickListener(this, 5));
        final TextView sslValueTv = getView().findViewById(R.id.ssl_certificate_pinning_value);
        final TextView mutualAuthenticationValueTv = getView().findViewById(R.id.mutual_authentication_value);
        final TextView certificateValueTv = getView().findViewById(R.id.certificate_chain_name);
        settings.getClass();
        boolean isMutualAuthenticationEnabled = SipSettingsHelper.isMutualAuthenticationEnabled();
        settings.getClass();
        boolean isSslPinningEnabled = SipSettingsHelper.isSslPinningEnabled();
        // Each optional row follows its own flag, and the certificate name row follows the mutual
        // authentication flag.
        getView().findViewById(R.id.ssl_certificate_pinning_layout).setVisibility(isSslPinningEnabled ? View.VISIBLE : View.GONE);
        getView().findViewById(R.id.mutual_authentication_layout).setVisibility(isMutualAuthenticationEnabled ? View.VISIBLE : View.GONE);
        getView().findViewById(R.id.certificate_name_layout).setVisibility(isMutualAuthenticationEnabled ? View.VISIBLE : View.GONE);
        if (isMutualAuthenticationEnabled) {
            mutualAuthenticationValueTv.setText(R.string.SSL_LABEL_MODE_YES);
            // The certificate status text is read from MutualAuthManager at bind time and is not
            // refreshed later in this method.
            certificateValueTv.setText(MutualAuthManager.getInstance().certStatusText);
        }
        if (isSslPinningEnabled) {
            sslValueTv.setText(R.string.SSL_LABEL_MODE_YES);
        }
        // Cases: both flags off hides the container and its label; exactly one on with the modern
        // theme hides only the separator; both on, or the other theme, leaves everything visible.
        if (!isMutualAuthenticationEnabled && !isSslPinningEnabled) {
            getView().findViewById(R.id.authentication_container_ll).setVisibility(View.GONE);
            getView().findViewById(R.id.authentication_label).setVisibility(View.GONE);
        } else if (ThemeUtils.isModernTheme() && !(isMutualAuthenticationEnabled && isSslPinningEnabled)) {
            getView().findViewById(R.id.mutual_and_pinning_separator).setVisibility(View.GONE);
        }
        updateHyperlinkSwitch();
        viewModel.getClass();
        // Called last, after the observer was attached and all views exist.
        StatusHolder.getInstance().refresh();
    }

    /**
     * The toggle is usable only when ApplicationSettings.remoteHyperlinkEnabled is true; it then
     * shows the stored hyperlinkEnabled value and gets a listener. Otherwise it is disabled and
     * shown off, and this method writes no preference itself.
     */
    private void updateHyperlinkSwitch() {

        if (getView() == null) {
            return;
        }
        SwitchCompat hyperlinkSwitch = getView().findViewById(R.id.enable_hyperlink_switch);
        boolean enableHyperlink = AppPreferences.getInstance().getBoolean("ApplicationSettings.remoteHyperlinkEnabled", false);
        if (enableHyperlink) {
            hyperlinkSwitch.setEnabled(true);
            settings.getClass();
            hyperlinkSwitch.setChecked(
                    AppPreferences.getInstance().getBoolean("ApplicationSettings.hyperlinkEnabled",
                            false));
            hyperlinkSwitch.setOnCheckedChangeListener(new CheckedChangeDispatcher(this, 1));
        } else {
            hyperlinkSwitch.setEnabled(false);
            hyperlinkSwitch.setChecked(false);
        }
    }

    /**
     * Non-cancelable confirmation shown after the chooser. The negative "EMAIL" button is added
     * only when getLanguage is not "true". Its click handler is replaced after show() with
     * ActionClickListener, so the builder's automatic dismiss no longer applies to that button.
     */
    public final void showEmailSentDialog() {

        final AlertDialog.Builder builder = new AlertDialog.Builder(
                requireContext(), R.style.DefaultAlertDialogTheme);
        builder.setMessage(R.string.X509_SEND_EMAIL_SENT_PROV);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.QTN_OK, new SslRetryDialogListener(1));
        // certInfo must be non-null here; it is set by startCsrRequest or onResume.
        if (!certInfo.getLanguage().equals("true")) {
            builder.setNegativeButton("EMAIL", new DismissOnlyListener());
        }
        final AlertDialog dialog = builder.create();
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(
                new ActionClickListener(1, this, dialog));
    }

    @Override
    public final void onResume() {
        super.onResume();
        settings.getClass();
        // Reloaded on each resume so the row reflects the current subject data.
        certInfo = MutualAuthManager.getInstance().getAuthData();
        // The request row is shown only when mutual authentication is on, the subject exists and
        // is enabled, and the server mode is not 5; every other case falls through to GONE.
        if (SipSettingsHelper.isMutualAuthenticationEnabled() && certInfo != null &&
                certInfo.isEnabled()) {
            AppPreferences.getInstance().getSettingsManager();
            if (ServerUrls.getMode() != 5) {
                csrLayout.setVisibility(View.VISIBLE);
                return;
            }
        }
        csrLayout.setVisibility(View.GONE);
    }

    /**
     * Steps run in order: file name, key pair written to the files directory, request built from
     * the pair and certInfo, PEM text, then saveCsrToFile. Any exception, including a malformed
     * base URL or a null certInfo, is logged and shown with the generation-error dialog, which has
     * no Cancel button.
     */
    public final void generateCsr() {

        KeyPairGenerator keyGen;
        KeyPair kp;
        try {
            Log2.logAt(Level.INFO,
                    "SSL_MA X509 - GENERATE CSR START --------------------");
            settings.getClass();
            String url = ServerUrls.getBaseUrl();
            URL aURL = new URL(url);
            // The host comes from the configured base URL, so a URL without a host contributes an
            // empty string.
            certFileName = certInfo.getCommonName() + "."
                    + aURL.getHost() + certInfo.getDepartment();
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            // 2048-bit RSA pair from the default provider seeded with a fresh SecureRandom.
            keyGen = KeyPairGenerator.getInstance("RSA");
            keyGen.initialize(2048, new SecureRandom());
            kp = keyGen.generateKeyPair();
            // Existing public.key and private.key from earlier runs are overwritten by this call.
            saveKeyPair(requireContext().getFilesDir().getAbsolutePath(), kp);
            PKCS10CertificationRequest kpGen = CertificateRequests.createCsr(kp,certInfo);
            // The "CERTIFICATE REQUEST" type gives the BEGIN/END CERTIFICATE REQUEST armor around
            // the DER bytes.
            PemObject pemObject = new PemObject("CERTIFICATE REQUEST", kpGen.getEncoded());
            StringWriter str = new StringWriter();
            PEMWriter pemWrt = null;
            try {
                pemWrt = new PEMWriter(str);
                pemWrt.writeObject(pemObject);
                // The PEM writer is buffered, so it must be closed before the StringWriter is read
                // or the text can be cut short.
                pemWrt.close();
                str.close();
                System.out.println(str);
            } catch (IOException e) {
                e.printStackTrace();
            }
            saveCsrToFile(str.toString(), certFileName);
        } catch (Exception ex) {
            Log2.logAt(Level.INFO, "SSL_MA " + ex.getLocalizedMessage());
            ex.printStackTrace();
            showErrorDialog(R.string.X509_SEND_CSR_GENERATION_ERROR);
        }
    }

    /**
     * Writes the public key as X.509 SubjectPublicKeyInfo DER to public.key and the private key as
     * PKCS#8 DER to private.key under path. The spec objects pass the encoded bytes through
     * unchanged. An IOException propagates to the caller.
     */
    public static void saveKeyPair(String path, KeyPair keyPair) throws IOException {

        Key privateKey = keyPair.getPrivate();
        Key publicKey = keyPair.getPublic();
        // Store Public Key.
        X509EncodedKeySpec x509EncodedKeySpec = new X509EncodedKeySpec(
                publicKey.getEncoded());
        FileOutputStream fos = new FileOutputStream(
                path + "/" + "public.key");
        fos.write(x509EncodedKeySpec.getEncoded());
        fos.close();
        // Store Private Key.
        PKCS8EncodedKeySpec pkcs8EncodedKeySpec = new PKCS8EncodedKeySpec(
                privateKey.getEncoded());
        fos = new FileOutputStream(path + "/" + "private.key");
        fos.write(pkcs8EncodedKeySpec.getEncoded());
        fos.close();
        Log2.logAt(Level.INFO,"SSL_MA key pair generated");
    }

    /**
     * Returns the File for certFileName in public Downloads even when it cannot be opened, so
     * callers must still check exists() and canRead(). The lines read are discarded; the outcome
     * only decides which message is logged.
     */
    public static File getCachedCertificateFile(String certFileName) {

        BufferedReader br = null;
        File cachedCertificateFile = null;
        try {
            File downloads = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS);
            cachedCertificateFile = new File(downloads, certFileName);
            br = new BufferedReader(new InputStreamReader(new FileInputStream(cachedCertificateFile)));
            String ln;
            while ((ln = br.readLine()) != null) {}
            Log2.logAt(Level.INFO,
                    "SSL_MA X509 - certificate " + certFileName + " retrieved from cache");
        } catch (IOException e) {
            Log2.logAt(Level.INFO,
                    "SSL_MA X509 - certificate " + certFileName + " not found");
            e.printStackTrace();
        }
        return cachedCertificateFile;
    }

    /**
     * Finds the Downloads MediaStore row whose display name equals certFileName and builds a
     * content URI from its _ID; with several matches the first row is used. A null cursor gives
     * null.
     */
    public final Uri findDownloadUri(String certFileName) {

        ContentResolver resolver = requireContext().getContentResolver();
        // The name is bound as a selection argument rather than written into the SQL text.
        String selection = MediaStore.Downloads.DISPLAY_NAME + " = ? ";
        String[] selectionArgs = { certFileName };
        Uri collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
        Cursor cursor = resolver.query(collection, null, selection, selectionArgs, null);
        Uri downloadUri = null;
        if (cursor != null) {
            cursor.moveToFirst();
            downloadUri = ContentUris.withAppendedId(collection,
                    cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Downloads._ID)));
            cursor.close();
        } else {
            Log2.logAt(Level.INFO,
                    "SSL_MA X509 - certificate " + certFileName + " not found");
        }
        return downloadUri;
    }

    /**
     * Writes PEM text to Downloads and resets csrEncrypted, since the new file is plain. If
     * external storage is not writable nothing is written, savedPath keeps its previous value, and
     * the flow still goes on to the dialog or email step.
     */
    public final void saveCsrToFile(String str, String certFileName) {
        csrEncrypted = false;
        File downloads;
        FileOutputStream fileOutputStream = null;
        String state = Environment.getExternalStorageState();
        try {
            if (Environment.MEDIA_MOUNTED.equals(state) &&
                    !Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    downloads = Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_DOWNLOADS);
                    File file = new File(downloads, certFileName);
                    savedPath = file.getAbsolutePath();
                    fileOutputStream = new FileOutputStream(file);
                    // PEM text is ASCII, so the default charset gives the expected bytes.
                    fileOutputStream.write(str.getBytes());
                } else {
                    ContentResolver resolver = requireContext().getContentResolver();
                    ContentValues contentValues = new ContentValues();
                    contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, certFileName);
                    contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
                    // IS_PENDING set to 1 hides the new row from other apps while it is written.
                    contentValues.put(MediaStore.MediaColumns.IS_PENDING, 1);
                    Uri collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
                    Uri downloadUri = resolver.insert(collection, contentValues);
                    // A failed insert or descriptor ends the method after logging, without a
                    // dialog or email.
                    if (downloadUri == null) {
                        Log2.logAt(Level.SEVERE,
                                "SSL_MA failed to create new MediaStore record.");
                        return;
                    }
                    ParcelFileDescriptor pfd = resolver.openFileDescriptor(downloadUri, "w");
                    if (pfd == null) {
                        Log2.logAt(Level.SEVERE,
                                "SSL_MA failed to create new ParcelFileDescriptor.");
                        return;
                    }
                    fileOutputStream = new FileOutputStream(pfd.getFileDescriptor());
                    fileOutputStream.write(str.getBytes());
                    savedPath = Environment.DIRECTORY_DOWNLOADS;
                    pfd.close();
                    contentValues.clear();
                    // Clearing IS_PENDING publishes the finished file.
                    contentValues.put(MediaStore.MediaColumns.IS_PENDING, 0);
                    resolver.update(downloadUri, contentValues, null, null);
                }
            }
            if (fileOutputStream != null) {
                fileOutputStream.close();
            }
            Log2.logAt(Level.INFO,
                    "SSL_MA X509 - certificate signing request " + certFileName + " saved to " + savedPath);
            // When getLanguage returns "true" the flow ends with a dialog showing savedPath; any
            // other value goes straight to sendCsrByEmail, with sendingCsrByEmail left as it was.
            if (certInfo.getLanguage().equals("true")) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(requireContext(), R.style.DefaultAlertDialogTheme);
                String msgCSRSaved = requireContext().getString(R.string.X509_CSR_SAVED);
                builder.setMessage(msgCSRSaved + savedPath);
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.QTN_OK, new DismissAndRefreshListener(this));
                builder.show();
            } else {
                sendCsrByEmail(certFileName);
            }
        } catch (IOException e) {
            // On a write failure the permission is requested only if it is missing; the request is
            // not retried here.
            Context appContext = ((ReadOnlyPreferencesActivity) requireActivity()).getApplicationContext();
            ActivityResultLauncher<String> permissionLauncher = this.permissionLauncher;
            if (!BaseFragmentActivity.hasPermissions(appContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                permissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            Log2.logAt(Level.INFO, "SSL_MA X509 - you can not save the certificate");
            e.printStackTrace();
        }
    }

    /**
     * Builds an ACTION_SEND intent from certInfo, finds the saved request (a File before Q, a
     * MediaStore URI from Q), encrypts it in place when a key is present, attaches it and opens
     * the chooser. A missing file ends with a log line only; any exception shows the
     * NO_ACCOUNT_CONFIGURED toast.
     */
    public final void sendCsrByEmail(String certFileName) {

        try {
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("plain/text");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{certInfo.getMobile()});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, certInfo.getTimezone());
            emailIntent.putExtra(Intent.EXTRA_TEXT, certInfo.getRegion());
            Uri downloadUri = null;
            File file = null;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                file = getCachedCertificateFile(certFileName);
                if (!file.exists() || !file.canRead()) {
                    Log2.logAt(Level.INFO, "SSL_MA X509 - error while sending csr");
                    return;
                }
            } else {
                downloadUri = findDownloadUri(certFileName);
                if (downloadUri == null) {
                    Log2.logAt(Level.INFO, "SSL_MA X509 - error while sending csr");
                    return;
                }
            }
            // An empty description skips encryption, so the request is attached as plain PEM.
            if (!csrEncrypted && !"".equals(certInfo.getDescription())) {
                // Key bytes come from the Base64 description; the encrypted output is
                // Base64-encoded again before writing, so the attachment stays text.
                byte[] key = Base64.decode(certInfo.getDescription(), Base64.NO_WRAP);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    byte[] array = CryptoUtils.encrypt(FileUtils.readFileToByteArray(file), key);
                    File downloads = Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_DOWNLOADS);
                    file = new File(downloads, certFileName);
                    // Overwrites the plain request at the same Downloads path.
                    file.createNewFile();
                    FileUtils.writeByteArrayToFile(file, Base64.encode(array, Base64.NO_WRAP));
                } else {
                    ContentResolver resolver = requireContext().getContentResolver();
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                    ParcelFileDescriptor pfd = resolver.openFileDescriptor(downloadUri, "w");
                    if (pfd == null) {
                        Log2.logAt(Level.INFO, "SSL_MA failed to create new ParcelFileDescriptor.");
                        return;
                    }
                    InputStream input = resolver.openInputStream(downloadUri);
                    FileOutputStream output = new FileOutputStream(pfd.getFileDescriptor());
                    byte[] buffer = new byte[8192];
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    int d;
                    // Copies the current content into memory in 8 KB chunks until read returns 0
                    // or -1.
                    while ((d = input.read(buffer)) > 0) {
                        out.write(buffer, 0, d);
                        out.flush();
                    }
                    byte[] bytes = out.toByteArray();
                    byte[] array = CryptoUtils.encrypt(bytes, key);
                    output.write(Base64.encode(array, Base64.NO_WRAP));
                    values.clear();
                    // IS_PENDING is cleared after writing so the updated file stays visible.
                    values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                    resolver.update(downloadUri, values, null, null);

                    input.close();
                    output.close();
                    out.close();
                    pfd.close();
                }
                // Set after either branch so a later send attaches the stored file without
                // encrypting it again.
                csrEncrypted = true;
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
            } else {
                emailIntent.putExtra(Intent.EXTRA_STREAM, downloadUri);
            }
            // The read grant lets the receiving mail app open the attached URI.
            emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            if (Build.VERSION.SDK_INT >= 24) {
                try {
                    Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                    m.invoke(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            startActivity(Intent.createChooser(emailIntent, "Pick an Email provider"));
            // Only the startCsrRequest path sets this flag, so other callers get no confirmation
            // dialog.
            if (sendingCsrByEmail) {
                Log2.logAt(Level.INFO, "X509 - csr Sending in progress");
                showEmailSentDialog();
            }
        } catch (Exception e) {
            Toast.makeText(requireContext(), R.string.NO_ACCOUNT_CONFIGURED, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Non-cancelable message dialog whose OK button gets a ConfirmDeleteListener carrying the
     * message id. Cancel is added for every message except the generation error and the
     * credentials-not-configured title.
     */
    public final void showErrorDialog(int errorMsg) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(requireContext(), R.style.DefaultAlertDialogTheme);
        builder.setMessage(errorMsg);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.QTN_OK, new ConfirmDeleteListener(errorMsg, this, 0));
        if (!(errorMsg == R.string.X509_SEND_CSR_GENERATION_ERROR ||
                errorMsg == R.string.IPHONE_CREDENTIALS_NOT_CONFIGD_TITLE)) {
            builder.setNegativeButton(R.string.QTN_CANCEL, new GenericDialogClickListener(1));
        }
        builder.show();
    }
}
