package com.garvirio.android.activity.wizard;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garvirio.android.activity.BaseFragmentActivity;
import com.garvirio.android.activity.MainActivity;
import com.garvirio.android.activity.SplashScreenActivity;
import com.garvirio.beta.R;

import app.wizard.callbacks.DismissOrTestEndClickListener;
import app.config.ServerUrls;
import app.context.AppPreferences;
import app.context.PushManager;
import app.core.WizardStep;

/**
 * Final screen after the connection test. OK runs the follow-up routing; retry is handled by
 * WizardClickListener with code 2.
 */
public class ConnectionWizardTestEndActivity extends BaseFragmentActivity
{
    public static final int RESULT_NONE = 0;

    public ProgressBar wizardProgressBar;
    public TextView wizardProgressText;
    public Button okButton;
    public Button retryButton;

    /**
     * Captured when the activity is constructed. proceedAfterTest fetches the settings manager
     * again for writing.
     */
    private ServerUrls wizardSettings = AppPreferences.getInstance().getSettingsManager();

    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.setContentView (R.layout.connection_wizard_end);
        this.setHeaderTitle (R.string.BB_TEXT_CONNECTION_WIZARD_START_HEADER);

        this.okButton = (Button) this.findViewById (R.id.connection_wizard_end_button_ok);
        this.retryButton = (Button) this.findViewById (R.id.connection_wizard_end_button_retry);
        this.wizardProgressBar = (ProgressBar) this.findViewById (R.id.registration_wizard_progress_bar);
        this.wizardProgressText = (TextView) this.findViewById (R.id.configuration_wizard_progress_bar_text);

        // disable wizard progress for this screen
        this.wizardProgressBar.setVisibility (View.GONE);
        this.wizardProgressText.setVisibility (View.GONE);

        // add listeners for the navigation buttons
        this.okButton.setOnClickListener(new DismissOrTestEndClickListener (this, 1));
        this.retryButton.setOnClickListener(new WizardClickListener (this, 2));
    }

    /**
     * Checks if the test end screen was called from registration or start wizard and redirects the user accordingly
     */

    public static void proceedAfterTest (ConnectionWizardTestEndActivity wizardActivity)
    {
        // get the settings manager
        ServerUrls settings = AppPreferences.getInstance ().getSettingsManager ();

        // Wizard mode 1 is stored before branching, so every path leaves it set.
        settings.setWizardMode (1);

        Bundle bundle = new Bundle ();

        // if the current procedure is self registration
        if (wizardActivity.wizardSettings.isConfigured ())
        {
            // move to splash screen
            Intent intent = BaseFragmentActivity.createIntent (wizardActivity, SplashScreenActivity.class);

            // check the current media status
            int currentState = PushManager.mediaState.getState();

            // set the step based on the media status
            switch (currentState)
            {
                // Only media states 2 and 3 choose a step. Any other state opens the splash screen
                // with an empty bundle.
                case 2:
                    bundle.putSerializable ("step_key", WizardStep.SELF_REGISTRATION);
                    break;

                case 3:
                    bundle.putSerializable ("step_key", WizardStep.TEST_USER_DATA);
                    break;
            }

            // move to the correct step
            intent.putExtras (bundle);

            wizardActivity.startActivity (intent);

            // finish the current activity
            wizardActivity.finish ();
        }
        else
        {
            // A license status of 0 routes to license activation; any other value goes straight to
            // the main screen.
            if (wizardActivity.wizardSettings.getLicenseStatus () == 0)
            {
                // insert license
                bundle.putSerializable ("step_key", WizardStep.LICENSE_ACTIVATION);
                Intent intent = BaseFragmentActivity.createIntent (wizardActivity, SplashScreenActivity.class);

                intent.putExtras (bundle);

                wizardActivity.startActivity (intent);

                // finish the current activity
                wizardActivity.finish ();
            }
            else
            {
                // go directly to main screen
                Intent intent = BaseFragmentActivity.createIntent (wizardActivity, MainActivity.class);

                wizardActivity.startActivity (intent);

                // finish the current activity
                wizardActivity.finish ();
            }
        }
    }

    /**
     * Back is ignored; the screen is left only through its buttons.
     */
    @Override
    public void onBackPressed ()
    {
    }

    @Override
    public boolean shouldResetIdleTimer ()
    {
        return false;
    }
}
