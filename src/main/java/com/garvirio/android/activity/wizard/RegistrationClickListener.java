package com.garvirio.android.activity.wizard;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;

import com.garvirio.android.activity.BaseFragmentActivity;
import com.garvirio.android.activity.MainActivity;

import app.context.AppPreferences;
import app.core.ConfirmCallback;

public final class RegistrationClickListener implements View.OnClickListener {
    public final int mode;
    public final Object target;
    public final AlertDialog dialog;

    public RegistrationClickListener(int mode, AlertDialog dialog, BaseFragmentActivity target) {
        this.mode = mode;
        this.target = target;
        this.dialog = dialog;
    }

    public RegistrationClickListener(AlertDialog dialog) {
        this.mode = 2;
        this.dialog = dialog;
        this.target = null;
    }
    
    @Override
    public final void onClick(View v) {
        switch (this.mode) {
            case 0: {
                ConfigurationWizardRegistrationActivity _this = (ConfigurationWizardRegistrationActivity) target;
                Dialog dialog = this.dialog;

                // Close dialog
                dialog.dismiss();
            
                // Set default application parameter
                AppPreferences.getInstance().setDefaults();
            
                // Reset parameters
                AppPreferences.getInstance().resetSettings();
            
                // Create intent to main
                _this.startActivity(BaseFragmentActivity.createIntent(_this, MainActivity.class));
            
                // Close activity
                _this.finish();
                break;
            }

            case 1: {
                ConnectionWizardTestActivity _BaseFragment = (ConnectionWizardTestActivity) target;
                Dialog _dialog = this.dialog;

                // Close dialog
                _dialog.dismiss();
            
                // Create intent to main
                _BaseFragment.startActivity(BaseFragmentActivity.createIntent(_BaseFragment, MainActivity.class));
            
                // Reset view model
                _BaseFragment.testViewModel.reset();
            
                // Close activity
                _BaseFragment.finish();
            
                break;
            }
            
            default: {
                Dialog dialog = this.dialog;
                ConfirmCallback callback = (ConfirmCallback) this.target;
    
                // Close dialog
                dialog.dismiss();
            
                // Callback
                if (callback != null)
                    callback.onConfirm();
                break;
            }
        }
    }
}
