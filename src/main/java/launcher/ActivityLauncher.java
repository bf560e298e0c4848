package launcher;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/** Opens the system settings page of this app (to grant a permission that was refused for good). */
public final class ActivityLauncher {

    private final Activity activity;

    public ActivityLauncher(Activity activity) {
        this.activity = activity;
    }

    public void launch(Activity from) {
        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        from.startActivity(intent);
    }
}
