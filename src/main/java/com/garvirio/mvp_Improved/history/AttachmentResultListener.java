/*
 * Handles an activity result that carries a content URI. It takes a persistent grant on the URI
 * and starts a FileSaveTask for it with the presenter's phone number.
 */
package com.garvirio.mvp_Improved.history;

import android.net.Uri;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import attachment.FileSaveTask;

public final class AttachmentResultListener implements ActivityResultCallback
{
    public final ContactHistoryActivity activity;
    
    public AttachmentResultListener( ContactHistoryActivity activity )
    {
        this.activity = activity;
    }
    
    @Override
    public final void onActivityResult( Object result )
    {
        final ContactHistoryActivity activity = this.activity;
        final ActivityResult activityResult = (ActivityResult) result;
        final int flagNone = ContactHistoryActivity.FLAG_NONE;
        activity.getClass();
        // -1 is Activity.RESULT_OK; any other result code, a missing data intent or a null URI
        // does nothing.
        if( activityResult.getResultCode() == -1 && activityResult.getData() != null )
        {
            final Uri uri = activityResult.getData().getData();
            if( uri != null )
            {
                // Flag 3 combines the read (1) and write (2) URI grants, so access lasts beyond
                // this result; the system throws SecurityException if no persistable grant was
                // offered.
                activity.getContentResolver().takePersistableUriPermission( uri, 3 );
                new FileSaveTask( activity, uri, true, activity, activity._contactHistoryPresenter.getPhoneNumber(), false )
                    .execute( new Void[0] );
            }
        }
    }
}
