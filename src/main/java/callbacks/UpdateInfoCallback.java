package callbacks;

import com.garvirio.android.activity.MainActivity;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.play.core.appupdate.AppUpdateInfo;

public final class UpdateInfoCallback implements OnSuccessListener<AppUpdateInfo> {
    public final MainActivity activity;
    public final int kind;

    public UpdateInfoCallback(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void onSuccess(AppUpdateInfo info) {
        MainActivity.handleUpdateInfo(activity, info);
    }
}
