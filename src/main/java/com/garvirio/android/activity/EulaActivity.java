/*
 * Shows the license text with privacy and terms switches. The OK button is visible only while both
 * switches are on. Each switch's listener calls back through the static refresh methods, which
 * recompute the button's visibility. Back exits the app and clears this task's activities instead
 * of returning to a previous screen.
 */
package com.garvirio.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.garvirio.beta.R;

import callbacks.ResultHandler;
import app.context.PushManager;
import app.listeners.EulaCheckedListener;
import app.listeners.EulaToggleListener;

/**
 * Activity for informing the user about the end user license agreement.
 */
public class EulaActivity extends BaseFragmentActivity {

    public static final int NOT_SET = 0;

    ActivityResultLauncher<Intent> resultLauncher;

    public EulaActivity() {
        // Registered during construction because the activity result API requires registration
        // before the activity reaches STARTED. Results go to ResultHandler with code 2.
        resultLauncher =
                registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                        new ResultHandler(this, 2));
    }

    @Override
    public void onBackPressed() {
        /* Use PushManager and finish affinity to exit app fully from backstack. */
        PushManager.getInstance().exitApp();
        finishAffinity();
    }

    public static void refreshPrivacyState(EulaActivity eulaActivity) {
        eulaActivity.updateOkButton();
    }

    public static void refreshTermsState(EulaActivity eulaActivity) {
        eulaActivity.updateOkButton();
    }

    /** Set OK button states either to visible or invisible based on switch states.*/
    private void updateOkButton() {
        // Both switches are read on every call, so the order of toggling doesn't matter. For
        // example, privacy on with terms off gives INVISIBLE, which keeps the button's layout
        // space.
        boolean privacyCheckState = ((SwitchCompat)findViewById(R.id.privacy_switch)).isChecked();
        boolean termsCheckState = ((SwitchCompat)findViewById(R.id.terms_of_use_switch)).isChecked();
        findViewById(R.id.eula_button_ok).setVisibility(privacyCheckState && termsCheckState ? View.VISIBLE
            : View.INVISIBLE);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public boolean shouldResetIdleTimer() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.ActivityDialogTheme);
        setContentView(R.layout.eula);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        TextView eulaBody = findViewById(R.id.eula_body);

        String tmp = this.getResources().getString(R.string.QTN_DISCLAIMER_TEXT);

        eulaBody.setText(tmp);


        // The OK press is handled by ActivityClickListener with code 1.
        findViewById(R.id.eula_button_ok).setOnClickListener(new ActivityClickListener(this, 1));



        TextView policyConfirmTxv = findViewById(R.id.confirm_policy_text_view);

        // LinkMovementMethod makes links inside this text respond to taps.
        policyConfirmTxv.setMovementMethod(LinkMovementMethod.getInstance());

        SwitchCompat privacySwitch = findViewById(R.id.privacy_switch);

        privacySwitch.setOnCheckedChangeListener(new EulaCheckedListener(this));

        TextView termsOfUseTxv = findViewById(R.id.terms_of_use_txv);

        termsOfUseTxv.setMovementMethod(LinkMovementMethod.getInstance());

        SwitchCompat termsOfUseSwitch = findViewById(R.id.terms_of_use_switch);

        termsOfUseSwitch.setOnCheckedChangeListener(new EulaToggleListener(this));

    }


}
