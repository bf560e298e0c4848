/*
 * Runs on an alarm and decides whether the SIP service stays up. It stops the service when the
 * call manager is still in its registering state while the app is in the background; otherwise it
 * schedules the alarm again so the check repeats.
 */
package com.garvirio.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.alarm.AlarmScheduler;
import app.context.PushManager;
import app.core.ForegroundTracker;
import app.log.Log2;

import com.garvirio.android.PrivateDroidApplication;

import java.util.logging.Level;

public class MjsipBroadcastReceiver extends BroadcastReceiver {

   @Override
   public final void onReceive(Context context, Intent intent) {
      StringBuilder builder = new StringBuilder();
      builder.append("ALARM_");
      builder.append("current status: ");
      // A missing call manager is logged as "none" instead of being dereferenced.
      builder.append(PushManager.callManager == null ? "none" : PushManager.callManager.getStatus().getName());
      builder.append(" app in foreground ?");
      builder.append(ForegroundTracker.getInstance().isInForeground());
      Log2.logAt(Level.INFO, builder.toString());
      // All three conditions must hold before SIP is stopped; with no call manager at all, the
      // else branch keeps rescheduling.
      if(PushManager.callManager != null
            && PushManager.callManager.getStatus() == PushManager.callManager.registeringState
            && !ForegroundTracker.getInstance().isInForeground()) {
         Log2.logAt(Level.INFO, "ALARM_kill sip");
         PushManager pushManager = PushManager.getInstance();
         Context appContext = PrivateDroidApplication.getContext();
         pushManager.getClass();
         PushManager.stopSipService(appContext);
      } else {
         Log2.logAt(Level.INFO, "ALARM_keeping sip alive");
         AlarmScheduler.scheduleAlarm(context, 3, 20000L);
      }
   }
}
