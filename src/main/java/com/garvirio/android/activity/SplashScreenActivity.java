package com.garvirio.android.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import com.garvirio.beta.R;

import java.util.Map;

import app.listeners.RootAlertToggleListener;
import app.viewmodel.StartupViewModel;

/**
 * The launcher: hands its Intent to the StartupViewModel and opens the screen that it routes to.
 */
public class SplashScreenActivity extends BaseFragmentActivity {

    public static final int MODE_NONE = 0;

    StartupViewModel viewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_screen);
        viewModel = new ViewModelProvider(this).get(StartupViewModel.class);
        viewModel.start(getIntent());
        observeStartup();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        viewModel.onNewIntent(intent);
    }

    // start() makes new LiveData: observed again after each start
    private void observeStartup() {
        viewModel.getNavigation().observe(this, this::openStep);
        viewModel.getRootAlert().observe(this, new ActivityObserver(this, 5));
        viewModel.getRootAlert().observe(this, status -> showRootAlert((String) status));
    }

    private void openStep(Map<Class, Bundle> step) {
        for (Map.Entry<Class, Bundle> entry : step.entrySet()) {
            Intent intent = createIntent(this, entry.getKey());
            intent.putExtras(entry.getValue());
            startActivity(intent);
        }
        finish();
    }

    private void showRootAlert(String status) {
        if ("INIT_PBE_KO".equals(status)) {
            return;
        }
        View view = getLayoutInflater().inflate(R.layout.root_alert, null);
        ((TextView) view.findViewById(R.id.root_alert_text)).setText(status);
        ((CheckBox) view.findViewById(R.id.root_alert_dont_show)).setOnCheckedChangeListener(new RootAlertToggleListener());
        AlertDialog dialog = new AlertDialog.Builder(this, R.style.DefaultAlertDialogTheme)
                .setTitle(R.string.ROOT_ALERT_TITLE)
                .setView(view)
                .setCancelable(false)
                .create();
        view.findViewById(R.id.root_alert_ok).setOnClickListener(new DialogClickListener(this, dialog, 2));
        dialog.setOnDismissListener(d -> observeStartup());
        dialog.show();
    }

    @Override
    public boolean shouldResetIdleTimer() {
        return false;
    }
}
