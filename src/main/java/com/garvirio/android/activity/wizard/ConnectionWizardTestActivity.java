/*
 * Runs the connection test step of the setup wizard and shows its progress. onCreate binds a
 * ConnectionTestViewModel, subscribes three observers to its status, progress and result LiveData,
 * resets the three test rows, shows the network type and then calls startTest. Progress arrives as
 * a percentage for the bar, rows are updated through setTestStatus, and onTestResult fills the bar
 * and passes a non-null result on after one second. Back either asks for confirmation while the
 * wizard is not configured, or stops the test and leaves.
 */
package com.garvirio.android.activity.wizard;

import android.graphics.drawable.ColorDrawable;
import android.app.AlertDialog;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.garvirio.android.PrivateDroidApplication;
import com.garvirio.android.activity.BaseFragmentActivity;
import com.garvirio.beta.R;

import app.wizard.callbacks.DialogDismissClickListener;
import app.context.AppPreferences;
import app.context.PushManager;
import app.core.ThemeUtils;
import app.info.AppInfo;
import listeners.ConferenceCallTask;
import model.TestProgress;
import tasks.DelayedResultRunnable;
import app.ui.listeners.SecurityResultCallback;
import viewmodel.ConnectionTestViewModel;

public class ConnectionWizardTestActivity extends BaseFragmentActivity
{
    public static final int RESULT_NONE = 0;

    ConnectionTestViewModel testViewModel;
    SecurityResultCallback finishObserver = new SecurityResultCallback(this, 2);
    Observer<TestProgress> progressObserver = new Observer<TestProgress>()
    {
        @Override
        public void onChanged(TestProgress progress)
        {
            // Null progress values are ignored, leaving the bar as it was.
            if (progress != null)
            {
                ConnectionWizardTestActivity.this.testProgressBar.setProgress(progress.getPercent());
            }
        }
    };
    ConferenceCallTask resultObserver = new ConferenceCallTask(this, 4);
    ProgressBar testProgressBar;
    TextView test1View;
    TextView test2View;
    TextView test3View;
    TextView serverInfoView;
    TextView networkTypeView;

    /**
     * A null result is ignored; otherwise the bar jumps to 100 and DelayedResultRunnable runs 1000
     * ms later on a Handler bound to the calling thread's looper.
     */
    public static void onTestResult(ConnectionWizardTestActivity activity, Boolean result)
    {
        if (result != null)
        {
            activity.testProgressBar.setProgress(100);
            new Handler().postDelayed(new DelayedResultRunnable(1, activity, result), 1000L);
        }
    }

    @Override
    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        // The active theme picks between two layouts; both must provide the view ids looked up
        // below.
        if (ThemeUtils.isModernTheme())
        {
            setContentView(R.layout.connection_wizard_test_modern);
        }
        else
        {
            setContentView(R.layout.connection_wizard_test_original);
        }

        testViewModel = new ViewModelProvider(this).get(ConnectionTestViewModel.class);
        testViewModel.initialize();
        // These observers are tied to the activity lifecycle, so they receive values only once it
        // is started, by which time the views below are bound.
        testViewModel.getStatus().observe(this, finishObserver);
        testViewModel.getProgress().observe(this, progressObserver);
        testViewModel.getResult().observe(this, resultObserver);

        setHeaderTitle(R.string.BB_TEXT_CONNECTION_WIZARD_PROGRESS_HEADER);
        test1View = (TextView) findViewById(R.id.connection_wizart_test_1);
        test2View = (TextView) findViewById(R.id.connection_wizart_test_2);
        test3View = (TextView) findViewById(R.id.connection_wizart_test_3);
        testProgressBar = (ProgressBar) findViewById(R.id.connection_wizard_progress_bar);
        serverInfoView = (TextView) findViewById(R.id.connection_wizart_server_info);
        networkTypeView = (TextView) findViewById(R.id.connection_wizart_network_type);
        if (!PushManager.getInstance().isMjsipServiceRunning())
        {
            PushManager.getInstance().connect(this, true);
        }

