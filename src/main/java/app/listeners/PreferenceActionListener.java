package app.listeners;

import android.content.DialogInterface;

import androidx.fragment.app.Fragment;

import pin.PinManager;

public final class PreferenceActionListener implements DialogInterface.OnClickListener {
    public final Fragment fragment;
    public final int kind;

    public PreferenceActionListener(Fragment fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    // biometric unlock is turned off: the PIN key it releases is forgotten
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        PinManager.getInstance().clearPinParam();
        dialog.dismiss();
    }
}
