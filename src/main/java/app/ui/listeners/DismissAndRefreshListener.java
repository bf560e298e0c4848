/*
 * Closes the dialog when its button is pressed, then asks the security preferences fragment to
 * show its email-sent dialog. Because the first dialog is gone by then, the two are not stacked.
 */
package app.ui.listeners;

import android.content.DialogInterface;

import com.garvirio.android.activity.preference.SecurityPreferencesFragment;

public final class DismissAndRefreshListener implements DialogInterface.OnClickListener {
    public final SecurityPreferencesFragment fragment;

    public DismissAndRefreshListener(SecurityPreferencesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(final DialogInterface dialog, int id) {
        SecurityPreferencesFragment fragment = this.fragment;

        dialog.dismiss();
        fragment.showEmailSentDialog();
    }
}
