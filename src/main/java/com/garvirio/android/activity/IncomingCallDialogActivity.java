/*
 * Presents the incoming-call screen while the shared call state machine in PushManager is ringing
 * or connecting. It fills the caller's name, number, phone type and photo from the launching
 * intent's extras and from contact lookups. The activity registers itself with the ringing state
 * and observes the state machine's live status for its whole lifetime. The dismissal paths defined
 * here (back, a locked PIN manager, the static helpers used by listeners) all go through
 * closeCall. On Grandstream desk phones, a receiver for hook broadcasts turns a later off-hook
 * event into a click on the accept button; it is registered on resume and unregistered on stop.
 */
package com.garvirio.android.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import app.call2.CallInfo;
import app.callstate.InvalidLicenseStatus;
import app.callstate.CallStateMachine;
import app.contactpicker.ContactImageBorder;
import app.contacts.ContactInfo;
import app.contacts.ContactPhotoLoader;
import app.contacts.ContactsProvider;
import app.context.AppPreferences;
import app.context.PushManager;
import app.core.ThemeUtils;
import app.dialog.NotificationHelper;
import app.license.LicenseManager;
import app.log.Log2;
import app.contactstatus.ContactStatusRegistry;
import app.observers.CallStateObserver;
import app.viewmodel.PlaceholderViewModel;
import app.core.DeskPhone;

import com.garvirio.android.CircularImageView;
import com.garvirio.android.PrivateDroidApplication;
import com.garvirio.beta.R;

import pin.PinManager;

import zorg.platform.android.AndroidContact;

/**
 * Dialog that is displayed for incoming calls, and allows the user to answer the call or reject it.
 */
public class IncomingCallDialogActivity extends BaseFragmentActivity
{
    /**
     * Request code handed to the accept button's click listener.
     */
    public static final int REQUEST_NONE = 0;

    ImageButton acceptCallButton;
    /**
     * Copied from the isAppOnForeground preference in onCreate; closeCall reads it to decide
     * whether to relaunch the splash screen.
     */
    boolean appOnForeground = false;
    BroadcastReceiver hookReceiver;
    /**
     * Starts true and is cleared by the first hook broadcast of any kind, so that first broadcast
     * never answers; only off-hook events after it click accept.
     */
    boolean awaitingHookState = true;
    private IntentFilter hookFilter;
    /**
     * Observer attached to the call state live data in onCreate, tied to this activity's
     * lifecycle.
     */
    private CallStateObserver callStateObserver = new CallStateObserver(this, 4);

    /**
     * When the PIN manager is waiting, the call is closed and true is returned; otherwise the
     * answer follows the answerCallsWithPin preference, which is false if unset.
     */
    @Override
    public boolean shouldResetIdleTimer()
    {
        if (PinManager.getInstance().isWaiting())
        {// App is locked
            closeCall();
            return true;
        }
        return AppPreferences.getInstance().getBoolean("ApplicationSettings.answerCallsWithPin", false);
    }

    /**
     * Closes the call first. Only when the license state equals 3, it resets the machine's
     * idleState and makes it the current status, and then it dismisses the dialog.
     */
    public static void finishAndDismiss(IncomingCallDialogActivity activity, DialogInterface dialog) {
        activity.closeCall();
        if (LicenseManager.getInstance().getLicenseState() == 3) {
            CallStateMachine callStateMachine = PushManager.callManager;
            InvalidLicenseStatus offlineState = callStateMachine.idleState;
            offlineState.reset();
            callStateMachine.setStatus(offlineState);
        }
        dialog.dismiss();
    }



