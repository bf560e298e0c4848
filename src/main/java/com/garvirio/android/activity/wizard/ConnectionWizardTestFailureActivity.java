package com.garvirio.android.activity.wizard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.garvirio.android.activity.ActivityClickListener;
import com.garvirio.android.activity.BaseFragmentActivity;
import com.garvirio.beta.R;

import app.wizard.callbacks.WizardNavigationClickListener;

/**
 * Shown after a failed connection test. The continue button is visible only while a network is
 * connected, and the receiver keeps that up to date.
 */
public class ConnectionWizardTestFailureActivity extends BaseFragmentActivity
{
    public static final int MODE_NONE = 0;
    public static final int RESULT_NONE = 0;

    /**
     * Runs on every connectivity change while registered.
     */
    private BroadcastReceiver networkReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
            Log.e ("networkStatusBR", "onReceive");

            // show the continue button only if we are connected to a network
            View continueButton = ConnectionWizardTestFailureActivity.this.findViewById (R.id.connection_wizard_failure_button_continue);

            // Guarded in case the button is not present in the current view.
            if (continueButton != null)
            {
                continueButton.setVisibility (ConnectionWizardTestFailureActivity.isNetworkConnected (ConnectionWizardTestFailureActivity.this) ? View.VISIBLE : View.GONE);
            }
        }
    };


    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.setContentView (R.layout.connection_wizard_failure);
        this.setHeaderTitle (R.string.BB_TEXT_CONNECTION_WIZARD_START_HEADER);

        // set the button listeners
        Button exitButton = (Button) findViewById (R.id.connection_wizard_failure_button_exit);
        // add an on click listener for the exit button
        exitButton.setOnClickListener(new ActivityClickListener (this, 7));

        // Visibility is set once here and then on each connectivity broadcast. The receiver
        // registered just after is unregistered in onDestroy; the two must stay paired.
        Button continueButton = (Button) this.findViewById (R.id.connection_wizard_failure_button_continue);

        // show the continue button only if we are connected to a network
        continueButton.setVisibility (ConnectionWizardTestFailureActivity.isNetworkConnected (this) ? View.VISIBLE : View.GONE);

        // add a listener for the network state change
        this.registerReceiver (this.networkReceiver, new IntentFilter (ConnectivityManager.CONNECTIVITY_ACTION));

        // add an on click listener for the continue button
        continueButton.setOnClickListener (new WizardNavigationClickListener (this, 1));
    }

    /**
     * No active network counts as not connected.
     */
    static boolean isNetworkConnected (
            ConnectionWizardTestFailureActivity wizardTestFailureActivity)
    {
        // determine if the device is connected to a network
        ConnectivityManager conManager = (ConnectivityManager) wizardTestFailureActivity.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = conManager.getActiveNetworkInfo ();

        return ((activeNetwork != null) && (activeNetwork.isConnected ()));
    }

    /**
     * Back is ignored; only the exit and continue buttons leave this screen.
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

    @Override
    protected void onDestroy ()
    {
        // Unregistering the receiver that onCreate registered keeps the two calls balanced.
        super.onDestroy();

        // deregister the network state listener
        this.unregisterReceiver (this.networkReceiver);
    }
}
