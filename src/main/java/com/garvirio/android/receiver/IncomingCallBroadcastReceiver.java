/*
 * Tracks the phone's cellular call state so that a secure call in progress is put on hold during a
 * GSM call and resumed afterwards. Each broadcast logs the current state, marks the call as
 * outgoing on a new-outgoing-call action, and registers the single shared listener for call state
 * changes. The listener compares the previous state stored in the static gsmCallStatus with the
 * new one and, only while the call manager is busy, submits hold or resume tasks to the executor.
 */
package com.garvirio.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import app.context.PushManager;
import app.call2.CallUtils;
import app.callstate.CallStateMachine;
import app.executor.ExecutorManager;
import app.log.Log2;

public class IncomingCallBroadcastReceiver extends BroadcastReceiver {

   /**
    * Shared by the receiver and the listener. It starts as incoming and idle, and it is only
    * changed in place, never replaced.
    */
   public static IncomingCallBroadcastReceiver.GsmCallStatus gsmCallStatus = new IncomingCallBroadcastReceiver.GsmCallStatus();


   @Override
   public final void onReceive(Context context, Intent intent) {
      TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService("phone");
      IncomingCallBroadcastReceiver.PgsmPhoneStateListener listener = IncomingCallBroadcastReceiver.PgsmPhoneStateListener.getInstance();
      Log2.logAt(Log2.infoLevel, new StringBuilder().append("PGSMPhoneStateListener action is ").append(intent.getAction()).toString());
      IncomingCallBroadcastReceiver.GsmCallStatus status = gsmCallStatus;
      Log2.logAt(Log2.infoLevel, new StringBuilder().append("PGSMPhoneStateListener current state is ").append(status).toString());
      Log2.logAt(Log2.infoLevel, new StringBuilder().append("PGSMPhoneStateListener got a state ").append(intent.getStringExtra("state")).toString());
      // Only this action clears the incoming flag; the flag becomes true again only when the
      // listener later sees a ringing state.
      if(intent.getAction().equals("android.intent.action.NEW_OUTGOING_CALL")) {
         status.incoming = false;
      }

      // 32 = PhoneStateListener.LISTEN_CALL_STATE
      telephonyManager.listen(listener, 32);
   }

   /**
    * Maps call state codes 0, 1 and 2 to names for logging; any other value becomes UNKNOWN.
    */
   static String stateName(int state) {
      String name;
      switch(state) {
      case 0:
         name = "STATE_IDLE";
         break;
      case 1:
         name = "RINGING";
         break;
      case 2:
         name = "OFFHOOK";
         break;
      default:
         name = "UNKNOWN";
      }

      return name;
   }

   static final class PgsmPhoneStateListener extends PhoneStateListener {

      private static IncomingCallBroadcastReceiver.PgsmPhoneStateListener instance;


      /**
       * Creates the listener on the first call and returns that same object afterwards.
       */
      public static IncomingCallBroadcastReceiver.PgsmPhoneStateListener getInstance() {
         if(instance == null) {
            instance = new IncomingCallBroadcastReceiver.PgsmPhoneStateListener();
            Log2.logAt(Log2.infoLevel, "PGSMPhoneStateListener getInstance creating new instance");
         }

         return instance;
      }