    /**
     * Calls acceptCall on the ringing state and finishes. If the app was on the foreground, it
     * restarts SplashScreenActivity on tab 0 from the application context, which is why
     * FLAG_ACTIVITY_NEW_TASK is required; CLEAR_TASK drops the existing task.
     */
    private void closeCall() {
        PushManager.callManager.ringingState.acceptCall();
        finish();
        if (appOnForeground) {
            Intent intent = new Intent();
            intent.setClass(PrivateDroidApplication.getContext(), SplashScreenActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("TAB_INDEX", 0);
            PrivateDroidApplication.getContext().startActivity(intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        PlaceholderViewModel viewModel = new ViewModelProvider(this).get(PlaceholderViewModel.class);

        // Observation is bound to this activity as lifecycle owner, so LiveData removes the
        // observer when the activity is destroyed.
        PushManager.callManager.getStatusLiveData().observe(this, callStateObserver);

        CallStateMachine callStateMachine = PushManager.callManager;
        // Neither ringing nor connecting: hand over to MainActivity and return before any layout
        // is set, so none of the view lookups below run.
        if (!callStateMachine.isCurrent(callStateMachine.ringingState) &&
                !callStateMachine.isCurrent(callStateMachine.connectingState)) {
            Intent i = new Intent(this, MainActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            // Call is not ringing, so do nothing.
            finish();
            return;
        }

        // Both layouts must contain every view id looked up below, or findViewById returns null
        // and the casts and setters that follow throw.
        if (ThemeUtils.isModernTheme())
            this.setContentView(R.layout.incoming_call_dialog_modern);
        else
            this.setContentView(R.layout.incoming_call_dialog_original);

        enableLockScreenDisplay();
        if (DeskPhone.isGrandstream()) {
            Log2.logAt(Log2.infoLevel,"enable BroadcastReicever for grandStream device");
            // Grandstream only: route audio to the speaker in ringtone mode and listen for the
            // hook action.
            AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            audioManager.setSpeakerphoneOn(true);
            audioManager.setMode(AudioManager.MODE_RINGTONE);

            hookReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // An off-hook extra clicks accept through the same listener as a tap, unless
                    // this is the first broadcast received.
                    if (intent.getBooleanExtra("hookoff", false)) {
                        if (!awaitingHookState) {
                            acceptCallButton.performClick();
                        }
                    }
                    awaitingHookState = false;
                }
            };
            hookFilter = new IntentFilter();
            hookFilter.addAction("com.base.module.phone.HOOKEVENT");
            // Registered again on every onResume and unregistered in onStop.
            registerReceiver(hookReceiver, hookFilter);
        }
        appOnForeground = AppPreferences.getInstance().getBoolean("ApplicationSettings.isAppOnForeground", false);

        // Only show relevant information.
        String callerDisplayName = "";
        String callerNumber = "";
        // Missing extras leave both strings empty; an empty or null number then finishes the
        // activity below.
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            if (bundle.containsKey("CALLER_NUMBER")) {
                callerNumber = bundle.getString("CALLER_NUMBER");
            }
            if (bundle.containsKey("CALLER_DISPLAY_NAME")) {
                callerDisplayName = bundle.getString("CALLER_DISPLAY_NAME");
            }
        }

        if (TextUtils.isEmpty(callerNumber)) {
            finish();
            return;
        }

        int type = Phone.TYPE_OTHER;
        // Everything from the first '@' on is dropped, so "1234@host" becomes "1234"; a number
        // without '@' is kept whole.
        int asAt = callerNumber.indexOf('@');
        if (asAt != -1) { // strip sipdomain off
            callerNumber = callerNumber.substring(0, asAt);
        }

        // A matching contact replaces the number, display name and phone type with its own values.
        ContactInfo contactInfo = ContactsProvider.findContact(callerNumber);
        if (contactInfo != null) {
            callerNumber = contactInfo.getPhoneNumber();
            callerDisplayName = contactInfo.getDisplayName();
            type = contactInfo.getType();
        }

        // With no name, the number takes the main slot, and the separate number, divider and type
        // views are hidden.
        if (TextUtils.isEmpty(callerDisplayName)) {
            findViewById(R.id.incoming_call_divider).setVisibility(View.GONE);
            findViewById(R.id.incoming_call_number).setVisibility(View.GONE);
            findViewById(R.id.incoming_call_type).setVisibility(View.GONE);
            callerDisplayName = callerNumber;
        }

        ((TextView) findViewById(R.id.incoming_call_contact)).setText(callerDisplayName);
        // Only a valid contact shows its type label, with a trailing ": " in the original theme;
        // otherwise the type is hidden and the number uses the themed calling-number color.
        if (contactInfo != null && contactInfo.isValid()) {
            if (ThemeUtils.isModernTheme())
                ((TextView) findViewById(R.id.incoming_call_type)).setText(getString(Phone.getTypeLabelResource(type)));
            else
                ((TextView) findViewById(R.id.incoming_call_type)).setText(getString(Phone.getTypeLabelResource(type)) + ": ");
        } else {
            findViewById(R.id.incoming_call_type).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.incoming_call_number))
                    .setTextColor(getResources().getColor(ThemeUtils.resolveAttribute(this, R.attr.color_calling_number)));
        }