        // All three rows start in state 0, the empty icon, and the server line is cleared.
        setTestStatus(99, 0, "");
        setTestStatus(98, 0, "");
        setTestStatus(97, 0, "");
        TextView v = networkTypeView;
        String typeName = "";
        // The network type name is read only on API 26 and lower; on newer versions the label
        // stays empty, as it also does without a connectivity service or an active network.
        if (Build.VERSION.SDK_INT <= 26)
        {
            NetworkInfo networkInfo;
            ConnectivityManager connectivityManager = (ConnectivityManager) PrivateDroidApplication.getContext().getSystemService("connectivity");
            if (connectivityManager != null)
            {
                networkInfo = connectivityManager.getActiveNetworkInfo();
            }
            else
            {
                networkInfo = null;
            }
            if (networkInfo != null)
            {
                typeName = networkInfo.getTypeName();
            }
        }
        v.setText(typeName);
        serverInfoView.setText("");
        AppInfo.getInstance().getClass();
        // The test starts only after every view is bound and reset.
        testViewModel.startTest();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * testId 97 selects the third row, 98 the second and any other id, such as 99, the first.
     * State 1 gives the running icon, 2 timeout, 3 error, 4 ok and anything else the fixed empty
     * drawable; the first four are resolved from theme attributes. Every call also replaces the
     * shared server info text, so setTestStatus(98, 3, "x") puts the error icon on the second row
     * and shows "x".
     */
    public void setTestStatus(int testId, int state, String serverInfo)
    {
        TextView textView;
        if (testId != 97)
        {
            if (testId != 98)
            {
                textView = test1View;
            }
            else
            {
                textView = test2View;
            }
        }
        else
        {
            textView = test3View;
        }
        int iconRes;
        if (state != 1)
        {
            if (state != 2)
            {
                if (state != 3)
                {
                    if (state != 4)
                    {
                        iconRes = R.drawable.network_test_empty;
                    }
                    else
                    {
                        iconRes = ThemeUtils.resolveAttribute(PrivateDroidApplication.getContext(), R.attr.network_test_ok);
                    }
                }
                else
                {
                    iconRes = ThemeUtils.resolveAttribute(PrivateDroidApplication.getContext(), R.attr.network_test_error);
                }
            }
            else
            {
                iconRes = ThemeUtils.resolveAttribute(PrivateDroidApplication.getContext(), R.attr.network_test_timeout);
            }
        }
        else
        {
            iconRes = ThemeUtils.resolveAttribute(PrivateDroidApplication.getContext(), R.attr.network_test_running);
        }
        textView.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0);
        textView.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.network_wizard_icon_right_margin));
        serverInfoView.setText(serverInfo);
    }

    @Override
    public boolean shouldResetIdleTimer() {
        return false;
    }

    @Override
    public void onBackPressed()
    {
        // Before the wizard is configured, back shows a non-cancelable two-button confirmation
        // instead of leaving.
        if (!AppPreferences.getInstance().getSettingsManager().isConfigured())
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View view = getLayoutInflater().inflate(R.layout.generic_alert_layout_2_buttons, null);
            ((TextView) view.findViewById(R.id.alert_title)).setText(R.string.QTN_WARNING_DIALOG_TITLE);
            builder.setView(view);
            builder.setCancelable(false);
            final AlertDialog dialog = builder.create();
            ((TextView) view.findViewById(R.id.alert_text)).setText(R.string.SELF_REGISTRATION_ABORT_CONFIGURATION);
            ((Button) view.findViewById(R.id.alert_confirm_btn)).setOnClickListener(new RegistrationClickListener(1, dialog, this));
            ((Button) view.findViewById(R.id.alert_abort_btn)).setOnClickListener(new DialogDismissClickListener(dialog, 1));
            dialog.show();
            // The dialog is widened to 80% of the activity's visible frame, for example 864 px for
            // a 1080 px frame, keeping its height, and given a transparent background so the
            // inflated layout supplies the visuals.
            Rect rect = new Rect();
            if (getWindow() != null)
            {
                getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
                if (dialog.getWindow() != null)
                {
                    dialog.getWindow().setLayout((int) (((float) rect.width()) * 0.8f), dialog.getWindow().getAttributes().height);
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                }
            }
        }
        else
        {
            // Once configured, back sets wizard mode 1, stops the running test and finishes
            // without calling the default back handling.
            AppPreferences.getInstance().getSettingsManager().setWizardMode(1);
            testViewModel.stopTest();
            finish();
        }
    }

}
