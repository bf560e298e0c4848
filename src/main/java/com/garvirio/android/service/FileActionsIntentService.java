/*
 * Handles pause and resume actions for file transfers, one intent at a time on the IntentService
 * worker thread. The intent's action chooses the operation, and its file UUID extra names the
 * transfer. The numeric id extra is used only when a download is resumed. Pausing cancels the task
 * held by the AttachmentManager singleton and resuming starts it there again, so that manager's
 * task state is what these actions share.
 */
package com.garvirio.android.service;

import android.app.IntentService;
import android.content.Intent;
import android.widget.Toast;

import com.garvirio.beta.R;

import app.storage.PinManager;

import app.upload.AttachmentManager;
import app.upload.FileDownloadTask;

public class FileActionsIntentService extends IntentService
{
    public FileActionsIntentService()
    {
        super( "FileActionsIntentService" );
    }
    
    @Override
    protected final void onHandleIntent( Intent intent )
    {
        if( intent != null )
        {
            final String fileUuid = intent.getStringExtra( "com.garvirio.android.service.extra.file_uuid" );
            // A missing id extra becomes -1, which is passed to startDownloadTask as it is.
            final long transferId = intent.getLongExtra( "id", -1 );
            final String action = intent.getAction();
            if( "com.garvirio.android.service.action.pause.download".equals( action ) )
            {
                AttachmentManager.getInstance().cancelTask( fileUuid );
            }
            else if( "com.garvirio.android.service.action.resume.download".equals( action ) )
            {
                // A download can be resumed only if a task for this UUID is still in the manager's
                // uploadTasks map; if there is none, the intent is dropped without any message.
                final FileDownloadTask task = AttachmentManager.getInstance().uploadTasks.get( fileUuid );
                if( task != null )
                {
                    final String senderAddr = task.getContactAddress();
                    // The download restarts only when a PIN is set; otherwise a long toast (length
                    // 1) is shown and nothing starts.
                    if( PinManager.getInstance().hasPin() )
                    {
                        AttachmentManager.getInstance().startDownloadTask( fileUuid, senderAddr, transferId );
                    }
                    else
                    {
                        Toast.makeText( this, R.string.CANT_DOWNLOAD_WITHOUT_PIN, 1 ).show();
                    }
                }
            }
            else if( "com.garvirio.android.service.action.pause.upload".equals( action ) )
            {
                AttachmentManager.getInstance().cancelThumbTask( fileUuid );
            }
            else if( "com.garvirio.android.service.action.resume.upload".equals( action ) )
            {
                AttachmentManager.getInstance().startThumbTask( fileUuid );
            }
        }
    }
}
