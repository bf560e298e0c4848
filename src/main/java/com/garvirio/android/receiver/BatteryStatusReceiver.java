/*
 * Logs a low-battery line from battery broadcasts whenever the charge is at or below 15 percent,
 * at most once for each distinct level.
 */
package com.garvirio.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.log.Log2;

public class BatteryStatusReceiver extends BroadcastReceiver {

   /**
    * Starting at 100 means the first reading at or below 15 percent is always logged.
    */
   private double lastReportedLevel = 100.0D;

   @Override
   public final void onReceive(Context context, Intent intent) {
      int plugged = 0;
      int level = intent.getIntExtra("level", 0);
      int scale = intent.getIntExtra("scale", 100);
      int temperature = intent.getIntExtra("temperature", -1);
      int voltage = intent.getIntExtra("voltage", -1);
      // Any plugged value other than 0 counts as plugged, including the -1 default used when the
      // extra is missing.
      if(intent.getIntExtra("plugged", -1) != 0) {
         plugged = 1;
      }

      // The division is done on ints before widening, so level 7 of scale 50 gives 700/50 = 14.0.
      double percent = level * 100 / scale;
      if(this.lastReportedLevel != percent && percent <= 15.0D) {
         this.lastReportedLevel = percent;
         StringBuffer buffer = new StringBuffer("[LOW BATTERY] ");
         buffer.append(" Level ");
         buffer.append(percent);
         buffer.append("%");
         buffer.append(" - temp ");
         // Temperature arrives in tenths of a degree and voltage in millivolts, so 312 prints as
         // 31.2 and 3850 as 3.85.
         buffer.append(temperature / 10.0F);
         buffer.append(" C");
         buffer.append(" - ");
         buffer.append(voltage / 1000.0F);
         buffer.append(" Volts");
         if(plugged != 0) {
            buffer.append(" - plugged");
         } else {
            buffer.append(" - not plugged");
         }

         Log2.logAt(Log2.infoLevel, buffer.toString());
      }

   }
}
