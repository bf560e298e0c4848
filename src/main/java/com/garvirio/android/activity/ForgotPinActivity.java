/*
 * Shows a PIN recovery key and its QR code, and lets the user copy the key, save the QR image to
 * Downloads, and move on. On creation, the PIN comes from PinManager or from the launching intent.
 * It is encrypted with AesDecryptor under a SHA-256 key built from the SIP user name plus a random
 * string kept in AppPreferences. The result is shown as text and drawn as a QR bitmap. One click
 * handler serves all three buttons, and a save that needs the user's permission is repeated from
 * onActivityResult once that permission is granted.
 */
package com.garvirio.android.activity;

import android.app.PendingIntent;
import android.app.RecoverableSecurityException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentSender;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.config.SipAccountSettings;
import app.context.AppPreferences;
import app.core.AesDecryptor;
import app.log.Log2;
import app.listeners.BiometricUtils;
import qrcode.QrCodeGenerator;
import pin.PinManager;
import com.garvirio.android.activity.wizard.EnableBiometricIntroActivity;
import com.garvirio.beta.R;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;

public class ForgotPinActivity extends BaseFragmentActivity implements View.OnClickListener {

    TextView keyTextView;
    Button copyKeyButton, doneButton;
    /**
     * The image view also serves as the bitmap source when the QR code is saved.
     */
    ImageView qrImageView;
    Button saveQrButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.forgot_pin);

        setHeaderTitle(R.string.FORGOT_PIN_TITLE);
        keyTextView = findViewById(R.id.forgot_pin_key);

        copyKeyButton = findViewById(R.id.forgot_pin_copy_key_button);
        qrImageView = findViewById(R.id.forgot_pin_qr);
        saveQrButton = findViewById(R.id.forgot_pin_save_qr_button);
        doneButton = findViewById(R.id.forgot_pin_done_button);

        copyKeyButton.setOnClickListener(this);
        saveQrButton.setOnClickListener(this);
        doneButton.setOnClickListener(this);

        // The PIN held by PinManager wins; the intent extra "pin" is used only when that value is
        // null or empty.
        String pin = PinManager.getInstance().getTag();

        if (TextUtils.isEmpty(pin)) {
            if (getIntent().hasExtra("pin")) {
                pin = getIntent().getStringExtra("pin");
            }
        }

        // With no PIN there is nothing to encrypt, so both action buttons are hidden and only the
        // error text and the done button remain.
        if (TextUtils.isEmpty(pin)) {
            keyTextView.setText(R.string.FORGOT_PIN_ERROR);
            copyKeyButton.setVisibility(View.GONE);
            saveQrButton.setVisibility(View.GONE);
            Log2.logAt(Log2.errorLevel, "generateKeyAndQR(): pin empty");
        } else {
            String input = SipAccountSettings.getUserName();
            // a screen made again (turned, say) keeps the random string of the key already shown
            String randomString = savedInstanceState == null ? AesDecryptor.randomString(8)
                    : AppPreferences.getInstance().getString("ApplicationSettings.PinRecoveryRandomString", "");
            // The string is stored every time so a recreated screen can rebuild the same key; on
            // first creation it overwrites any earlier value.
            AppPreferences.getInstance().put(randomString,
                    "ApplicationSettings.PinRecoveryRandomString");
            // Example: user name "alice" plus an 8-character random string gives a 13-character
            // input for the digest.
            input += randomString;
            try {
                MessageDigest mDigestSha256 = MessageDigest.getInstance("SHA-256");
                // SHA-256 yields 32 bytes, which are decoded as US-ASCII into a string key of one
                // character per byte.
                byte[] key = mDigestSha256.digest(input.getBytes(StandardCharsets.US_ASCII));
                String key2 = new String(key, StandardCharsets.US_ASCII);
                if (key2.length() != 32) {
                    throw new InvalidKeyException("encryptWithKey() wrong key length");
                }
                AesDecryptor stringCipher = new AesDecryptor();
                // the random IV is prepended to the encrypted pin
                String iv = AesDecryptor.randomString(16);
                // The shown key is the 16-character IV followed by whatever encrypt returns, so
                // the first 16 characters are the IV needed to decrypt.
                String encryptedString = iv.concat(stringCipher.encrypt(pin, key2, iv));
                if (TextUtils.isEmpty(encryptedString)) {
                    keyTextView.setText(R.string.FORGOT_PIN_ERROR);
                    copyKeyButton.setVisibility(View.GONE);
                    saveQrButton.setVisibility(View.GONE);
                    Log2.logAt(Log2.errorLevel, "generateKeyAndQR(): error in generating pin recovery key");
                } else {
                    keyTextView.setText(encryptedString);
                    Bitmap bitmap = null;
                    try {
                        // A QR failure is logged but does not end the flow: the text key and copy
                        // button stay available, and only the save button is hidden.
                        bitmap = QrCodeGenerator.generate(encryptedString);
                    } catch (Exception e) {
                        Log2.logAt(Log2.errorLevel, "generateQRCode(): error in generating pin qr code");
                        e.printStackTrace();
                    }

                    if (bitmap == null) {
                        saveQrButton.setVisibility(View.GONE);
                    } else {
                        qrImageView.setImageBitmap(bitmap);
                    }
                }

            } catch (Exception e) {
                keyTextView.setText(R.string.FORGOT_PIN_ERROR);
                copyKeyButton.setVisibility(View.GONE);
                saveQrButton.setVisibility(View.GONE);
                Log2.logAt(Log2.errorLevel, "generateKeyAndQR(): error in generating pin recovery key");
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean shouldResetIdleTimer() {
        return false;
    }

    @Override
    public void onBackPressed() {
        // Back acts as done, so leaving always goes forward to the biometric intro or the splash
        // screen, and this screen finishes.
        doneButton.callOnClick();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.forgot_pin_copy_key_button) {
            // Copies whatever the key view shows; on the error paths the copy button is hidden, so
            // this only runs once a key was produced.
            String uuid = keyTextView.getText().toString();
            if (!TextUtils.isEmpty(uuid)) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(android.content.Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Pin recovery key", uuid);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(this, getString(R.string.FORGOT_PIN_KEY_COPIED), Toast.LENGTH_SHORT).show();
            }
        } else if (view.getId() == R.id.forgot_pin_save_qr_button) {
            // The bitmap comes from the view's drawing cache, so what is saved is the image as
            // currently displayed.
            qrImageView.setDrawingCacheEnabled(true);
            Bitmap bitmap = qrImageView.getDrawingCache();
            // Before Android 10 the file is written directly into the public Downloads folder;
            // from Android 10 on it goes through the MediaStore Downloads collection.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                File exportDir = new File(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOWNLOADS), "PrivateWave Files");
                if (!exportDir.exists()) {
                    exportDir.mkdirs();
                }
                File file = new File(exportDir, "PW Pin recovery QRCode.jpg");

                // An earlier export with the same name is removed, so the new image replaces it.
                if (file.exists()) {
                    file.delete();
                }
                try {
                    FileOutputStream out = new FileOutputStream(file);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    out.flush();
                    out.close();
                    // The media scan makes the new file visible to gallery and file apps.
                    MediaScannerConnection.scanFile(this, new String[]{file.getPath()},
                            null, null);
                    Toast.makeText(this, getString(R.string.FORGOT_PIN_QR_SAVED), Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Uri collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
                ContentResolver resolver = getContentResolver();
                String fileName = "PW Pin recovery QRCode.jpg";
                String relativeLocation = Environment.DIRECTORY_DOWNLOADS + File.separator + "PrivateWave Files";
                // The argument holds no wildcard, so LIKE matches the exact display name, and a
                // previous export is found and reused instead of adding a second entry.
                String whereClause = MediaStore.DownloadColumns.DISPLAY_NAME + " LIKE ?";
                String[] whereArgs = {fileName};
                String[] projection = {
                        MediaStore.DownloadColumns._ID,
                        MediaStore.DownloadColumns.DISPLAY_NAME
                };
                Uri uri = null;
                Cursor existingFileCursor = null;
                ContentValues values = new ContentValues();
                values.put(MediaStore.DownloadColumns.DISPLAY_NAME, fileName);
                values.put(MediaStore.DownloadColumns.RELATIVE_PATH, relativeLocation);
                // IS_PENDING 1 hides the entry from other apps until the write finishes and the
                // flag is reset to 0.
                values.put(MediaStore.DownloadColumns.IS_PENDING, 1);
                try {
                    existingFileCursor = resolver.query(
                            collection,
                            projection,
                            whereClause,
                            whereArgs,
                            null
                    );
                    if (existingFileCursor != null && existingFileCursor.moveToNext()) {
                        long id = existingFileCursor.getLong(
                                existingFileCursor.getColumnIndexOrThrow(MediaStore.DownloadColumns._ID)
                        );
                        uri = ContentUris.withAppendedId(collection, id);
                        // An existing entry is reused by its id; touching it can throw
                        // RecoverableSecurityException when this app does not own it, which is
                        // handled below.
                        resolver.update(uri, values, null, null);
                    } else {
                        uri = resolver.insert(collection, values);
                    }
                    if (existingFileCursor != null) {
                        existingFileCursor.close();
                    }
                    if (uri == null) {
                        Toast.makeText(this, getText(R.string.FORGOT_PIN_QR_SAVE_ERROR), Toast.LENGTH_SHORT).show();
                        Log2.logAt(Log2.errorLevel, "Error in downloading qr code");
                        return;
                    }
                    // Mode "w" opens the entry for writing, and the JPEG at quality 100 is then
                    // written through the raw descriptor.
                    ParcelFileDescriptor pfd = resolver.openFileDescriptor(uri, "w");
                    if (pfd == null) {
                        Toast.makeText(this, getText(R.string.FORGOT_PIN_QR_SAVE_ERROR), Toast.LENGTH_SHORT).show();
                        Log2.logAt(Log2.errorLevel, "Error in downloading qr code");
                        return;
                    }

                    FileOutputStream out = new FileOutputStream(pfd.getFileDescriptor());
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    out.flush();
                    out.close();
                    pfd.close();
                    values.clear();
                    // Clearing the values first makes this update change only IS_PENDING, which
                    // publishes the finished file.
                    values.put(MediaStore.DownloadColumns.IS_PENDING, 0);
                    resolver.update(uri, values, null, null);
                    Toast.makeText(this, getString(R.string.FORGOT_PIN_QR_SAVED), Toast.LENGTH_SHORT).show();

                } catch (Exception e) {
                    // The user is asked to grant access to the existing file; request code 12556
                    // ties the answer to onActivityResult.
                    if (e instanceof RecoverableSecurityException) {
                        RecoverableSecurityException exception = (RecoverableSecurityException) e;
                        PendingIntent pendingIntent = exception.getUserAction().getActionIntent();
                        IntentSender sender = pendingIntent.getIntentSender();
                        try {
                            startIntentSenderForResult(sender, 12556,
                                    null, 0,
                                    0, 0, null);
                        } catch (IntentSender.SendIntentException ex) {
                            ex.printStackTrace();
                        }
                    } else {

                        // For other failures, the entry at uri is deleted, whether it was just
                        // inserted or was the matched earlier export, so no half-written pending
                        // entry stays behind.
                        if (uri != null) {
                            resolver.delete(uri, null, null);
                        }
                        Log2.logAt(Log2.errorLevel, "Error in downloading qr code");
                        Toast.makeText(this, getText(R.string.FORGOT_PIN_QR_SAVE_ERROR),
                                Toast.LENGTH_SHORT).show();
                    }
                    // The cursor may still be open if the failure happened before it was closed
                    // above.
                    if (existingFileCursor != null) existingFileCursor.close();
                }
            }
        } else if (view.getId() == R.id.forgot_pin_done_button) {
            // Where biometric authentication is available, the user is offered the chance to
            // enable it next; otherwise the app returns to the splash screen. Either way this
            // screen finishes, so it cannot be returned to.
            if (BiometricUtils.canAuthenticate(getApplicationContext())) {
                Intent intent = BaseFragmentActivity.createIntent(ForgotPinActivity.this, EnableBiometricIntroActivity.class);
                startActivity(intent);
                finish();
            } else {
                Intent intent = BaseFragmentActivity.createIntent(ForgotPinActivity.this, SplashScreenActivity.class);
                startActivity(intent);
                finish();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles the answer to the access request made in onClick. On approval the save is run
        // again by clicking the save button; on cancel the user sees the save error.
        if (requestCode == 12556) {
            if (resultCode == RESULT_OK) {
                saveQrButton.callOnClick();
            } else if (resultCode == RESULT_CANCELED) {
                Toast.makeText(this, getText(R.string.FORGOT_PIN_QR_SAVE_ERROR), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
