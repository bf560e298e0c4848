package com.garvirio.android.activity.wizard;

import android.graphics.drawable.ColorDrawable;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.textfield.TextInputEditText;
import com.hbb20.CountryCodePicker;
import com.garvirio.android.activity.BaseFragmentActivity;
import com.garvirio.beta.R;

import app.wizard.callbacks.ActivityResultObserver;
import app.wizard.callbacks.AskOtpDoneClickListener;
import app.wizard.callbacks.DismissDialogClickListener;
import app.wizard.callbacks.OtpInputClickListener;
import app.wizard.callbacks.WizardNavigationClickListener;
import app.wizard.callbacks.WizardStepClickListener;
import app.listeners.ActionClickListener;
import app.listeners.SetupStepRunnable;
import app.context.AppPreferences;
import app.core.NetworkUtils;
import viewmodels.AskOtpViewModel;

public class SelfRegistrationAskOtpActivity extends BaseFragmentActivity
{
    public static final int DEFAULT_STATE = 0;
    // === INSTANCE ==========================================
  
    // - Private --------------------------------------------
    private AskOtpViewModel viewModel;
    
    // - Widgets --------------------------------------------
    Button continueButton;
  
    // - Observers ------------------------------------------
    ActivityResultObserver stateObserver = new ActivityResultObserver(this);
    
    // === ACTIONS ===========================================
  
    // - Implementation -------------------------------------
    @Override
    public boolean shouldResetIdleTimer() {
        return false;
    }
    
    // - UI -------------------------------------------------
    @Override
    public void onBackPressed() {
        // Create dialog builder
        AlertDialog _dialogWarning;
        AlertDialog.Builder _dialogBuilder = 
            new AlertDialog.Builder(this);
    
        // Creating custom layout for dialog box
        LayoutInflater inflater = getLayoutInflater();
        @SuppressLint("InflateParams") View dialogView = inflater.inflate(R.layout.generic_alert_layout_2_buttons, null);
    
        TextView _titleView = dialogView.findViewById(R.id.alert_title);
        _titleView.setText(R.string.QTN_WARNING_DIALOG_TITLE);
    
        // Set layout
        _dialogBuilder.setView(dialogView);
        _dialogBuilder.setCancelable(false);
    
        // Create dialog box
        _dialogWarning = _dialogBuilder.create();
    
        TextView text = dialogView.findViewById(R.id.alert_text);
        text.setText(R.string.SELF_REGISTRATION_ABORT_CONFIGURATION);

        Button button;
        button = dialogView.findViewById(R.id.alert_confirm_btn);
        button.setOnClickListener(new AskOtpDoneClickListener(this, _dialogWarning));
        
        button = dialogView.findViewById(R.id.alert_abort_btn);
        button.setOnClickListener(new WizardNavigationClickListener(_dialogWarning, 2));
    
        // Showing dialog box
        _dialogWarning.show();
    
        // Resize dialog box
        Rect displayRectangle = new Rect();
    
        Window window = getWindow();
        if (window!=null)
        {
            window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
            if (_dialogWarning.getWindow() !=null)
            {
                _dialogWarning.getWindow().setLayout((int) (displayRectangle.width() * 0.8f), _dialogWarning.getWindow().getAttributes().height);
                _dialogWarning.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            }
        }
    }
  
