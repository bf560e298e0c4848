/*
 * Schedules and cancels wakeup alarms that deliver broadcasts to receivers. scheduleAlarm and
 * cancelAlarm both build their PendingIntent through createPendingIntent from a numeric type (1, 2
 * or 3), so a cancel matches the alarm that an earlier schedule set. registerMessageAlarm instead
 * builds a one-shot intent for each message, carrying its UUID and id. Both scheduling paths end
 * in scheduleExact, which picks the AlarmManager call that the running API level allows.
 */
package app.alarm;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import com.garvirio.android.receiver.MessageExpireBroadcastReceiver;
import com.garvirio.android.receiver.MjsipBroadcastReceiver;
import com.garvirio.android.receiver.SendRegisterBroadcastReceiver;
import com.garvirio.android.receiver.SetPinBroadcastReceiver;

import app.config.ConfigStore;

import app.context.AppPreferences;

import app.log.Log2;

public final class AlarmScheduler {
    /**
     * Rebuilds the same PendingIntent that scheduleAlarm used for this type. AlarmManager.cancel
     * removes any alarm whose intent matches it and does nothing if no such alarm is set.
     */
    public static void cancelAlarm(Context context, int intentType) {
        PendingIntent pendingIntent = createPendingIntent(context, intentType);

        Log2.logAt(Log2.infoLevel, "ALARM_ Cancel alarm for intent " + intentTypeName(intentType));
        ((AlarmManager) context.getSystemService("alarm")).cancel(pendingIntent);
    }

    /**
     * Used only for log text. Types outside 1 to 3 give the string "null", and createPendingIntent
     * then rejects them.
     */
    private static String intentTypeName(int intentType) {
        switch (intentType) {
            case 1: return "SET_PIN";
            case 2: return "SEND_REGISTER";
            case 3: return "STOP_MJSIP";
            default: return "null";
        }
    }

    private static PendingIntent createPendingIntent(Context context, int intentType) {
        String action;
        Intent intent;

        // 0 stands for a missing intent type
        if (intentType == 0) {
            // throw null raises a NullPointerException, so type 0 fails differently from the
            // out-of-range types that reach the default branch.
            throw null;
        }
        // Shifts the type down by one. For example, type 2 gives case 1 and targets the
        // send-register receiver with its action string.
        switch (intentType - 1) {
            case 0:
                intent = new Intent(context, SetPinBroadcastReceiver.class);
                action = "com.garvirio.android.receiver.setPin";
                break;
            case 1:
                intent = new Intent(context, SendRegisterBroadcastReceiver.class);
                action = "com.garvirio.android.receiver.SendRegister";
                break;
            case 2:
                intent = new Intent(context, MjsipBroadcastReceiver.class);
                action = "com.garvirio.android.receiver.stopMjsip";
                break;
            default: {
                throw new IllegalArgumentException("Invalid IntentType");
            }
        }
        // The intent names its receiver class and action, and the request code is always 0. So
        // every call for one type produces an equal PendingIntent, and a new schedule for that
        // type replaces the alarm already set.
        intent.setAction(action);

        // FLAG_IMMUTABLE exists from API 23 (M); older versions get no flags.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M){
            return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        }else{
            return PendingIntent.getBroadcast(context, 0, intent, 0);
        }
    }

    @SuppressLint("NewApi")
    public static void scheduleAlarm(Context context, int intentType, long delayMs) {
        Log2.logAt(Log2.debugLevel, "ALARM_ Create alarm " + intentTypeName(intentType));
        PendingIntent pendingIntent = createPendingIntent(context, intentType);
        scheduleExact(context, delayMs, pendingIntent);
    }

    /**
     * Returns without scheduling when message expiry is turned off in ConfigStore.
     */
    public static void registerMessageAlarm(Context context, String messageUuid, long messageId) {
        AppPreferences.getInstance().getSettingsManager().getConfigStore();
        if (!ConfigStore.isMessageExpiryEnabled()) {
            return;
        }

        Intent intent = new Intent(context, MessageExpireBroadcastReceiver.class);
        intent.setAction("com.garvirio.android.receiver.expireMessage");
        intent.putExtra("EXTRA_UUID", messageUuid);
        intent.putExtra("id", messageId);

        // The current time, truncated to int, serves as the request code so that alarms for
        // different messages get distinct PendingIntents. Intent matching ignores extras, so with
        // a shared code a later message would replace an earlier message's alarm.
        int requestCode = (int) System.currentTimeMillis();
        PendingIntent pendingIntent = null;
        // FLAG_ONE_SHOT lets each message intent be sent only once.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M){
            pendingIntent = android.app.PendingIntent.getBroadcast(context, requestCode, intent,
                    android.app.PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        }else{
            pendingIntent = android.app.PendingIntent.getBroadcast(context, requestCode, intent,
                    android.app.PendingIntent.FLAG_ONE_SHOT);
        }

        AppPreferences.getInstance().getSettingsManager().getConfigStore();
        // Converts minutes to milliseconds: 5 minutes gives 5 × 60000 = 300000 ms.
        int waitTime = ConfigStore.getMessageExpiryMinutes() * 60000;

        Log2.logAt(Log2.infoLevel, "*************** registerMsgAlarm **************");
        Log2.logAt(Log2.infoLevel, "Registering registerMsgAlarm for msg " + messageUuid);

        scheduleExact(context, waitTime, pendingIntent);
    }

    /**
     * Sets the alarm on the elapsed-realtime clock, which keeps counting during deep sleep and
     * ignores wall-clock changes, so the delay runs from now. The wakeup type wakes the device
     * when the alarm fires.
     */
    private static void scheduleExact(Context context, long waitTime, PendingIntent pendingIntent) {
        Log2.logAt(Log2.infoLevel, "Registering pendingIntent " + " with waitTime of (seconds) " + waitTime + " - inexact? " + false);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService("alarm");
        long triggerTime = SystemClock.elapsedRealtime() + waitTime;

        // API 23 to 30 use setExactAndAllowWhileIdle so that the alarm also fires while the device
        // is in Doze.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.S){
            // AlarmManager.ELAPSED_REALTIME_WAKEUP
            alarmManager.setExactAndAllowWhileIdle(2, triggerTime, pendingIntent);

        } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // From API 31, exact alarms need permission. Without it the call falls back to
            // setAndAllowWhileIdle, which lets the system deliver the alarm later than
            // triggerTime.
            if(alarmManager.canScheduleExactAlarms())
                // AlarmManager.ELAPSED_REALTIME_WAKEUP
                alarmManager.setExact(2, triggerTime, pendingIntent);
            else
                alarmManager.setAndAllowWhileIdle(2, triggerTime, pendingIntent);
        }else{
            // AlarmManager.ELAPSED_REALTIME_WAKEUP
            alarmManager.setExact(2, triggerTime, pendingIntent);
        }

    }
}
