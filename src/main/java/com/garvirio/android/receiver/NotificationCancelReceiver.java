/*
 * Cancels the notification whose id arrives in the "admin" extra; without that extra, or with the
 * value -1, nothing happens.
 */
package com.garvirio.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.dialog.NotificationHelper;

public class NotificationCancelReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (intent.hasExtra("admin")) {
            int notificationId = intent.getIntExtra("admin", -1);
            if (notificationId != -1) {
                NotificationHelper.getInstance().cancelNotification(notificationId);
            }
        }
    }
}
