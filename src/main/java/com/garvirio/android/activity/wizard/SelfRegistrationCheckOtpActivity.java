package com.garvirio.android.activity.wizard;

import android.graphics.drawable.ColorDrawable;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.garvirio.android.activity.BaseFragmentActivity;
import com.garvirio.android.activity.SplashScreenActivity;
import com.garvirio.android.receiver.SmsBroadcastReceiver;
import com.garvirio.beta.R;

import app.call2.CallUtils;
import app.wizard.callbacks.ButtonClickRunnable;
import app.wizard.callbacks.CheckOtpRetryClickListener;
import app.wizard.callbacks.DialogCloseClickListener;
import app.wizard.callbacks.DialogDismissClickListener;
import app.wizard.callbacks.NavigateToMainClickListener;
import app.wizard.callbacks.WizardResultCallback;
import handlers.OtpStateObserver;
import app.listeners.ActionClickListener;
import listeners.ConferenceCallTask;
import listeners.OtpSubmitClickListener;
import app.context.AppPreferences;
import preferences.AppState;
import app.core.NetworkUtils;
import app.core.WizardStep;
import viewmodels.CheckOtpViewModel;

public class SelfRegistrationCheckOtpActivity
    extends AppCompatActivity
    implements SmsBroadcastReceiver.OtpListener
{
    public static final int DEFAULT_STATE = 0;
    // === INSTANCE ==========================================
  
    // - Fields ---------------------------------------------
    long timeoutMillis = 30000;
    private CheckOtpViewModel viewModel;
  
    // - Communication --------------------------------------
    private SmsBroadcastReceiver smsReceiver;
  
    ActivityResultLauncher<Intent> otpLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    new WizardResultCallback(
                            this,
                            2)
            );
  
    // === OBSERVERS =========================================
  
    OtpStateObserver viewModelObserver = new OtpStateObserver(
            this,
            5);
  
    // === RESOURCES =========================================
  
    // - Views ----------------------------------------------
    TextInputLayout otpLayout;
  
    TextView resendView;
  
    TextView resendTimerView;
  
    // === ACTIONS ===========================================
  
    // - Static ---------------------------------------------
    public static void resendCode(SelfRegistrationCheckOtpActivity _activity, TextInputEditText checkOtpEdt)
    {
        // Check network
        if (NetworkUtils.isNetworkAvailable(_activity.getApplicationContext())) {
            // Check self registration attempts
            AppPreferences.getInstance().getSettingsManager().getSipSettings();
            if (AppPreferences.getInstance().getInt(0, "ApplicationSettings.selfRegistrationCount") >= 3) {
                // Show message error for the user
                _activity.showMaxAttemptsDialog();
            } else {
                // Clear edit text
                checkOtpEdt.setText("");
    
                // Create timer for resend
                new OtpResendTimer(_activity, _activity.timeoutMillis)
                        .start();
    
                // Disable button
                _activity.resendView.setEnabled(false);
    
                // Request OTP to server
                _activity.viewModel.resendOtp();
            }
        } else {
            Toast.makeText(
                    _activity,
                    _activity.getString(R.string.ERROR_INTERNET_MISSING),
                    Toast.LENGTH_SHORT)
                    .show();
        }
    }
  
    public static void verifyOtp(
            SelfRegistrationCheckOtpActivity _activity,
            TextInputEditText insertCheckOtp,
            String _phoneNumber)
    {
        // Make sure that network is available
        if (NetworkUtils.isNetworkAvailable(_activity.getApplicationContext()))
        {
            if (insertCheckOtp.getText() != null &&
                    _phoneNumber != null)
            {
                // Send new request
                _activity.viewModel
                    .checkOtp(
                        insertCheckOtp.getText().toString(),
                        _phoneNumber);
            }
        }
        else
        {
            // Show system message for the user
            Toast.makeText(
                    _activity,
                    _activity.getString(R.string.ERROR_INTERNET_MISSING),
                    Toast.LENGTH_SHORT)
                    .show();
        }
    }
  
    public static void onCheckOtpResult(SelfRegistrationCheckOtpActivity _activity, Integer state)
    {
        switch (state)
        {
            case 200:
                // Update otp status
                AppPreferences
                    .getInstance()
                    .getSettingsManager();
                AppPreferences
                    .getInstance()
                    .put(
                            1,
                            "Settings.checkOtpStatus");
                AppPreferences
                    .getInstance()
                    .save();
                AppState.INSTANCE.setState(2);
    
                // Reset retries counter
                AppPreferences
                    .getInstance()
                    .getSettingsManager()
                    .getSipSettings();
                AppPreferences
                    .getInstance()
                    .put(
                        0,
                        "ApplicationSettings.selfRegistrationCount");
    
                // Create intent
                Intent splash = 
                        BaseFragmentActivity.createIntent(
                            _activity,
                            SplashScreenActivity.class);

                Bundle bundle = new Bundle();
                bundle.putSerializable("step_key", WizardStep.CONNECTION_WIZARD);
                splash.putExtras(bundle);
                
                // Start the next step of the wizard
                _activity.otpLauncher.launch(splash);
                break;
    
            case -2:
                Toast.makeText(_activity, _activity.getString(R.string.IPHONE_NO_NETWORK_POPUP_MESSAGE), Toast.LENGTH_SHORT)
                        .show();
                break;
    
            case 700:
                // Show message error for the user
                _activity.otpLayout.setErrorEnabled(true);
                _activity.otpLayout.setError(_activity.getString(R.string.SELF_REGISTRATION_INVALID_OTP_CODE));
                break;
    
            case 701:
                // Show message error for the user
                _activity.showMaxAttemptsDialog();
                break;
    
            case -1:
                break;
    
            default:
                Toast.makeText(_activity, "check otp error", Toast.LENGTH_SHORT)
                        .show();
                break;
        }
    }
  
    public static void registerSmsReceiver(SelfRegistrationCheckOtpActivity _activity)
    {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.google.android.gms.auth.api.phone.SMS_RETRIEVED");
        _activity.smsReceiver = new SmsBroadcastReceiver();
        _activity.registerReceiver(_activity.smsReceiver, intentFilter, SmsRetriever.SEND_PERMISSION, null);
    }
  
    // - Public ---------------------------------------------
    public void fillOtp(String _optCode) {
  
        // Check if OTP value is the same
        if (!_optCode.equals(viewModel.getReceivedOtp())){
            // Fill otp view model
            viewModel.setReceivedOtp(_optCode);
    
            if (!TextUtils.isEmpty(_optCode)) {
    
                TextInputEditText checkOtpEdt = findViewById(R.id.insertOtp_TextInputEditText);
                checkOtpEdt.setText(_optCode);
                checkOtpEdt.setEnabled(false);
    
                Button okButton = findViewById(R.id.continue_btn);
                @SuppressWarnings("Convert2Lambda")
                Handler handler1 = new Handler();
                handler1.postDelayed(
                        new ButtonClickRunnable(okButton),
                        1000);
            }
        }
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
        button.setOnClickListener(new NavigateToMainClickListener(1, this, _dialogWarning));
    
        button = dialogView.findViewById(R.id.alert_abort_btn);
        button.setOnClickListener(new DialogCloseClickListener(_dialogWarning, 1));
    
        // Showing dialog box
        _dialogWarning.show();
    
        // Resize dialog box
        Rect displayRectangle = new Rect();
    
        Window window = getWindow();
        if (window != null) {
            window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
            if (_dialogWarning.getWindow() != null) {
                _dialogWarning.getWindow().setLayout((int) (displayRectangle.width() * 0.8f), _dialogWarning.getWindow().getAttributes().height);
                _dialogWarning.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            }
        }
    }
  
    private void showMaxAttemptsDialog()
    {
        // Create dialog builder
        AlertDialog _dialogWarning;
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
        text.setText(R.string.SELF_REGISTRATION_MAX_ATTEMPTS_REACHED);
  
        Button button;
        button = dialogView.findViewById(R.id.alert_confirm_btn);
        button.setOnClickListener(new DialogDismissClickListener(_dialogWarning, 2));
  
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
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.self_registration_check_otp_layout);
  
        viewModel = new ViewModelProvider(this).get(CheckOtpViewModel.class);
  
        // TextView
        TextView header = findViewById(R.id.header_title);
        header.setText(this.getString(R.string.SELF_REGISTRATION_VERIFICATION_CODE_TITLE));
  
        // EditText
        TextInputEditText insertCheckOtp = findViewById(R.id.insertOtp_TextInputEditText);
  
        // Layout and TextView
        otpLayout = findViewById(R.id.insertOtp_TextInputLayout);
        TextView wrongNumber = findViewById(R.id.wrongNumber_txv);
  
        // TextViews
        TextView otpTitle = findViewById(R.id.checkOtpTitle_txv);
        resendView = findViewById(R.id.resendCode_txv);
        resendTimerView = findViewById(R.id.resendCodeTimer_txv);
        String phoneNumber = getIntent().getStringExtra("PHONE_NUMBER");
  
        otpTitle.setText(this.getString(R.string.SELF_REGISTRATION_ENTER_OTP_CODE_RECEIVED, phoneNumber));
  
        // Button
        Button continueButton = findViewById(R.id.continue_btn);
        continueButton.setEnabled(false);

        continueButton.setOnClickListener(
            new OtpSubmitClickListener(
                this,
                insertCheckOtp,
                phoneNumber,
                3));
  
        insertCheckOtp.addTextChangedListener(
            new OtpCodeTextWatcher(this, continueButton));
  
        wrongNumber.setOnClickListener(
            new CheckOtpRetryClickListener(this));

        resendView.setOnClickListener(
            new ActionClickListener(
                3,
                this,
                insertCheckOtp));
        
        // - Initialize otp retry -------------------------------
        viewModel.initialize();
  
        // - Start the SMS retriever ----------------------------
        Task<Void> task = SmsRetriever.getClient(this).startSmsRetriever();
            
        // Handle result
        task.addOnSuccessListener(new ConferenceCallTask(this, 5));
        task.addOnFailureListener(new CallUtils());
        
        // ------------------------------------------------------
  
        viewModel.getCheckState()
                .observe(
                        this,
                        viewModelObserver);
    }
  
    @Override
    protected void onDestroy()
    {
        // The receiver is only registered once the SMS retriever has started
        if (smsReceiver != null)
            unregisterReceiver(smsReceiver);
        super.onDestroy();
    }
  
    @Override
    protected void onResume() {
        super.onResume();
  
        // Register this activity as OTP listener
        SmsBroadcastReceiver.setOtpListener(this);
  
        otpLayout.setErrorEnabled(false);
    }
}