    private void showErrorDialog(int messageId)
    {
        // Create dialog builder
        Dialog _dialogWarning;
        AlertDialog.Builder _dialogBuilder = 
            new AlertDialog.Builder(this);
        
        // Creating custom layout for dialog box
        LayoutInflater inflater = getLayoutInflater();
        @SuppressLint("InflateParams") View dialogView = inflater.inflate(R.layout.generic_alert_layout, null);
        
        TextView _titleView = dialogView.findViewById(R.id.alert_title);
        _titleView.setText(R.string.QTN_WARNING_DIALOG_TITLE);
        
        // Set layout
        _dialogBuilder.setView(dialogView);
        _dialogBuilder.setCancelable(false);
        
        // Create dialog box
        _dialogWarning = _dialogBuilder.create();
    
        TextView text = dialogView.findViewById(R.id.alert_text);
        text.setText(messageId);
        
        // Perform action on confirm
        Button button;
        button = dialogView.findViewById(R.id.alert_confirm_btn);
        button.setOnClickListener(new WizardStepClickListener(_dialogWarning, 2));
        
        // Showing dialog box
        _dialogWarning.show();
        
        // Resize dialog box
        Rect displayRectangle = new Rect();
        
        Window window = getWindow();
        if (window!=null)
        {
            window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
            if (_dialogWarning.getWindow() !=null)
            {
                _dialogWarning.getWindow().setLayout((int) (displayRectangle.width() * 0.8f), _dialogWarning.getWindow().getAttributes().height);
                _dialogWarning.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            }
        }
    }
    
    // === SYSTEM ============================================
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
  
        setContentView(R.layout.self_registration_ask_otp_layout);
  
        TextView header;
        TextInputEditText textInputEditText;
        CountryCodePicker ccp;
        Button insertOtpButton;
        
        viewModel = new ViewModelProvider(this).get(AskOtpViewModel.class);
  
        header = findViewById(R.id.header_title);
        continueButton = findViewById(R.id.continue_btn);
        insertOtpButton = findViewById(R.id.insertOtp_btn);
        textInputEditText = findViewById(R.id.phoneNumberTextInputEditText);
        ccp = findViewById(R.id.countryCodePicker);
  
        ccp.registerCarrierNumberEditText(textInputEditText);
  
        header.setText(R.string.INSERT_PHONE_NUMBER);
  
        continueButton.setEnabled(false);
        continueButton.setText(R.string.CONTINUE_BTN);
  
        textInputEditText.addTextChangedListener(
            new OtpPhoneTextWatcher(this, ccp));
  
        continueButton.setOnClickListener(
            new ActionClickListener(
                2,
                this,
                ccp));
        
        insertOtpButton.setOnClickListener(
            new WizardClickListener(
                this,
                3));
        
        // - Restore otp request --------------------------------
        viewModel.initialize();
  
        // - Setup observers ------------------------------------
        viewModel
            .getRequestState()
            .observe(
                this,
                stateObserver);
        
