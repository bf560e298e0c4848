package com.garvirio.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.Toolbar;

import com.garvirio.beta.R;

import app.license.LicenseCache;
import app.license.LicenseListener;
import app.license.LicenseManager;
import app.license.TimestampRange;
import app.listeners.LicenseExpirationRunnable;
import app.listeners.MultiTargetRunnable;
import app.listeners.SetupStepRunnable;
import callbacks.ResultHandler;

// Shows the licence the server granted and asks the server again; it never grants one itself.
public class LicenseStatusActivity extends BaseFragmentActivity implements LicenseListener {
    public static final int DEFAULT_FLAG = 0;
    public static final int DEFAULT_STATE = 0;

    final ActivityResultLauncher<Intent> activityLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ResultHandler(this, 0));
    private boolean firstActivation;
    private String errorText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.license_status);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.MENU_LICENSE);
        }
        firstActivation = getIntent().getBooleanExtra("FLAG_IS_FIRST_ACTIVATION", false);
        findViewById(R.id.license_done_button).setOnClickListener(new MultiActionClickListener2(this, 2));
        LicenseManager.addListener(this);
        onLicenseChecked(this);
        if (firstActivation) {
            LicenseManager.getInstance().ensureActivated();
        } else {
            LicenseManager.getInstance().requestLicenseStatus();
        }
    }

    @Override
    protected void onDestroy() {
        LicenseManager.removeListener(this);
        super.onDestroy();
    }

    @Override
    public boolean shouldResetIdleTimer() {
        return !firstActivation;
    }

    public static void onLicenseChecked(LicenseStatusActivity activity) {
        int state = LicenseManager.getInstance().getLicenseState();
        int text = LicenseCache.getInstance().getLicenseStatus().isValid() ? R.string.LICENSE_STATUS_VALID : state == 2 ? R.string.IPHONE_CANNOT_MSG_SECURE_LICENSE_EXPIRED_TITLE : R.string.QTN_NO_LIC_DIALOG_TEXT;
        ((TextView) activity.findViewById(R.id.license_status_txv)).setText(activity.errorText != null ? activity.errorText : activity.getString(text));
        ((TextView) activity.findViewById(R.id.license_activation_id_txv)).setText(LicenseManager.getActivationId());
        TimestampRange validity = LicenseManager.getValidityRange();
        ((TextView) activity.findViewById(R.id.license_validity_txv)).setText(validity != null ? validity.toString() : "");
    }

    private void showResult(String error) {
        errorText = error;
        runOnUiThread(new MultiTargetRunnable(this, 0));
        if (firstActivation && error == null) {
            runOnUiThread(new SetupStepRunnable(this, 0));
        }
    }

    @Override
    public void onLicenseActivationOk() {
        showResult(null);
    }

    @Override
    public void onLicenseAccessGranted() {
        showResult(null);
    }

    @Override
    public void onLicenseStatusObtained(int type, TimestampRange validityRange, int authorizedDeviceCount, String activationId) {
        showResult(null);
    }

    @Override
    public void onLicenseExpired(int type, TimestampRange validityRange, int authorizedDeviceCount, String activationId) {
        showResult(getString(R.string.IPHONE_CANNOT_MSG_SECURE_LICENSE_EXPIRED_TITLE));
        runOnUiThread(new LicenseExpirationRunnable(this, type));
    }

    @Override
    public void onLicenseActivationError(int httpCode) {
        showResult(getString(httpCode == -1 || httpCode == -2 || httpCode == -6 ? R.string.BB_TEXT_LICENSE_ALERT_ACTIVATION_ERROR_CONNECTION : R.string.QTN_LICENSE_ALERT_AUTHORIZATION_DENIED));
    }

    @Override
    public void onLicenseAuthorizationError(int httpCode) {
        showResult(getString(R.string.QTN_LICENSE_ALERT_AUTHORIZATION_RESILIENCE_ERROR));
    }

    @Override
    public void onLicenseAuthorizationDenied(String reason) {
        showResult(getString(R.string.QTN_LICENSE_ALERT_AUTHORIZATION_DENIED));
    }
}
