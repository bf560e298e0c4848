/*
 * After boot completes, refreshes unread notifications and then starts the SIP connection, unless
 * the user stopped it or an activity is already active. Every other action is only logged.
 */
package com.garvirio.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.context.AppPreferences;
import app.context.PushManager;
import app.log.Log2;
import app.dialog.NotificationHelper;
import app.crash.SipSettingsHelper;

import com.garvirio.android.PrivateDroidApplication;

/**
 * Starts the SIP stack on {@link android.content.Intent#ACTION_BOOT_COMPLETED}.
 */
public class SipStackPinger extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        Log2.logAt(Log2.infoLevel, "SipStackPinger - Received intent " + intent);
        String action = intent.getAction();
        if (action != null) {
            Log2.logAt(Log2.debugLevel, "SipStackPinger- intent action=" + action);

            if (action.equals("android.intent.action.BOOT_COMPLETED")) {
                // Notifications are refreshed on every boot, even when the connection then stays
                // stopped.
                NotificationHelper.getInstance().refreshUnreadNotifications();

                Log2.logAt(Log2.infoLevel, "SipStackPingerG - startMjSIPAtBoot");
                SipSettingsHelper sipSettings = AppPreferences.getInstance().getSettingsManager().getSipSettings();
                sipSettings.getClass();
                if (SipSettingsHelper.hasUserStoppedConnection()) {
                    // the user has explicitly stopped the stack and we can't automatically start it.
                    Log2.logAt(Log2.infoLevel, "User has explicitly stopped the connection --> do nothing");
                } else {
                    // A count above zero means an activity is open, so the connection is not
                    // started here; only a count of zero or below leads to connect.
                    if (PrivateDroidApplication.activeActivityCount <= 0) {
                        PushManager.getInstance().connect(context, true);
                    }
                }
            }
        }
    }
}
