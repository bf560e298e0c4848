/*
 * Runs the follow-up to a delete confirmation dialog. With mode 0 the target is the security
 * preferences fragment, and the message resource id picks what is wiped: either the stored .p12
 * files and key files, or all settings, databases and certificates. Each of these is followed by a
 * new certificate request, while a third id only logs. Any other mode hands the click, the
 * resource id and the dialog to the mutual authentication manager's retry handler.
 */
package app.ui.listeners;

import android.content.DialogInterface;

import app.core.CertificateCleaner;
import app.invite.MutualAuthManager;
import app.log.Log2;
import com.garvirio.android.PrivateDroidApplication;
import com.garvirio.android.activity.preference.SecurityPreferencesFragment;
import com.garvirio.beta.R;

import java.io.File;
import java.util.logging.Level;

public final class ConfirmDeleteListener implements DialogInterface.OnClickListener {
    public final int resId;
    public final Object fragment;
    public final int mode;

    public ConfirmDeleteListener(int resId, Object fragment, int mode) {
        this.mode = mode;
        this.fragment = fragment;
        this.resId = resId;
    }

    @Override
    public final void onClick(final DialogInterface dialog, int id) {
        switch (mode) {
            case 0:
                SecurityPreferencesFragment fragment = (SecurityPreferencesFragment) this.fragment;
                int resId = this.resId;

                // The dialog is closed before any deletion starts, whichever resource id follows.
                dialog.dismiss();

                if (resId == R.string.X509_SEND_EMAIL_PROV) {
                    MutualAuthManager.getInstance();
                    // remove the stored .p12 certificates from the app's files directory
                    File filesDir = PrivateDroidApplication.getContext().getFilesDir();
                    // Only files directly inside the files directory are checked. listFiles can
                    // return null on an I/O error, which is guarded below.
                    if (filesDir.isDirectory()) {
                        File[] files = filesDir.listFiles();
                        if (files != null) {
                            for (File file : files) {
                                if (file.getAbsolutePath().endsWith(".p12")) {
                                    file.delete();
                                    Log2.logAt(Level.INFO, new StringBuilder("SSL_MA ").append(file.getName())
                                            .append(" certificate deleted").toString());
                                }
                            }
                        }
                    }
                    MutualAuthManager.getInstance().deleteKeyFiles();
                    // Once the old certificate material is removed, the fragment starts a new
                    // certificate signing request.
                    fragment.generateCsr();
                }

                if (resId == R.string.X509_SEND_EMAIL) {
                    Log2.logAt(Level.INFO, "SSL_MA deletes all settings, deletes databases, and deletes certificates ");

                    CertificateCleaner.cleanAll(fragment.requireActivity());
                    fragment.generateCsr();
                }

                // This resource id only writes a log line; nothing is deleted and no request is
                // generated.
                if (resId == R.string.IPHONE_CREDENTIALS_NOT_CONFIGD_TITLE) {
                    Log2.logAt(Level.INFO, "SSL_MA deletes all settings, deletes databases, and deletes certificates: credential are not configured ");
                }
                break;

            default:
                // Any non-zero mode treats the stored object as the mutual authentication manager,
                // so a different target type fails here with a ClassCastException.
                MutualAuthManager.onRetryClick((MutualAuthManager) this.fragment, this.resId, dialog);
        }
    }
}
