/*
 * Counts down a PIN lock on the IntentService worker thread while a foreground notification shows
 * the seconds left. Each pass writes the wait setting minus one through AppPreferences, sleeps one
 * second, and rebuilds the notification text from PinManager's wait seconds. The loop ends once
 * the value read through SipSettingsHelper drops below zero. Then the lockout is applied, the
 * service leaves the foreground, and the wake lock is released if it is still held.
 */
package com.garvirio.crypto;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import com.garvirio.beta.R;

import app.context.AppPreferences;
import app.crash.SipSettingsHelper;
import app.dialog.NotificationHelper;

import pin.PinManager;

public class LockCountdownIntentService extends IntentService
{
    /**
     * The loop's decrement and its end condition both read the wait seconds from this helper,
     * while each new value is written through AppPreferences.
     */
    private SipSettingsHelper timer = SipSettingsHelper.getInstance();
    
    public LockCountdownIntentService()
    {
        super( "LockCountdownIntentService" );
    }
    
    @Override
    protected final void onHandleIntent( final Intent intent )
    {
        if( intent != null )
        {
            final String action = intent.getAction();
            if( "com.garvirio.lockcountdown.start".equals( action ) )
            {
                final Notification.Builder builder = NotificationHelper.getInstance().buildLockCountdownNotification(
                    String.format( getString( R.string.APP_LOCKED_NOTIFICATION ), String.valueOf( PinManager.getInstance().getWaitSeconds() ) ) );
                startForeground( 7000, builder.build() );
                final PowerManager pm = (PowerManager) getSystemService( "power" );
                final PowerManager.WakeLock screenOnWakeLock =
                    pm.newWakeLock( PowerManager.PARTIAL_WAKE_LOCK, "MyWakelockTag" );
                // The wake lock timeout covers the countdown plus one second: with 5 seconds left
                // it is acquired for 6000 ms.
                screenOnWakeLock.acquire( ( timer.getPinLockWaitSeconds() + 1 ) * 1000 );
                do
                {
                    // The value minus one is stored before the sleep. If the helper reads back the
                    // stored value, a start of 2 stores 1, 0 and -1 over three passes, and the
                    // do-while ends after the third.
                    final long waitTime = timer.getPinLockWaitSeconds() - 1;
                    AppPreferences.getInstance().put( waitTime, "ApplicationSettings.pinLockWaitSeconds" );
                    try
                    {
                        Thread.sleep( 1000L );
                        builder.setContentText( String.format( getString( R.string.APP_LOCKED_NOTIFICATION ),
                            String.valueOf( PinManager.getInstance().getWaitSeconds() ) ) );
                        startForeground( 7000, builder.build() );
                    }
                    catch( InterruptedException e )
                    {
                        Log.e( "LockCountdown", e.getMessage() + "!" );
                        e.printStackTrace();
                    }
                }
                while( timer.getPinLockWaitSeconds() >= 0 );
                PinManager.getInstance().applyLockout();
                stopForeground( true );
                if( screenOnWakeLock.isHeld() )
                {
                    screenOnWakeLock.release();
                }
            }
        }
    }
}
