/*
 * After a package-replaced broadcast for this app, starts the SIP connection if MjsipService is
 * not already running. It returns early when there is no call manager, when the intent has no
 * data, or when the replaced package belongs to another app.
 */
package com.garvirio.android.receiver;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.context.PushManager;
import app.log.Log2;

import com.garvirio.android.service.MjsipService;

import java.util.Iterator;

public class PackageReplacedBroadcastReceiver extends BroadcastReceiver {

   @Override
   public final void onReceive(Context context, Intent intent) {
      if(PushManager.callManager == null) {
         return;
      }
      Log2.logAt(Log2.infoLevel, "[PRBR] Received packageReplaced intent!");
      if(intent.getData() == null) {
         return;
      }
      Log2.logAt(Log2.debugLevel, "[PRBR] Intent data " + intent.getData().getSchemeSpecificPart());
      Log2.logAt(Log2.debugLevel, "[PRBR] Package name is " + context.getPackageName());
      // The data URI's scheme-specific part is the package name, for example package:com.example
      // gives com.example.
      if(!intent.getData().getSchemeSpecificPart().equals(context.getPackageName())) {
         Log2.logAt(Log2.debugLevel, "[PRBR] Package name mismatch - do nothing");
         return;
      }

      // Integer.MAX_VALUE asks for every running service, so no count limit can hide the service.
      Iterator<ActivityManager.RunningServiceInfo> iterator = ((ActivityManager)context.getSystemService("activity"))
            .getRunningServices(Integer.MAX_VALUE).iterator();
      boolean running = false;
      while(iterator.hasNext()) {
         ActivityManager.RunningServiceInfo info = iterator.next();
         // Both class name and package must match, so a same-named service in another app is not
         // counted.
         if(MjsipService.class.getName().equals(info.service.getClassName())
               && info.service.getPackageName().equals(context.getPackageName())) {
            running = true;
            break;
         }
      }

      if(!running) {
         Log2.logAt(Log2.infoLevel, "[PRBR]  Start mjsip");
         PushManager.getInstance().connect(context, true);
      } else {
         Log2.logAt(Log2.infoLevel, "[PRBR] Mjsip service already started!");
      }
   }
}
