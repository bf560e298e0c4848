/*
 * A broadcast receiver that pauses a transfer by cancelling both the task and the thumb task in
 * AttachmentManager for the UUID in the FILE_UUID extra.
 */
package com.garvirio.mvp_Improved.history;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.upload.AttachmentManager;

final class PauseUploadReceiver extends BroadcastReceiver
{
    @Override
    public final void onReceive( final Context context, final Intent intent )
    {
        try
        {
            final String fileUuid = intent.getStringExtra( "FILE_UUID" );
            // A broadcast without FILE_UUID is ignored, and any exception from the cancels is
            // logged and swallowed, so onReceive always returns normally.
            if( fileUuid == null )
            {
                return;
            }
            AttachmentManager.getInstance().cancelTask( fileUuid );
            AttachmentManager.getInstance().cancelThumbTask( fileUuid );
        }
        catch( Exception e )
        {
            Log.e( "PauseUploadRec", e.getMessage() + "!" );
            e.printStackTrace();
        }
    }
}
