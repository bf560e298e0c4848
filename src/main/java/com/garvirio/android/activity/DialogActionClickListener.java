/*
 * Handles clicks from three different screens by a type code, casting the shared activity field to
 * the screen that code belongs to. Type 0 answers an incoming call after microphone and license
 * checks. Type 1 opens a new message from the main activity. Any other value returns the map's
 * last known location to the caller. Pairing an activity with the wrong code fails with
 * ClassCastException.
 */
package com.garvirio.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import app.call2.AudioRecorderChecker;
import app.context.PushManager;
import app.license.LicenseManager;
import app.listeners.ActivityClickListener;
import app.listeners.DialogDismissListener2;
import app.core.DeskPhone;

import com.garvirio.beta.R;

public final class DialogActionClickListener implements View.OnClickListener {
    public final int type;
    public final BaseFragmentActivity context;
    public DialogActionClickListener(BaseFragmentActivity context, int type) {
        this.type = type;
        this.context = context;
    }
    @Override
    public void onClick(View view) {
        switch(type){

            case 0:{{
                IncomingCallDialogActivity activity =  (IncomingCallDialogActivity) this.context;
                // The checks run in order: an unavailable microphone shows a dialog that can only
                // be dismissed, and a license that is not blocked with a state other than 1 shows
                // a dialog whose OK button goes to the activity listener with code 0.
                if (!AudioRecorderChecker.canRecordAudio()) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage(activity.getString(R.string.QTN_CALLSTATUS_MIC_NOT_AVAILABLE_RECEIVER));
                    builder.setPositiveButton(R.string.QTN_OK, new DialogDismissListener2(1));
                    builder.show();
                } else if (!LicenseManager.isLicenseBlocked()
                        && LicenseManager.getInstance().getLicenseState() != 1) {
                    AlertDialog.Builder licenseDialogBuilder = new AlertDialog.Builder(activity, R.style.DefaultAlertDialogTheme);
                    licenseDialogBuilder.setMessage(R.string.QTN_NO_LIC_DIALOG_TEXT);
                    licenseDialogBuilder.setPositiveButton(R.string.QTN_OK, new ActivityClickListener(activity, 0));
                    licenseDialogBuilder.show();
                } else {
                    // The button is disabled before the ringing is cancelled, so a second tap
                    // cannot repeat the action.
                    view.setEnabled(false);
                    if (DeskPhone.isGrandstream()) {
                        Toast.makeText(activity.getApplicationContext(), "In connessione .....", Toast.LENGTH_LONG).show();
                    }
                    PushManager.callManager.ringingState.cancelRinging();
                }
            }
                break;}

            case 1:{
                MainActivity.openNewMessage((MainActivity) this.context);
                break;}

            default:{
                MapActivity mapActivity = (MapActivity) this.context;
    {{

                    // The coordinates are sent as strings under the latitude and longitude extras,
                    // and the activity then finishes with RESULT_OK.
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("latitude",String.valueOf(mapActivity.locationComponent.getLastKnownLocation().getLatitude()));
                    returnIntent.putExtra("longitude",String.valueOf(mapActivity.locationComponent.getLastKnownLocation().getLongitude()));
                    mapActivity.setResult(Activity.RESULT_OK,returnIntent);
                    mapActivity.finish();
    }}break;}
        }
    }}
