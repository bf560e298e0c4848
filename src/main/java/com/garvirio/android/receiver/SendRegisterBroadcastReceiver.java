/*
 * Sends a SIP keep-alive through the push manager's SIP connector for any broadcast that carries
 * an action.
 */
package com.garvirio.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.context.PushManager;
import app.log.Log2;

public class SendRegisterBroadcastReceiver extends BroadcastReceiver {

   @Override
   public final void onReceive(Context context, Intent intent) {
      Log2.logAt(Log2.infoLevel, "SendRegisterBroadcastReceiver intent received");
      String action = intent.getAction();
      // A null action is only logged; the action's value is never checked, so any non-null action
      // triggers the keep-alive.
      if(action != null) {
         Log2.logAt(Log2.infoLevel, "SendRegisterBroadcastReceiver intent received with valid action - sendRegister");
         PushManager pushManager = PushManager.getInstance();
         pushManager.getSipConnector().keepAlive();
      }

   }
}
