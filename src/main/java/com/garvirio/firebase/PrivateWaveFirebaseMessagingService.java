/*
 * Receives Firebase Cloud Messaging data pushes and new tokens. Every data entry is logged, and
 * only the entry keyed cmd is acted on. Call and transfer pushes connect through PushManager and
 * schedule an alarm. A conference confirm adds a participant, a registration push may raise a
 * self-registration prompt, and a wipe push clears all message keys. A new token is stored in
 * preferences and handed to PushTokenManager to be sent.
 */
package com.garvirio.firebase;


import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import app.alarm.AlarmScheduler;
import app.call2.CallHandler;
import app.call2.CallInfo;
import app.config.ServerUrls;
import app.context.AppPreferences;
import app.context.PushManager;
import app.core.MessageKeyProvider;
import app.dialog.NotificationHelper;
import app.info.AppInfo;
import app.log.Log2;

import fa.PushTokenManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

public class PrivateWaveFirebaseMessagingService extends FirebaseMessagingService
{
    /**
     * C'est un service qui est notifié lors de réception de notification qu'elle soit dans le frond ou le back du téléphone.
     */
    @Override
    public final void onMessageReceived( final RemoteMessage remoteMessage )
    {
        // The timestamp uses the device locale and appears only in the log line.
        final String timestamp = new SimpleDateFormat( "HH:mm:ss", Locale.getDefault() ).format( new Date() );
        Log2.logAt( Level.INFO, "PUSH_ remote message " + remoteMessage + " " + timestamp );
        // Each entry is checked by itself; entries with other keys, and unknown cmd values, are
        // logged and ignored.
        for( Map.Entry<String, String> entry : remoteMessage.getData().entrySet() )
        {
            Log2.logAt( Level.INFO,
                new StringBuilder( "PUSH_" ).append( entry.getKey() ).append( " = " ).append( entry.getValue() ).toString() );
            if( "cmd".equals( entry.getKey() ) )
            {
                // Value 1 and the incoming-transfer value share this path: connect and schedule
                // the alarm unless registration is already under way, in which case neither
                // happens.
                if( "1".equals( entry.getValue() ) || "11 - id:NOTIFY_INCOMING_TRANSFER".equals( entry.getValue() ) )
                {
                    if( !( PushManager.callManager.getStatus() == PushManager.callManager.registeringState ) )
                    {
                        PushManager.getInstance().connect( this, false );
                        AlarmScheduler.scheduleAlarm( this, 3, 20000L );
                    }
                    continue;
                }
                else if( "2".equals( entry.getValue() ) )
                {
                    // Value 2 takes the same connect-and-alarm path as value 1.
                    if( !( PushManager.callManager.getStatus() == PushManager.callManager.registeringState ) )
                    {
                        PushManager.getInstance().connect( this, false );
                        AlarmScheduler.scheduleAlarm( this, 3, 20000L );
                    }
                    continue;
                }
                else if( "3".equals( entry.getValue() ) || "4".equals( entry.getValue() ) )
                {
                    // Values 3 and 4 are accepted but do nothing beyond the log line.
                    continue;
                }
                else if( "NAPrivatewave registration code".equals( entry.getValue() ) )
                {
                    // getClass on the returned object throws NullPointerException if it is null,
                    // so these calls act only as null checks.
                    AppPreferences.getInstance().getSettingsManager().getClass();
                    // The alert flag is stored and the OTP notification shown only when the app
                    // supports self-registration.
                    if( AppInfo.getInstance().supportsSelfRegistration() )
                    {
                        AppPreferences.getInstance().getSettingsManager().getSipSettings().getClass();
                        AppPreferences.getInstance().put( true, "ApplicationSettings.showSelfRegistrationAlert");
                        NotificationHelper.getInstance().showSelfRegistrationOtp();
                    }
                    continue;
                }
                else if( "12 - id:NOTIFY_INCOMING_CONFERENCE".equals( entry.getValue() ) )
                {
                    Log2.logAt( Level.INFO, "ADD_PARTICIPANT_OR_TRANSFER - call conference incoming" );
                    if( !( PushManager.callManager.getStatus() == PushManager.callManager.registeringState ) )
                    {
                        PushManager.getInstance().connect( this, false );
                        AlarmScheduler.scheduleAlarm( this, 3, 20000L );
                    }
                    // A conference push connects the same way as a call push, then marks the
                    // current call on hold even when registration is already under way.
                    CallInfo.getInstance().markOnHold();
                    continue;
                }
                else if( "13 - id:NOTIFY_INCOMING_CONFIRM_CONFERENCE_OR_TRANSFER".equals( entry.getValue() ) )
                {
                    Log2.logAt( Level.INFO, "ADD_PARTICIPANT_OR_TRANSFER - conference or transfer accepted" );
                    // A confirm push adds a participant without any connect step.
                    CallHandler.getInstance().addParticipant();
                    continue;
                }
                else if( "14 - id:IPHONE_NOTIFY_REMOTE_WIPE".equals( entry.getValue() ) )
                {
                    Log2.logAt( Level.INFO, "Remote wipe push received" );
                    // This branch has no continue, but it is the last one, so the loop moves to
                    // the next entry just the same.
                    MessageKeyProvider.wipeAll();
                }
            }
        }
    }
    
    @Override
    public final void onNewToken( final String token )
    {
        // The token is saved before it is sent, so it stays in preferences even if sendToken
        // fails.
        Log2.logAt( Level.INFO, "PUSH_ new token generated" );
        AppPreferences.getInstance().getSettingsManager().getSipSettings().getClass();
        AppPreferences.getInstance().put( token, "ApplicationSettings.myPushToken");
        PushTokenManager.getInstance().sendToken( token );
    }
}
