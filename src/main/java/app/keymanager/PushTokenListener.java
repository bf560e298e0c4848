package app.keymanager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.logging.Level;

import fa.PushTokenManager;
import app.context.AppPreferences;
import app.log.Log2;

/**
 * Receives the Firebase push token asked for after a key server exchange, stores it and sends it to the server.
 */
public final class PushTokenListener implements OnCompleteListener<String> {

	@Override
	public final void onComplete(Task<String> task) {
		if (!task.isSuccessful()) {
			Log2.logAt(Level.WARNING, "PUSH_ unable to get the push token");
			return;
		}
		String token = task.getResult();
		AppPreferences.getInstance().put(token, "ApplicationSettings.myPushToken");
		PushTokenManager.getInstance().sendToken(token);
	}
}
