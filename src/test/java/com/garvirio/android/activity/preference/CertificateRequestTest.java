package com.garvirio.android.activity.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import com.garvirio.android.activity.wizard.ConnectionWizardTestStartActivity;
import com.garvirio.beta.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.config.ServerUrls;
import app.context.AppPreferences;
import app.core.StringCipher;
import app.invite.MutualAuthManager;
import pin.CryptoUtils;
import testing.AppStatics;
import testing.Screens;

/**
 * Mutual authentication with a certificate per client: with no key pair yet the app leads to the security settings,
 * whose CSR row makes one and mails the signing request, encrypted with the provisioned key, to the PKI's address.
 */
@RunWith(RobolectricTestRunner.class)
public class CertificateRequestTest {

    @After
    public void forgetTheApp() throws Exception {
        AppStatics.reset();
    }

    @Test
    public void withNoKeyPairTheSecuritySettingsMakeOneAndMailItsEncryptedRequest() throws Exception {
        byte[] aesKey = new byte[32];
        aesKey[0] = 7;
        Robolectric.setupContentProvider(Downloads.class, MediaStore.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ServerUrls.setWebServiceUri("https://sip.test.example/services/");
        AppPreferences.getInstance().put(true, "ApplicationSettings.mutualAuthenticationEnabled");
        AppPreferences.getInstance().put("https://provisioning.example.test/?access=" + provisioningData(aesKey),
                "ApplicationSettings.provisioningUrl");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MutualAuthManager.getInstance().initialize();
        ConnectionWizardTestStartActivity front = Screens.open(ConnectionWizardTestStartActivity.class, new Intent());

        MutualAuthManager.getInstance().startAuthentication(1);
        confirm(R.string.X509_CLIENT_PK_NOT_FOUND);
        ReadOnlyPreferencesActivity settings = Screens.follow(front, ReadOnlyPreferencesActivity.class);
        Screens.click(settings, R.id.security_preferences);
        assertEquals(View.VISIBLE, settings.findViewById(R.id.csr_layout).getVisibility());
        Screens.click(settings, R.id.csr_tv);
        confirm(R.string.X509_SEND_EMAIL_PROV);

        assertTrue(new File(settings.getFilesDir(), "private.key").isFile());
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("pki@example.test", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("alice.sip.test.example.csr", Downloads.names.get(0));
        byte[] sent = Base64.decode(Files.readAllBytes(Downloads.files.get(0).toPath()), Base64.NO_WRAP);
        assertTrue(new String(CryptoUtils.decrypt(sent, aesKey), "UTF-8").startsWith("-----BEGIN CERTIFICATE REQUEST-----"));
        assertEquals(settings.getString(R.string.X509_SEND_EMAIL_SENT_PROV), message());

        // the mail sent again carries the same request, encrypted once
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Intent.ACTION_SEND, ((Intent) shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        sent = Base64.decode(Files.readAllBytes(Downloads.files.get(0).toPath()), Base64.NO_WRAP);
        assertTrue(new String(CryptoUtils.decrypt(sent, aesKey), "UTF-8").startsWith("-----BEGIN CERTIFICATE REQUEST-----"));
    }

    private static String message() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static void confirm(int shown) {
        ShadowLooper.idleMainLooper();
        assertEquals(RuntimeEnvironment.getApplication().getString(shown), message());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    // the provisioning fields, "§§"-joined and encrypted as the provisioning server puts them in the URL
    private static String provisioningData(byte[] aesKey) throws Exception {
        String[] fields = new String[26];
        java.util.Arrays.fill(fields, "");
        fields[0] = "alice";
        fields[1] = "server.cer";
        fields[5] = "https://127.0.0.1:1/certs/server";
        fields[6] = "https://127.0.0.1:1/certs/client";
        fields[9] = "true";
        fields[10] = ".csr";
        fields[14] = "alice";
        fields[21] = "pki@example.test";
        fields[22] = "Please sign";
        fields[23] = "CSR alice";
        fields[24] = "false";
        fields[25] = Base64.encodeToString(aesKey, Base64.NO_WRAP);
        return StringCipher.encryptWithRandomIv(String.join("§§", fields)).replace('+', '-').replace('/', '_');
    }

    /** The device's media store, as far as the Downloads collection goes: a file per inserted row. */
    public static final class Downloads extends ContentProvider {
        static final List<String> names = new ArrayList<>();
        static final List<File> files = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            names.add(values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
            files.add(new File(getContext().getCacheDir(), "download" + files.size()));
            return ContentUris.withAppendedId(uri, files.size() - 1);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Downloads._ID});
            for (int i = 0; i < names.size(); i++) {
                if (names.get(i).equals(args[0])) {
                    cursor.addRow(new Object[] {i});
                }
            }
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(files.get((int) ContentUris.parseId(uri)), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 1;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }
}
