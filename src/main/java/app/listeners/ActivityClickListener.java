/*
 * Runs one of four actions when a dialog button is clicked, chosen by the kind code given at
 * construction. The stored target is cast to the type that kind expects, so a mismatched pair
 * throws ClassCastException on click.
 */
package app.listeners;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.garvirio.android.activity.IncomingCallDialogActivity;
import com.garvirio.android.activity.MainActivity;
import com.garvirio.android.activity.MapActivity;

import app.call2.CallHandler;

public final class ActivityClickListener implements DialogInterface.OnClickListener {
	public final int kind;
	public final Object target;

	public ActivityClickListener(Object t, int k) {
		kind = k;
		target = t;
	}

	@Override
	public void onClick(DialogInterface arg0, int arg1) {
		// Kinds 0, 1 and 2 have their own handlers; every other value, negatives included, goes to
		// the CallHandler branch.
		switch (kind) {
		case 0:
			IncomingCallDialogActivity.finishAndDismiss((IncomingCallDialogActivity)target, arg0);
			return;
		case 1:
			MainActivity.launchHuaweiProtectedAppPage((MainActivity)target);
			return;
		case 2:
			{
				Context context = (MapActivity) target;
				int code = MapActivity.DEFAULT_CODE;
				context.startActivity(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"));
				return;
			}
		default:
			CallHandler.onBluetoothDialogOk((CallHandler)target, arg0);
			return;
		}
	}
}
