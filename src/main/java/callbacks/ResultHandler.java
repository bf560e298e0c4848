package callbacks;

import android.app.Activity;

import androidx.activity.result.ActivityResultCallback;

public final class ResultHandler implements ActivityResultCallback {
    public final Activity activity;
    public final int kind;

    public ResultHandler(Activity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void onActivityResult(Object result) {
        activity.finish();
    }
}
