/*
 * Decrypts a stored attachment on a background thread and registers the plaintext under a
 * FileProvider uri. doInBackground looks up the transfer row by fileName and decrypts fileName
 * plus _ENC from the files directory, using either the stored key and iv or the user's own private
 * key. It then writes the result under the row's display name, records its uri and deletes the
 * encrypted copy. With a PinCallback the task runs without a dialog and calls back afterwards;
 * without one it shows a blocking progress dialog while the activity is alive.
 */
package app.upload;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import app.crypto.CipherEngine;
import app.core.AesDecryptor;
import app.keymanager.KeyEntry;
import app.keymanager.KeyManager2;
import app.crypto.keys.PrivateKeyHolder;
import net.melsatia.PinCallback;

import com.garvirio.android.PrivateDroidApplication;
import com.garvirio.android.activity.wizard.ConfirmNewPinActivity;
import com.garvirio.beta.R;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;

public final class DecryptFileTask extends AsyncTask<Void, Void, Boolean> {
    /**
     * Weak, so a running task does not keep a closed activity in memory; only onPreExecute reads
     * it.
     */
    private final WeakReference<Activity> activityRef;
    /**
     * Set only when a dialog was shown; onPostExecute dismisses and clears it.
     */
    private AlertDialog progressDialog;
    private final byte[] key;
    private final String fileName;
    private final byte[] iv;
    /**
     * When non-null it must be a ConfirmNewPinActivity, since onPostExecute casts it.
     */
    private final PinCallback callback;
    /**
     * Both constructors set false, so the _ENC file is the one read.
     */
    private final boolean encThumb;
    /**
     * -1 selects the own-private-key path; any other value selects AesDecryptor.
     */
    private final long fileId;

    public DecryptFileTask(Activity activity, String fileName, byte[] key, byte[] iv, long fileId) {
        this.progressDialog = null;
        this.activityRef = new WeakReference <>(activity);
        this.fileName = fileName;
        this.key = key;
        this.encThumb = false;
        this.iv = iv;
        this.fileId = fileId;
        this.callback = null;
    }

    public DecryptFileTask(Activity activity, String fileName, byte[] key, byte[] iv, long fileId, PinCallback pinCallback) {
        this.progressDialog = null;
        this.activityRef = new WeakReference < >(activity);
        this.fileName = fileName;
        this.key = key;
        this.encThumb = false;
        this.iv = iv;
        this.fileId = fileId;
        this.callback = pinCallback;
    }

    @Override

    protected final Boolean doInBackground(final Void... array) {
        Cursor cursor = null;
        try {
            cursor = TransferDatabase.getInstance().queryByKey(this.fileName);
            // No row for this key returns false, which shows the decryption error toast.
            if (!cursor.moveToFirst()) {
                return false;
            }
            final File file2 = new File(PrivateDroidApplication.getContext().getFilesDir(), this.fileName + (this.encThumb ? "_ENC_THUMB" : "_ENC"));
            byte[] byteArray = FileUtils.readFileToByteArray(file2);
            if (this.fileId != -1) {
                final AesDecryptor decryptor = new AesDecryptor();
                // The iv and key bytes are turned into UTF-8 strings for AesDecryptor.
                byteArray = decryptor.decrypt(new String(this.iv, StandardCharsets.UTF_8), new String(this.key, StandardCharsets.UTF_8), byteArray);
            } else {
                final KeyEntry ownKey = KeyManager2.getInstance().findOwnKey(null);
                // The key from findOwnKey(null) is cast to PrivateKeyHolder; a null or another key
                // type throws into the outer catch.
                byteArray = new CipherEngine(this.iv, ((PrivateKeyHolder) ownKey.getKey()).getBytes()).decrypt(this.key, byteArray);
            }

            String string = cursor.getString(cursor.getColumnIndexOrThrow("display_name"));
            // Runs at most once, because after one suffix the name no longer equals Location; for
            // example, location becomes location_ followed by the current millis.
            while (string.equalsIgnoreCase("Location")) {
                string += "_" + System.currentTimeMillis();
            }
            File file = null;
            // a failed write is reported and the file is not registered
            try {
                file = new File(PrivateDroidApplication.getContext().getFilesDir(), string);
                // A display name that resolves outside the files directory, for example through
                // .., aborts with false.
                if (!isInsideDir(PrivateDroidApplication.getContext().getFilesDir(), file)) {
                    return false;
                }
                if (file.exists()) {
                    // An existing file of the same name is kept; the plaintext goes to the file
                    // makeUniqueFile returns.
                    file = FileTypes.makeUniqueFile(file);
                }
                FileUtils.writeByteArrayToFile(file, byteArray);
            } catch (Exception ex) {
                Log.e("DecryptFileTask", "" + ex.getMessage());
                return false;
            }
            if (file == null) {
                return false;
            }
            // getUriForFile throws IllegalArgumentException when the file lies outside that
            // provider's configured paths; the outer catch then returns false.
            final Uri uri = FileProvider.getUriForFile(PrivateDroidApplication.getContext(), FileTypes.getLogFileAuthority(), file);
            TransferDatabase.getInstance().updateSender(this.fileName, uri.toString());
            // The encrypted copy is deleted only after the row is updated, so any earlier failure
            // leaves it in place.
            file2.delete();
            return true;
        } catch (Exception ex) {
            Log.e("DecryptFileTask", "" + ex.getMessage());
            ex.printStackTrace();
            return false;
        } finally {
            // The cursor is closed on every exit, including the early returns.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * The trailing separator stops /d/files2 from passing for /d/files, and canonical paths
     * resolve .. before the prefix test.
     */
    private static boolean isInsideDir(final File dir, final File file) throws IOException {
        final String base = dir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    @Override

    protected final void onPostExecute(final Boolean b) {
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }
        // advanceMigration runs whether or not decryption succeeded.
        if (this.callback != null) {
            ((ConfirmNewPinActivity)this.callback).advanceMigration();
        }
        if (!b) {
            Toast.makeText(PrivateDroidApplication.getContext(), PrivateDroidApplication.getContext().getString(R.string.FILE_DECRYPTION_ERROR), 1).show();
        }
    }

    @Override

    protected final void onPreExecute() {
        final Activity activity = this.activityRef.get();
        if (activity != null) {
            // Callers passing a callback get no dialog.
            if (this.callback != null) {
                return;
            }
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.DefaultAlertDialogTheme);
            final ProgressBar progressBar = new ProgressBar(activity);
            progressBar.setPadding(20, 20, 20, 20);
            progressBar.setIndeterminate(true);
            builder.setTitle(R.string.DECRYPTING_FILE_PLEASE_WAIT);
            // The dialog is not cancelable, so it stays until onPostExecute dismisses it.
            builder.setCancelable(false);
            builder.setView(progressBar);
            this.progressDialog = builder.show();
        }
    }
}
