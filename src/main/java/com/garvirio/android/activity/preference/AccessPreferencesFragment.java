package com.garvirio.android.activity.preference;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;

import com.garvirio.beta.R;

import app.context.AppPreferences;
import app.crash.SipSettingsHelper;
import app.ui.listeners.AccessDialogClickListener;
import app.ui.listeners.BaseSettingsFragment;
import app.ui.listeners.PreferenceClickListener;
import pin.PinManager;

// Access settings: set, change or remove the PIN, and biometric unlock.
public class AccessPreferencesFragment extends BaseSettingsFragment {
    public static final int DEFAULT_STATE = 0;
    SwitchCompat accessSwitch;

    @Override
    public final View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_access_preferences, container, false);
    }

    @Override
    protected final void initViews() {
        View view = requireView();
        boolean pinSet = PinManager.getInstance().isPinSet();
        boolean canRemove = AppPreferences.getInstance().getBoolean("ApplicationSettings.userCanEnableDisablePin", true)
                && !SipSettingsHelper.isMandatoryPinProtection();
        View setPin = view.findViewById(R.id.set_pin_tv);
        setPin.setVisibility(pinSet ? View.GONE : View.VISIBLE);
        setPin.setOnClickListener(v -> confirm(R.string.PIN_ENABLED_DELETE_HISTORY, 1));
        View changePin = view.findViewById(R.id.change_pin_tv);
        changePin.setVisibility(pinSet ? View.VISIBLE : View.GONE);
        changePin.setOnClickListener(new app.listeners.PreferenceDialogClickListener(this, 3));
        View removePin = view.findViewById(R.id.remove_pin_tv);
        removePin.setVisibility(pinSet && canRemove ? View.VISIBLE : View.GONE);
        removePin.setOnClickListener(v -> confirm(R.string.SETTINGS_REMOVE_PIN_CONFIRM, 3));
        accessSwitch = view.findViewById(R.id.access_switch);
        accessSwitch.setVisibility(pinSet ? View.VISIBLE : View.GONE);
        accessSwitch.setChecked(PinManager.getInstance().canUseBiometric(requireContext()));
        accessSwitch.setOnClickListener(new PreferenceClickListener(this, 0));
    }

    private void confirm(int message, int action) {
        new AlertDialog.Builder(requireContext(), R.style.DefaultAlertDialogTheme).setMessage(message).setCancelable(false)
                .setPositiveButton(R.string.QTN_OK, new AccessDialogClickListener(this, action))
                .setNegativeButton(R.string.QTN_CANCEL, null).create().show();
    }
}
