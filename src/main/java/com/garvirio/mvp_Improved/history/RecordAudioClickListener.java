/*
 * Starts voice recording for the current contact from the history screen, behind a PIN check and a
 * microphone permission check. Without a PIN, the can't-download dialog is shown. With the
 * permission granted, recording starts for the presenter's phone number. When Android says a
 * rationale is due, a confirm dialog appears and its AudioPermissionCallback makes the request;
 * otherwise RECORD_AUDIO is requested at once with code 601, the same code that callback uses.
 */
package com.garvirio.mvp_Improved.history;

import android.content.pm.PackageManager;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.garvirio.beta.R;

import app.core.ActivationHelper;
import app.core.PinDialogs;
import app.storage.PinManager;

public final class RecordAudioClickListener implements View.OnClickListener
{
    public final ContactHistoryActivity activity;
    
    public RecordAudioClickListener( ContactHistoryActivity activity )
    {
        this.activity = activity;
    }
    
    @Override
    public final void onClick( View v )
    {
        final ContactHistoryActivity presenter = activity;
        int n = ContactHistoryActivity.FLAG_NONE;
        presenter.getClass();
        // The PIN check comes first, so a user without a PIN is never asked for the microphone
        // permission.
        if( !( PinManager.getInstance().hasPin() ) )
        {
            PinDialogs.showCantDownloadDialog( presenter );
        }
        else if( ContextCompat.checkSelfPermission( presenter, "android.permission.RECORD_AUDIO" ) == PackageManager.PERMISSION_GRANTED )
        {
            ActivationHelper.startAudioRecording( presenter, presenter._contactHistoryPresenter.getPhoneNumber() );
        }
        else if( ActivityCompat.shouldShowRequestPermissionRationale( presenter, "android.permission.RECORD_AUDIO" ) )
        {
            PinDialogs.showConfirmDialog( presenter, presenter.getString( R.string.QTN_WARNING_TITLE ),
                presenter.getString( R.string.PERMISSION_REQUEST_RATIONALE_AUDIO ), new AudioPermissionCallback( presenter ) );
        }
        else
        {
            ActivityCompat.requestPermissions( presenter, new String[] { "android.permission.RECORD_AUDIO" }, 601 );
        }
    }
}
