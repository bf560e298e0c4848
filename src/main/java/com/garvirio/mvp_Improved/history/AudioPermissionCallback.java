/*
 * Serves the contact history screen as two callbacks. As a confirm-dialog callback, it requests
 * RECORD_AUDIO with request code 601, which the activity's permission result handler receives. As
 * an activity-result callback, an OK result reloads the contact, and any code other than OK or
 * cancelled shows a short feature-unavailable toast.
 */
package com.garvirio.mvp_Improved.history;

import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.core.app.ActivityCompat;

import com.garvirio.beta.R;

import app.core.ConfirmCallback;

public final class AudioPermissionCallback implements ActivityResultCallback< ActivityResult >, ConfirmCallback
{
    public final ContactHistoryActivity activity;
    
    public AudioPermissionCallback( ContactHistoryActivity activity )
    {
        this.activity = activity;
    }
    
    @Override
    public final void onConfirm()
    {
        final ContactHistoryActivity activity = this.activity;
        final int flagNone = ContactHistoryActivity.FLAG_NONE;
        activity.getClass();
        final String[] permissions = new String[1];
        final int n = 0;
        permissions[n] = "android.permission.RECORD_AUDIO";
        ActivityCompat.requestPermissions( activity, permissions, 601 );
    }
    
    @Override
    public final void onActivityResult( ActivityResult result )
    {
        final ContactHistoryActivity activity = this.activity;
        final int flagNone = ContactHistoryActivity.FLAG_NONE;
        activity.getClass();
        // -1 is RESULT_OK and 0 is RESULT_CANCELED; a cancelled result is ignored without a
        // message, while any other code, such as 1, shows the toast.
        if( result.getResultCode() == -1 )
        {
            activity._contactHistoryPresenter.reloadContact();
        }
        else if( result.getResultCode() != 0 )
        {
            Toast.makeText( activity, R.string.FEATURE_NOT_AVAILABLE, 0 ).show();
        }
    }
}
