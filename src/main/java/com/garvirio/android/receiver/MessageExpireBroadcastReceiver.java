/*
 * On an expiry broadcast, marks the message's UUID in the history cache, but only when message
 * expiry is enabled in the config store.
 */
package com.garvirio.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.context.AppPreferences;
import app.config.ConfigStore;
import app.contacthistory.ui.HistoryCache;
import app.log.Log2;

public class MessageExpireBroadcastReceiver extends BroadcastReceiver {

   @Override
   public final void onReceive(Context context, Intent intent) {
      Log2.logAt(Log2.debugLevel, "*************** onReceive **************");
      String uuid = intent.getStringExtra("EXTRA_UUID");
      long id = intent.getLongExtra("id", -1L);
      Log2.logAt(Log2.debugLevel, "The message UUID is ..... " + uuid);
      ConfigStore configStore = AppPreferences.getInstance().getSettingsManager().getConfigStore();
      configStore.getClass();
      if(ConfigStore.isMessageExpiryEnabled()) {
         // The flag is true only when an id extra was supplied; a missing id falls back to -1 and
         // passes false.
         HistoryCache.getInstance().setMarked(uuid, id != -1L);
      }

   }
}
