package com.garvirio.android.activity.preference;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;

import com.garvirio.beta.R;

import app.context.AppPreferences;
import app.crash.SipSettingsHelper;
import app.ui.listeners.BaseSettingsFragment;

// Call settings: PIN to answer, no Bluetooth calls, VoIP improvement.
public class CallPreferencesFragment extends BaseSettingsFragment {
    SipSettingsHelper settings;

    @Override
    public final View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_call_preferences, container, false);
    }

    @Override
    protected final void initViews() {
        settings = SipSettingsHelper.getInstance();
        AppPreferences prefs = AppPreferences.getInstance();
        SwitchCompat answerWithPin = requireView().findViewById(R.id.answer_calls_with_pin_switch);
        answerWithPin.setChecked(prefs.getBoolean("ApplicationSettings.answerCallsWithPin", false));
        answerWithPin.setOnCheckedChangeListener(new FragmentCheckListener(this, 0));
        SwitchCompat noBluetooth = requireView().findViewById(R.id.no_bluetooth_calls_switch);
        noBluetooth.setChecked(prefs.getBoolean("ApplicationSettings.NoBluetoothCalls", false));
        noBluetooth.setOnCheckedChangeListener(new FragmentToggleListener(this, 0));
        SwitchCompat voip = requireView().findViewById(R.id.voip_improvement_switch);
        voip.setChecked(prefs.getBoolean("ApplicationSettings.useVoipImprovement", false));
        voip.setOnCheckedChangeListener(new VoipImprovementListener(this));
    }
}
