/*
 * Copies a checkbox's checked state into the shared migrateAttachments flag in PinDialogs, which
 * openInsertPin later reads. When built with a null callback it stores nothing, and it never
 * invokes the callback itself.
 */
package app.core;

import android.widget.CompoundButton;

import app.callbacks.CheckboxCallback;

public final class MigrateCheckListener implements CompoundButton.OnCheckedChangeListener {

    public final CheckboxCallback callback;

    public MigrateCheckListener(CheckboxCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (callback != null) {
            PinDialogs.setMigrateAttachments(isChecked);
        }
    }

}