        ((TextView) findViewById(R.id.incoming_call_number)).setText(callerNumber);
        // A call on hold selects the conference label instead of the plain incoming label.
        if(CallInfo.getInstance().isOnHold()){
            ((TextView) findViewById(R.id.incoming_call_secure_call_incoming)).setText(R.string.INCOMING_CALL_CONFERENCE);
        }else{
            ((TextView) findViewById(R.id.incoming_call_secure_call_incoming)).setText(R.string.DROID_INCOMING_CALL_LABEL);
        }


        ImageButton sendIMButton = (ImageButton) findViewById(R.id.incoming_call_dialog_accept_call);
        // Kept in a field so the hook receiver can click it.
        acceptCallButton = sendIMButton;
        sendIMButton.setOnClickListener(new DialogActionClickListener(this, REQUEST_NONE));

        ImageButton dialDialogButton = (ImageButton) findViewById(R.id.incoming_call_dialog_refuse_call);
        dialDialogButton.setOnClickListener(new MultiActionClickListener2(this, 1));

        // Gives the ringing state a reference to this dialog; onDestroy clears it.
        PushManager.callManager.ringingState.setDialogActivity(this);

        CircularImageView contactImage = (CircularImageView) findViewById(R.id.contact_image);

        // The photo is loaded only for an existing Android contact with that number, and without
        // one the image view keeps its layout content. The status border is applied in both cases.
        AndroidContact androidContact = AndroidContact.fromNumber(callerNumber);
        Bitmap photo = null;

        if (androidContact.exists()) {
            photo = ContactPhotoLoader.loadContactPhoto(this, androidContact.getLookupKey());
        }
        if (photo != null) {
            contactImage.setImageBitmap(photo);
        }
        ContactImageBorder.applyBorder(this, contactImage, ContactStatusRegistry.getInstance().getStatus(callerNumber));

        requestCallPermissions();

        NotificationHelper.getInstance().cancelNotification(9000);

        Intent intent = getIntent();
        // An intent carrying an action is replayed on the refuse button through
        // CallActionClickRunnable 500 ms later, on this thread's looper, since the Handler is
        // created in onCreate.
        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();
            new Handler().postDelayed(new CallActionClickRunnable(this, action, dialDialogButton), 500);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Drops the reference set in onCreate so the ringing state does not keep a destroyed
        // activity.
        PushManager.callManager.ringingState.setDialogActivity(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        CallStateMachine callStateMachine = PushManager.callManager;
        // Stricter than onCreate: a connecting call also finishes here. The Grandstream receiver
        // is still registered afterwards.
        if (!callStateMachine.isCurrent(callStateMachine.ringingState)) {
            // Call is not ringing, so do nothing.
            finish();
        }
        if (DeskPhone.isGrandstream()){
            registerReceiver(hookReceiver,hookFilter);
        }
    }

    @Override
    protected void onStop() {
        if (DeskPhone.isGrandstream()) {
            try {
                // Unregistering a receiver that is not registered throws IllegalArgumentException,
                // which is swallowed here.
                unregisterReceiver(hookReceiver);
            } catch (IllegalArgumentException e) {
                // we cant do much here
            }
        }
        super.onStop();
    }

    /**
     * Static entry point used by listener classes to run closeCall on this activity.
     */
    public static void closeCallFromListener(IncomingCallDialogActivity activity) {
        activity.closeCall();
    }

    /**
     * Back runs closeCall, the same path as the other dismissals.
     */
    @Override
    public void onBackPressed() {
        // Don't allow to go back from the incoming call dialog
        closeCall();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }
}
