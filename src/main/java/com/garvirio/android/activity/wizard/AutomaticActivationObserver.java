package com.garvirio.android.activity.wizard;

import android.app.ProgressDialog;

import androidx.lifecycle.Observer;

import com.garvirio.beta.R;

public final class AutomaticActivationObserver implements Observer {
    public final AutomaticActivationWizardActivity activity;
    
    public AutomaticActivationObserver(AutomaticActivationWizardActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void onChanged(Object t) {
        AutomaticActivationWizardActivity _activity = this.activity;
        Boolean dialogVisible = (Boolean) t;
        
        if (dialogVisible != null) {
            int state = dialogVisible
                ? 1
                : 0;
            
            // Manage visibility progress dialog
            if (state == 1) {
                _activity.progressDialog = new ProgressDialog(
                        _activity, R.style.PGSM_Progress_modern);
                
                _activity.progressDialog.setCancelable(true);
                _activity.progressDialog.setMessage(_activity.getResources().getText(R.string.BB_TEXT_SELF_REGISTRATION_WAIT_FOR_OS7));
                _activity.progressDialog.setIndeterminate(true);
                _activity.progressDialog.show();
            } else {
                if (_activity.progressDialog != null && _activity.progressDialog.isShowing())
                    _activity.progressDialog.dismiss();
            }
        }
    }
}