        // Setup view state
        insertOtpButton.setVisibility(
            viewModel.isOtpRequested()
            ? View.VISIBLE
            : View.INVISIBLE);
    }
    
    @Override
    protected void onResume() {
    
        // Setup view state
        ((Button)findViewById(R.id.insertOtp_btn)).setVisibility(
            viewModel.isOtpRequested()
            ? View.VISIBLE
            : View.INVISIBLE);
        
        super.onResume();
    }

    // === EVENTS ============================================
    
    public static void openCheckOtp(SelfRegistrationAskOtpActivity _activity)
    {
        Intent checkOtp;
        checkOtp = new Intent(_activity, SelfRegistrationCheckOtpActivity.class);

        // Put phone number in order to allow check OTP activity to display it
        checkOtp.putExtra("PHONE_NUMBER", _activity.viewModel.getPhoneNumber());

        // Start activity
        _activity.startActivity(checkOtp);

        // Finish calling activity
        _activity.finish();
    }
    
    public static void confirmPhoneNumber(SelfRegistrationAskOtpActivity _activity, CountryCodePicker ccp)
    {
        // Check self registration attempts
        AppPreferences.getInstance().getSettingsManager().getSipSettings();
        if (AppPreferences.getInstance().getInt(0, "ApplicationSettings.selfRegistrationCount") >= 3)
        {
            _activity.showErrorDialog(R.string.SELF_REGISTRATION_MAX_ATTEMPTS_REACHED);
        }
        else
        {
            String _phoneNumber = ccp.getFullNumberWithPlus();
  
            // Show a confirm dialog for the user
            // Create dialog builder
            AlertDialog dialog;
            AlertDialog.Builder dialogBuilder =
                new AlertDialog.Builder(_activity);
  
            // Creating custom layout for dialog box
            LayoutInflater inflater = _activity.getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.generic_alert_layout_2_buttons, null);
  
            View divider = dialogView.findViewById(R.id.alert_divider);
            divider.setVisibility(View.GONE);
  
            View titleView = dialogView.findViewById(R.id.alert_title);
            titleView.setVisibility(View.GONE);
  
            // Set layout
            dialogBuilder.setView(dialogView);
            dialogBuilder.setCancelable(false);
  
            // Create dialog box
            dialog = dialogBuilder.create();
  
            TextView alertView = dialogView.findViewById(R.id.alert_text);
            alertView.setText(_activity.getString(R.string.SELF_REGISTRATION_CONFIRM_PHONE, _phoneNumber));
  
            Button button;
  
            // Add confirm listener
            button = dialogView.findViewById(R.id.alert_confirm_btn);
            button.setOnClickListener(
                new OtpInputClickListener(0, _activity, dialog, _phoneNumber));
  
            // Add dismiss listener
            button = dialogView.findViewById(R.id.alert_abort_btn);
            button.setOnClickListener(
                new DismissDialogClickListener(dialog, 1));
  
            // Showing dialog box
            dialog.show();
  
            // Resize dialog box
            Rect displayRectangle = new Rect();
            Window window = _activity.getWindow();
            if (window != null)
            {
                window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
                if (dialog.getWindow() != null)
                {
                    dialog.getWindow().setLayout((int) (displayRectangle.width() * 0.8f), dialog.getWindow().getAttributes().height);
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                }
            }
        }
    }
  
    public static void enableContinueButton(SelfRegistrationAskOtpActivity _activity)
    {
        // Activate continue button
        _activity.continueButton.setEnabled(true);
    }
  
    public static void onOtpRequestResult(SelfRegistrationAskOtpActivity _activity, Integer state)
    {
        switch (state)
        {
            case 200:
    
                Intent askOtp;
                askOtp = new Intent(_activity, SelfRegistrationCheckOtpActivity.class);
    
                // Put phone number in order to allow check OTP activity to display it
                askOtp.putExtra("PHONE_NUMBER", _activity.viewModel.getPhoneNumber());
    
                // Start activity
                _activity.startActivity(askOtp);
    
                // Finish calling activity
                _activity.finish();
    
                break;
    
            case -2:
                Toast.makeText(_activity, _activity.getString(R.string.IPHONE_NO_NETWORK_POPUP_MESSAGE), Toast.LENGTH_SHORT)
                    .show();
                break;
    
            case 701:
    
                // Show message error for the user
                _activity.showErrorDialog(R.string.SELF_REGISTRATION_MAX_OTP_REQUEST);
                break;
    
            case -1:
                break;
    
            default:
                Toast.makeText(_activity, _activity.getString(R.string.GENERIC_ERROR), Toast.LENGTH_SHORT)
                    .show();
                break;
        }
    }

    public static void requestOtp(SelfRegistrationAskOtpActivity _activity, String _phoneNumber, AlertDialog _dialogConfirm)
    {
        // Check network
        if (NetworkUtils.isNetworkAvailable(_activity))
        {
            // Request otp
            _activity
                .viewModel
                .requestOtp(_phoneNumber);

            // Disable continue button to prevent multi-tap
            _activity
                .continueButton
                .setEnabled(false);

            // Re enable button after 15 seconds
            @SuppressWarnings("Convert2Lambda")
            Handler handler1 = new Handler();
            handler1.postDelayed(
                    new SetupStepRunnable(_activity, 1),
                    15000);

            // Dismiss dialog
            _dialogConfirm.dismiss();
        }
        else
        {
            // Show toast to the user
            Toast.makeText(_activity, _activity.getString(R.string.ERROR_INTERNET_MISSING), Toast.LENGTH_SHORT)
                    .show();
        }
    }
}
