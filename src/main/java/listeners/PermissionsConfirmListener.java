package listeners;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;

import androidx.core.app.ActivityCompat;

import com.garvirio.android.activity.BaseFragmentActivity;

public final class PermissionsConfirmListener implements View.OnClickListener {
    public final BaseFragmentActivity owner;
    public final Activity activity;
    public final int requestCode;
    public final String[] permissions;
    public final AlertDialog dialog;

    public PermissionsConfirmListener(BaseFragmentActivity owner, Activity activity, int requestCode, String[] permissions, AlertDialog dialog) {
        this.owner = owner;
        this.activity = activity;
        this.requestCode = requestCode;
        this.permissions = permissions;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        dialog.dismiss();
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }
}
