package listeners;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

import com.garvirio.android.activity.BaseFragmentActivity;

public final class SettingsConfirmListener implements View.OnClickListener {
    public final int kind;
    public final AlertDialog dialog;
    public final Activity activity;
    public final BaseFragmentActivity owner;

    public SettingsConfirmListener(int kind, AlertDialog dialog, Activity activity, BaseFragmentActivity owner) {
        this.kind = kind;
        this.dialog = dialog;
        this.activity = activity;
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        dialog.dismiss();
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(intent);
    }
}