      @Override
      public final void onCallStateChanged(int state, String phoneNumber) {
         CallUtils.appendAndLog(new StringBuilder("PGSMPhoneStateListener OnCallStateChanged for state "),
               IncomingCallBroadcastReceiver.stateName(state), Log2.infoLevel);
         // Ringing always marks the call as incoming, even if an outgoing action cleared the flag
         // earlier.
         if(state == 1) {
            IncomingCallBroadcastReceiver.gsmCallStatus.incoming = true;
         }

         CallStateMachine callManager = PushManager.callManager;
         // Without a call manager, or while it is not busy, no task is submitted, but the new
         // state is still recorded below.
         if(callManager != null && callManager.isBusy()) {
            IncomingCallBroadcastReceiver.GsmCallStatus status = IncomingCallBroadcastReceiver.gsmCallStatus;
            if(status.incoming) {
               Log2.logAt(Log2.debugLevel, new StringBuilder().append("PGSMPhoneStateListener handleIncomingGsmCall for state ")
                     .append(IncomingCallBroadcastReceiver.stateName(state)).append(" current gsmCallStatus ")
                     .append(status.toString()).toString());
               int previousState = status.status;
               // On the incoming path, leaving idle for ringing or off-hook holds the secure call,
               // and returning to idle from off-hook or ringing resumes it. For a call that rings,
               // is answered and then hung up, the steps 0→1, 1→2, 2→0 submit hold, nothing,
               // resume.
               if(previousState == 0 && (state == 1 || state == 2)) {
                  Log2.logAt(Log2.infoLevel, "PGSMPhoneStateListener from IDLE to RINGING - new incoming GSM CALL - putOnHold");
                  // The tasks run on the executor, not inline in this callback.
                  ExecutorManager.getInstance().submit(new PutSecureCallOnHoldAction());
               } else if(previousState == 2 && state == 0) {
                  Log2.logAt(Log2.infoLevel, "PGSMPhoneStateListener from OFFHOOK to IDLE - stop an incoming GSM CALL - resumeSecureCall");
                  ExecutorManager.getInstance().submit(new ResumeSecureCallAction());
               } else if(previousState == 1 && state == 0) {
                  Log2.logAt(Log2.infoLevel, "PGSMPhoneStateListener from RINGING to IDLE - stop an incoming GSM CALL - resumeSecureCall");
                  ExecutorManager.getInstance().submit(new ResumeSecureCallAction());
               }
            } else {
               Log2.logAt(Log2.debugLevel, new StringBuilder().append("PGSMPhoneStateListener handleOutgoingGsmCall for state ")
                     .append(IncomingCallBroadcastReceiver.stateName(state)).append(" current gsmCallStatus ")
                     .append(status.toString()).toString());
               int previousState = status.status;
               // The outgoing path only reacts to idle to off-hook (hold) and off-hook to idle
               // (resume).
               if(previousState == 0 && state == 2) {
                  Log2.logAt(Log2.infoLevel, "PGSMPhoneStateListener from IDLE to OFFHOOK - new outgoing GSM CALL - putOnHold");
                  ExecutorManager.getInstance().submit(new PutSecureCallOnHoldAction());
               } else if(previousState == 2 && state == 0) {
                  Log2.logAt(Log2.infoLevel, "PGSMPhoneStateListener from OFFHOOK to IDLE  - stop an outgoing GSM CALL - resumeSecureCall()");
                  ExecutorManager.getInstance().submit(new ResumeSecureCallAction());
               }
            }
         }

         IncomingCallBroadcastReceiver.GsmCallStatus status = IncomingCallBroadcastReceiver.gsmCallStatus;
         // The state is saved last so that the comparisons above see the previous state; saving it
         // earlier would make every callback look like a repeat.
         status.status = state;
         Log2.logAt(Log2.infoLevel, new StringBuilder().append("PGSMPhoneStateListener onCallStateChanged done - new gsmCallStatus saved ")
               .append(status.toString()).toString());
         super.onCallStateChanged(state, phoneNumber);
      }
   }

   /**
    * Whether the current cellular call is incoming, plus the last call state code seen.
    */
   public static final class GsmCallStatus {

      boolean incoming = true;
      int status = 0;


      @Override
      public final String toString() {
         StringBuilder builder = new StringBuilder();
         builder.append("[IsIncoming? ");
         builder.append(this.incoming);
         builder.append(" - Status ");
         builder.append(IncomingCallBroadcastReceiver.stateName(this.status));
         builder.append("]");
         return builder.toString();
      }

      /**
       * True for any state other than idle (0), that is, ringing or off-hook.
       */
      public final boolean isActive() {
         boolean active;
         if(this.status != 0) {
            active = true;
         } else {
            active = false;
         }

         return active;
      }
   }
}
