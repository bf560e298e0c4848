/*
 * Dialog button handler for the SSL mutual authentication prompt. Kind 0 only dismisses the
 * dialog. Any other kind dismisses it, logs the retry and starts mutual authentication again
 * through MutualAuthManager with argument 2.
 */
package app.listeners;

import android.content.DialogInterface;

import app.invite.MutualAuthManager;
import app.log.Log2;

import java.util.logging.Level;

public final class SslRetryDialogListener implements DialogInterface.OnClickListener {
    public final int kind;

    public SslRetryDialogListener(int kind) {
        this.kind = kind;
    }

    @Override
        public final void onClick(DialogInterface dialog, int id) {
        switch (kind) {
            case 0:
                dialog.dismiss();
                break;
            default:
                // The which argument is passed along but not read, so every button on the dialog
                // behaves the same.
                handleRetryClick(dialog, id);
        }
    }
    private static void handleRetryClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        Log2.logAt(Level.INFO, "SSL_MA repeat ssl mutual authentication setup");
        // Runs after the dialog is already dismissed, so the retry does not depend on the dialog
        // staying open.
        MutualAuthManager.getInstance().startAuthentication(2);
    }
}
