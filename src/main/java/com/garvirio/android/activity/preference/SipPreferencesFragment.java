/*
 * Shows the SIP server address and user name of the configured SIP account as read-only text.
 * initViews reaches the account through AppPreferences, reads both values through static getters
 * on SipAccountSettings, and does nothing if the view isn't created yet.
 */
package com.garvirio.android.activity.preference;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.config.ServerUrls;
import app.config.SipAccountSettings;
import app.context.AppPreferences;
import app.ui.listeners.BaseSettingsFragment;

import com.garvirio.beta.R;

public class SipPreferencesFragment extends BaseSettingsFragment {

    @NonNull
    @Override
    public final View onCreateView(
            @NonNull LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        return inflater.inflate(R.layout.fragment_sip_preferences, container, false);
    }

    @Override
    public final void initViews() {

        if (getView() == null) {
            return;
        }
        AppPreferences ap = AppPreferences.getInstance();
        ServerUrls bsm = ap.getSettingsManager();
        SipAccountSettings account = bsm.getConfig().getSipAccount();
        // Calling getClass() on the account throws NullPointerException when the account is
        // missing, even though the values below come from static getters.
        account.getClass();
        String sip = SipAccountSettings.getSipServerIp();
        String un = SipAccountSettings.getUserName();
        TextView tvSipServer = getView().findViewById(R.id.sip_server);
        tvSipServer.setText(sip);
        TextView tvUsername = getView().findViewById(R.id.username);
        tvUsername.setText(un);
    }
}
