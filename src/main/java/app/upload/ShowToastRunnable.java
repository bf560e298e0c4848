/*
 * Runnable that shows a long toast with a fixed message in the given activity; SlotRequestCallback
 * posts it through runOnUiThread.
 */
package app.upload;

import android.app.Activity;
import android.widget.Toast;

public final class ShowToastRunnable implements Runnable {

    public final String message;

    public final Activity activity;

    public ShowToastRunnable(Activity activity, String message) {
        this.message = message;
        this.activity = activity;
    }

    @Override
    public void run() {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }
}
