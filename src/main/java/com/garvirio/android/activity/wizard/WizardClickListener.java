package com.garvirio.android.activity.wizard;

import android.view.View;
import android.widget.Toast;

import com.garvirio.android.activity.BaseFragmentActivity;
import com.garvirio.beta.R;

import app.core.NetworkUtils;

public final class WizardClickListener
    implements View.OnClickListener
{
    public final int mode;
    public final BaseFragmentActivity activity;
    
    public WizardClickListener(BaseFragmentActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }
    
    @SuppressWarnings("NullableProblems")
    @Override
    public final void onClick(View v) {
        switch (mode) {
            case 0:
                ((AutomaticActivationWizardActivity) activity).viewModel.startActivation();
                break;
    
            case 1:
                // Get wizard activity
                ConfigurationWizardIntroActivity _activity = (ConfigurationWizardIntroActivity) activity;
                
                // Check network
                if (NetworkUtils.isNetworkAvailable(_activity.getApplicationContext())) {
                    _activity.startActivity(
                        BaseFragmentActivity.createIntent(_activity, SelfRegistrationAskOtpActivity.class));
    
                    // Finish calling activity
                    _activity.finish();
                } else {
                    // Show toast to the user
                    Toast.makeText(_activity, _activity.getString(R.string.ERROR_INTERNET_MISSING), Toast.LENGTH_SHORT)
                            .show();
                }
                break;
    
            case 2:
                // Get activity
                ConnectionWizardTestEndActivity connectionWizardTestActivity = (ConnectionWizardTestEndActivity) activity;
  
                // Call test again
                connectionWizardTestActivity.startActivity(
                    BaseFragmentActivity.createIntent(connectionWizardTestActivity, ConnectionWizardTestActivity.class));
                connectionWizardTestActivity.finish();
                break;
    
            default:
                SelfRegistrationAskOtpActivity.openCheckOtp(
                    (SelfRegistrationAskOtpActivity) activity);
                break;
        }
    }
}
