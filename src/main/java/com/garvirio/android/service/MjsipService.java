/*
 * Runs the SIP connector as a started, unbound Android service that moves itself to the
 * foreground. A start, a network-available callback and a destroy each become an MjsipTask
 * submitted to the shared ExecutorManager, so connector work runs off the main thread. A start
 * task runs the connector loop, may force a reconnect, and marks the call manager offline if the
 * connector is not registered. It then goes foreground with the unregistered notification and
 * replaces the NetworkMonitor, which is the state the service and its tasks share.
 */
package com.garvirio.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import app.context.AppPreferences;
import app.context.PushManager;
import app.dialog.NotificationHelper;
import app.executor.ExecutorManager;
import app.executor.NamedTask;
import app.invite.NetworkListener;
import app.invite.NetworkMonitor;
import app.log.Log2;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class MjsipService extends Service implements NetworkListener
{
    /**
     * Created by each start task, stopped before it is replaced, and stopped again in onDestroy;
     * it stays null until the first start task runs. It is written on the executor thread and read
     * in onDestroy.
     */
    private NetworkMonitor pushService;
    
    public MjsipService()
    {
        // Calls getSettingsManager only for its side effect; the returned value is discarded.
        AppPreferences.getInstance().getSettingsManager();
    }
    
    @Override
    public final IBinder onBind( final Intent intent )
    {
        // Returning null refuses every bind request.
        return null;
    }
    
    @Override
    public final int onStartCommand( final Intent intent, final int flags, final int startId )
    {
        final String message = "MJSIP onStartCommand with flags " + flags + " and startId " + startId;
        Log2.logAt( Log2.infoLevel, message );
        boolean forceReconnect = false;
        // A null intent is only logged, and the start then goes ahead with forceReconnect false.
        if( intent == null )
        {
            Log2.logAt( Log2.infoLevel, "MJSIP service started without intent (restarted by os ?)" );
        }
        else
        {
            final Bundle intentExtras = intent.getExtras();
            final int intentFlags = intent.getFlags();
            final String mimeType = intent.getType();
            final String intentLabel = intent.toString();
            final String message2 =
                "MJSIP onStartCommand Intent " + intentLabel + " intentExtras " + intentExtras + " intentFlags " + intentFlags +
                    " mimeType " + mimeType;
            Log2.logAt( Log2.debugLevel, message2 );
            if( intentExtras != null )
            {
                final String message3 = new StringBuilder( "MJSIP onStartCommand IntentExtras " )
                    .append( Arrays.toString( intentExtras.keySet().toArray() ) ).toString();
                Log2.logAt( Log2.debugLevel, message3 );
            }
        }
        // START_AT_BOOT only has to be present; its value is ignored, and it turns forceReconnect
        // on.
        if( intent != null && intent.hasExtra( "START_AT_BOOT" ) )
        {
            Log2.logAt( Log2.infoLevel, "MJSIP service start at phone boot" );
            forceReconnect = true;
        }
        // This check runs after the boot check, so the boolean of FORCE_RECONNECT wins: an intent
        // carrying START_AT_BOOT and FORCE_RECONNECT=false ends with no forced reconnect.
        if( intent != null && intent.hasExtra( "FORCE_RECONNECT" ) )
        {
            forceReconnect = intent.getBooleanExtra( "FORCE_RECONNECT", false );
        }
        ExecutorManager.getInstance().submit( new MjsipTask( "start", forceReconnect ) );
        // START_NOT_STICKY asks the system not to recreate the service after killing it unless
        // start intents are pending.
        return Service.START_NOT_STICKY;
    }
    
    @Override
    public final void onCreate()
    {
        super.onCreate();
    }
    
    @Override
    public final void onDestroy()
    {
        Log2.logAt( Log2.infoLevel, "PUSH_MJSIP onTerminate" );
        // The monitor is stopped here right away, while the rest of the teardown runs later on the
        // executor.
        if( pushService != null )
        {
            pushService.stop();
        }
        ExecutorManager.getInstance().submit( new MjsipTask( "destroy", false ) );
        super.onDestroy();
    }
    
    public final void reRegisterAfterNetworkAvailable()
    {
        Log2.logAt( Log2.infoLevel, "PUSH_MJSIP network available, register again" );
        // Submits a reconnect task with forceReconnect true; the reconnect branch of doWork does
        // not read that flag.
        ExecutorManager.getInstance().submit( new MjsipTask( "reconnect", true ) );
    }
    
    public final void onNetworkDisconnected()
    {
        Log2.logAt( Log2.infoLevel, "PUSH_MJSIP network lost" );
        // The status goes offline only when no call is busy and it is not already offline, so
        // losing the network leaves an active call's status alone.
        if( !PushManager.callManager.isBusy() && !PushManager.callManager.isCurrent( PushManager.callManager.offlineState ) )
        {
            PushManager.callManager.setStatus( PushManager.callManager.offlineState );
        }
    }
    
    /**
     * One unit of connector work. The action picks a branch in doWork: destroy and reconnect have
     * their own branches, and any other string, such as start, takes the start path.
     */
    final class MjsipTask extends NamedTask
    {
        String action;
        boolean forceReconnect;
        
        MjsipTask( final String action, final boolean forceReconnect )
        {
            this.action = action;
            this.forceReconnect = forceReconnect;
        }
        
        @Override
        public final String getTaskName()
        {
            return "MjSipTask";
        }
        
        @Override
        public final void doWork()
        {
            // Destroy sets the status to idle, stops the register alarm and leaves the foreground,
            // which removes the notification; it returns before the start path.
            if( action.equals( "destroy" ) )
            {
                PushManager.callManager.setStatus( PushManager.callManager.idleState );
                PushManager.getInstance().getSipConnector().stopRegisterAlarm();
                final String message = "PUSH_MJSIP Stop Foreground";
                Log2.logAt( Log2.infoLevel, message );
                stopForeground( true );
                return;
            }
            if( action.equals( "reconnect" ) )
            {
                PushManager.getInstance().getSipConnector().reconnect2(0);
                return;
            }
            // startLoop runs before the optional reconnect and before the registration check.
            PushManager.getInstance().getSipConnector().startLoop();
            if( forceReconnect )
            {
                PushManager.getInstance().getSipConnector().reconnect2(0);
            }
            final boolean gotRegistered = PushManager.getInstance().getSipConnector().isConnected();
            // If the connector is not registered, the status moves to offline unless it is offline
            // already.
            if( !gotRegistered && !PushManager.callManager.isCurrent( PushManager.callManager.offlineState ) )
            {
                PushManager.callManager.setStatus( PushManager.callManager.offlineState );
            }
            final String time = new SimpleDateFormat( "HH:mm:ss", Locale.getDefault() ).format( new Date() );
            Log2.logAt( Log2.infoLevel, "PUSH_MJSIP Start Foreground " + time );
            // The service goes foreground with notification id 2000 and the unregistered
            // notification, whatever the registration result.
            startForeground( 2000, NotificationHelper.getInstance().buildUnregisteredNotification() );
            // Any earlier monitor is stopped before a new one is built, so repeated starts leave
            // one NetworkMonitor running.
            if( pushService != null )
            {
                pushService.stop();
            }
            pushService = new NetworkMonitor( MjsipService.this );
            pushService.start();
        }
    }
}
