package com.garvirio.android.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;

public final class DialogClickListener implements View.OnClickListener {
    public final int kind;
    public final AlertDialog dialog;
    public final Object target;

    public DialogClickListener(AppCompatActivity activity, AlertDialog alertDialog, int i) {
        this.kind = i;
        this.target = activity;
        this.dialog = alertDialog;
    }

    @Override
    public final void onClick(View view) {
        Intent intent;
        switch (this.kind) {
            case 0:
                AlertDialog alertDialog = this.dialog;
                ActivityResultLauncher launcher = (ActivityResultLauncher) this.target;
                alertDialog.dismiss();
                try {
                    if (Build.VERSION.SDK_INT >= 30) {
                        intent = new Intent("android.settings.BIOMETRIC_ENROLL");
                        intent.putExtra("android.provider.extra.BIOMETRIC_AUTHENTICATORS_ALLOWED", 15);
                    } else if (Build.VERSION.SDK_INT >= 28) {
                        intent = new Intent("android.settings.FINGERPRINT_ENROLL");
                    } else {
                        intent = new Intent("android.settings.SECURITY_SETTINGS");
                    }
                    launcher.launch(intent);
                    return;
                } catch (Exception e) {
                    launcher.launch(new Intent("android.settings.SECURITY_SETTINGS"));
                    return;
                }
            case 1:
                CheckDuplicateContactsActivity.dismissAndRequestPermissions((CheckDuplicateContactsActivity) this.target, this.dialog);
                return;
            default:
                SplashScreenActivity splashScreenActivity = (SplashScreenActivity) this.target;
                AlertDialog alertDialog2 = this.dialog;
                int mode = SplashScreenActivity.MODE_NONE;
                splashScreenActivity.getClass();
                alertDialog2.dismiss();
                splashScreenActivity.viewModel.start(splashScreenActivity.getIntent());
                return;
        }
    }

    public DialogClickListener(AlertDialog alertDialog, ActivityResultLauncher launcher) {
        this.kind = 0;
        this.dialog = alertDialog;
        this.target = launcher;
    }
}
