/*
 * Expires the current PIN through PinManager for any broadcast that carries an action.
 */
package com.garvirio.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.log.Log2;

import pin.PinManager;

public class SetPinBroadcastReceiver extends BroadcastReceiver {

   @Override
   public final void onReceive(Context context, Intent intent) {
      Log2.logAt(Log2.infoLevel, "SetPinBroadcastReceiver intent received");
      String action = intent.getAction();
      // A null action is only logged; any non-null action expires the PIN, whatever its value.
      if(action != null) {
         Log2.logAt(Log2.infoLevel, "SetPinBroadcastReceiver intent received with a valid action");
         PinManager pinManager = PinManager.getInstance();
         pinManager.expirePin();
      }

   }
}
