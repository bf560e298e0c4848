/*
 * Runs the screen shown during a call. It loads the caller from the launching intent into a
 * PushCallViewModel, picks one of two control layouts inside a ViewSwitcher, and then handles
 * local broadcasts that update the status text, short authentication string, trust state, quality
 * icon, duration and blocking dialogs. Taps on the controls reach static helpers that act on
 * CallHandler, SoundPlayer and the view model, and the contact selector result becomes an invite
 * or a transfer. Headset plug events steer audio routing, and the proximity sensor toggles a
 * screen wake lock. The control fields only point at real views after setupCallControls has bound
 * them to the visible container.
 */
package com.garvirio.android.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.ViewSwitcher;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.lifecycle.ViewModelProvider;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.call.audio.SoundPlayer;
import app.call2.CallHandler;
import app.call2.CallInfo;
import app.callstate.CallState;
import app.callstate.CallStateMachine;
import app.contactpicker.ContactImageBorder;
import app.contacts.ContactPhotoLoader;
import app.contactstatus.ContactEntry;
import app.contactstatus.ContactStatusRegistry;
import app.contactstatus.ContactUpdate;
import contacts.ContactsListener;
import app.contacts.ContactsRepository;
import app.context.PushManager;
import app.core.ActionType;
import app.core.CallOptions;
import app.core.ThemeUtils;
import crypto.KeyPair2;
import app.dialog.NotificationHelper;
import app.keymanager.KeyManager2;
import app.keymanager.KeyManagerListener;
import app.keymanager.KeyRequest;
import app.keymanager.KeyServerResponse;
import app.lifecycle.NavigationObserver;
import app.listeners.StatusObserver;
import app.listeners.ActivityClickListener2;
import app.listeners.BundleExtras;
import app.listeners.CallFinishListener;
import app.listeners.CallProgressClickListener;
import app.listeners.CallProgressNotifier;
import app.listeners.ClickDispatcher;
import app.listeners.MultiResultHandler;
import app.listeners.NavigationClickListener;
import app.listeners.PreferenceClickListener;
import app.listeners.PreferenceDialogClickListener;
import app.listeners.TaskCancelListener;
import app.log.Log2;
import app.storage.DatabaseManager;
import app.viewmodel.PlaceholderViewModel;
import app.viewmodel.PushCallViewModel;
import app.core.DeskPhone;
import com.garvirio.android.CircularImageView;
import com.garvirio.beta.R;
import pin.PinManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Level;

import zorg.platform.android.AndroidContact;

/**
 * Implements the contacts, key-manager and sensor callbacks itself, so it must be added to and
 * removed from ContactsRepository, KeyManager2 and the SensorManager across its lifecycle.
 */
public class CallProgressActivity extends BaseFragmentActivity implements ContactsListener, KeyManagerListener, SensorEventListener {
    public static final int initialState = 0;
    private ToggleButton trustToggle;
    private ToggleButton muteToggle;
    private ToggleButton loudspeakerToggle;
    private ImageButton addParticipantButton;
    private ImageButton transferButton;
    private ImageButton dtmfButton;
    private CircularImageView contactImage;
    private TextView callStatusText;
    private TextView contactTypeText;
    private AudioManager audioManager;
    private BroadcastReceiver cpaReceiver;
    private BroadcastReceiver hookReceiver;
    private AlertDialog onHoldDialog;
    private AlertDialog hangupDialog;
    private IntentFilter hookEventFilter;
    /**
     * Holds the caller's id, name and type, the trust flags, and a status counter read through
     * getRetryCount: 0 connecting, 1 securing, 2 secured, as updateCallStatus shows.
     */
    PushCallViewModel callViewModel;
    /**
     * Created in onCreate and only acquired or released from onSensorChanged, except for the final
     * release in onDestroy.
     */
    PowerManager.WakeLock screenWakeLock;
    private SensorManager sensorManager;
    private Sensor proximitySensor;
    /**
     * Local mute state. It is mirrored to CallHandler and to muteToggle together, and it is saved
     * as IS_MUTED.
     */
    private boolean muted;
    boolean finishRequested;
    private final StatusObserver callStatusObserver;
    ActivityResultLauncher<Intent> contactSelectorLauncher;
    private final NavigationObserver callStateObserver;
    public ActivityObserver callerObserver;
    private final BroadcastReceiver bluetoothReceiver;
    private final BroadcastReceiver headsetReceiver;

    /**
     * Builds the observers, the result launcher and the two system receivers up front. Each is a
     * final field or is needed before the activity starts.
     */
    public CallProgressActivity() {
        this.muted = false;
        this.finishRequested = false;
        this.callStatusObserver = new StatusObserver(this, 1);

        // registerForActivityResult must be called before the activity reaches STARTED. Doing it
        // in the constructor meets that rule, and a call made later in the lifecycle would throw.
        ActivityResultContracts.StartActivityForResult contract = new ActivityResultContracts.StartActivityForResult();
        this.contactSelectorLauncher = this.registerForActivityResult(contract, new MultiResultHandler(this, 0));
        this.callStateObserver = new NavigationObserver(this, 1);
        this.callerObserver = new ActivityObserver(this, 0);
        this.bluetoothReceiver = new BluetoothStateReceiver();
        // Reacts to wired headset plug and unplug broadcasts. It logs both, and on a plug it may
        // move audio to the preferred device.
        this.headsetReceiver = new BroadcastReceiver() {
            @Override
            public final void onReceive( Context context,  Intent intent) {
                if ("android.intent.action.HEADSET_PLUG".equals(intent.getAction())) {
                    // The "state" extra defaults to -1 when absent. An intent without it then
                    // matches neither branch and is silently ignored.
                    if (intent.getIntExtra("state", -1) == 0) {
                        Log2.logAt(Level.INFO, "AUX not plugged in");
                    }

                    if (intent.getIntExtra("state", -1) == 1) {
                        int n = Build.VERSION.SDK_INT;
                        // On API 31 and above the route is chosen explicitly, unless the
                        // speakerphone is on. In that case it returns early, skipping the route
                        // change and the "AUX plugged in" log, so a user who chose the loudspeaker
                        // keeps it.
                        if (n >= 31) {
                            if (CallProgressActivity.this.audioManager.isSpeakerphoneOn()) {
                                return;
                            }

                            SoundPlayer.getInstance().routeToPreferredDevice();
                        }

                        Log2.logAt(Level.INFO, "AUX plugged in");
                    }

                }
            }
        };
    }

    /**
     * Handles the contact selector's result. It needs both an action type and a phone number in
     * the extras, and a cancelled or empty result does nothing.
     */
    public static void handleContactResult( CallProgressActivity activity,  ActivityResult activityResult) {
        if (activityResult != null && activityResult.getData() != null && activityResult.getData().getExtras() != null) {
            Bundle extras = activityResult.getData().getExtras();
            ActionType actionType = (ActionType)extras.getSerializable("actionType");

            String phoneNumber = extras.getString("CONTACT_PHONE_NUMBER_INTENT_EXTRA");
            if (actionType != null && phoneNumber != null) {
                // Dispatches on the enum ordinal: 2 invites the picked number as a participant, 3
                // transfers the call to it, and any other ordinal returns without action.
                int n = actionType.ordinal();
                if (n != 2) {
                    if (n == 3) {
                        CallHandler.getInstance().transferCall(phoneNumber);
                    }
                    return;
                }

                CallHandler.getInstance().inviteParticipant(phoneNumber);
            }

        }
    }

    /**
     * Opens the DTMF keypad screen and records SEND_DTMF as the current action through the view
     * model's static applyCallState.
     */
    public static void openDtmfPad( CallProgressActivity activity) {
        activity.startActivity(BaseFragmentActivity.createIntent(activity, SendDtmfActivity.class));
        ActionType actionType = ActionType.SEND_DTMF;
        PushCallViewModel.applyCallState(actionType);
    }

    /**
     * Recomputes the coloured border around the contact photo from the registry's current status
     * for the caller.
     */
    public static void onDelayedUpdate( CallProgressActivity activity) {
        ContactImageBorder.applyBorder(activity, activity.contactImage, ContactStatusRegistry.getInstance().getStatus(activity.callViewModel.getCallerId()));
    }

    /**
     * Starts a transfer: it opens the contact selector for TRANSFER_CALL, and handleContactResult
     * later receives the picked number.
     */
    public static void onActionClick( CallProgressActivity activity) {
        ActionType actionType = ActionType.TRANSFER_CALL;
        activity.launchContactSelector(actionType);
        PushCallViewModel.applyCallState(actionType);
    }

    /**
     * Hands the hang-up to the view model directly, leaving the speakerphone as it is, unlike
     * resetSpeakerAndRefresh.
     */
    public static void refreshCallState( CallProgressActivity activity) {
        activity.callViewModel.onUserHangUp();
    }

    /**
     * Turns the speakerphone off and unchecks its toggle before the hang-up, so the audio route
     * and the button agree when the call ends.
     */
    public static void resetSpeakerAndRefresh( CallProgressActivity activity) {
        if (activity.audioManager.isSpeakerphoneOn()) {
            SoundPlayer.getInstance().setSpeakerphoneOn(false);
            activity.loudspeakerToggle.setChecked(false);
        }

        activity.callViewModel.onUserHangUp();
    }

    /**
     * Greys out the controls of whichever layout is showing. It runs from onResume while
     * PinManager is waiting: the three action buttons on the ENT layout, or else the trust toggle.
     */
    public static void disableCallButtons( CallProgressActivity activity) {
        if (!PushCallViewModel.isSupported() && (((ViewSwitcher)activity.findViewById(R.id.call_progress_view_switch)).getCurrentView().getId() == R.id.CONTAINER_VIEW_ENT)) {
            activity.addParticipantButton.setEnabled(false);
            activity.transferButton.setEnabled(false);
            activity.dtmfButton.setEnabled(false);
        }
        else {
            activity.trustToggle.setEnabled(false);
        }
    }

    /**
     * Reads the current speaker state from SoundPlayer rather than from the toggle, so one tap
     * always flips the real route and then syncs the button to it.
     */
    public static void toggleLoudspeaker( CallProgressActivity activity) {
        boolean flag = !SoundPlayer.getInstance().isSpeakerphoneOn();
        SoundPlayer.getInstance().setSpeakerphoneOn(flag);
        activity.loudspeakerToggle.setChecked(flag);
    }

    /**
     * Leaves for the splash screen when the observed state has id 5. It waits if the hang-up
     * message dialog is visible, so the user can read it first; that dialog's own button then
     * handles leaving.
     */
    public static void onCallStateChanged( CallProgressActivity activity,  CallState state) {
        if (state != null && state.getId() == 5) {
            AlertDialog dialog = activity.hangupDialog;
            if (dialog == null || !dialog.isShowing()) {
                activity.startActivity(BaseFragmentActivity.createIntent(activity, SplashScreenActivity.class));
                activity.finish();
            }

        }
    }

    /**
     * Starts adding a participant: it opens the selector for ADD_PARTICIPANT, and
     * handleContactResult invites the chosen number.
     */
    public static void startAddParticipant( CallProgressActivity activity) {
        ActionType actionType = ActionType.ADD_PARTICIPANT;
        activity.launchContactSelector(actionType);
        PushCallViewModel.applyCallState(actionType);
    }

    /**
     * Gates trust changes behind the PIN. When a PIN is set but locked, the click's visual flip is
     * undone and the PIN screen is opened. Otherwise the toggle takes effect at once.
     */
    public static void onTrustButtonClicked( CallProgressActivity activity) {
        if (PinManager.getInstance().isPinSet() && !PinManager.getInstance().isUnlocked()) {
            // Resets the toggle to the view model's trust value, so it does not show a state that
            // has not been applied yet.
            activity.trustToggle.setChecked(activity.callViewModel.isEnabled());
            Intent intent = new Intent(activity, InsertPinActivity.class);
            intent.setFlags(0x20000);
            intent.setAction(InsertPinActivity.class.toString());
            // 0x4D2 equals 1234, the request code onActivityResult checks before calling
            // toggleTrust on a successful PIN entry.
            activity.startActivityForResult(intent, 0x4D2);
        }
        else {
            activity.toggleTrust();
        }
    }

    /**
     * Flips the local flag first, then pushes it to CallHandler and the button, so all three end
     * up holding the same value.
     */
    public static void toggleMute( CallProgressActivity activity) {
        boolean flag = !activity.muted;
        activity.muted = flag;
        CallHandler.getInstance().setMuted(flag);
        activity.muteToggle.setChecked(activity.muted);
    }

    /**
     * A false status means the call setup changed, so the controls are rebuilt for whichever
     * layout now fits.
     */
    public static void onStatusChanged( CallProgressActivity activity,  Boolean bl) {
        if (!bl) {
            activity.setupCallControls();
        }
    }

    /**
     * Central handler for the local broadcasts listed in onCreate's filter. Each action updates
     * one part of the screen, and unknown actions are only logged.
     */
    static void handleCallBroadcast( CallProgressActivity activity, Intent intent) {
        String action = intent.getAction();
        if (action == null) {
            Log2.logAt(Log2.warningLevel, "CPA Receiver - No action provided");
            return;
        }
        else {
            // Logs the full intent only when CallProgressNotifier allows it for this intent.
            if (CallProgressNotifier.shouldLog(intent)) {
                Log2.logAt(Log2.debugLevel, new StringBuilder("Receiving broadcast intent ").append(CallProgressNotifier.describeIntent(intent)).toString());
            }

            switch (action) {
                case "com.garvirio.CPAB.setSas": {
                    // The SAS is shown only if the layout has a SAS area. Without it the broadcast
                    // is ignored.
                    String set_sas = intent.getStringExtra("com.garvirio.CPAB.setSasExtra");
                    String new_sas;
                    if (activity.findViewById(R.id.call_progress_sas_layout) != null) {

                        if (ThemeUtils.isModernTheme()) {
                            new_sas = set_sas;
                        }
                        else {
                            // In the classic theme each space becomes a line break, so a SAS made
                            // of two words is stacked on two lines, for example "ab cd" becomes
                            // "AB" over "CD".
                            new_sas = set_sas.replace(" ", "\n");
                        }

                        activity.findViewById(R.id.call_progress_sas_layout).setVisibility(0);
                        activity.findViewById(R.id.view2).setVisibility(0);
                        if (ThemeUtils.isModernTheme()) {
                            activity.findViewById(R.id.call_progress_trust).setVisibility(0);
                        }

                        ((TextView)activity.findViewById(R.id.call_progress_sas_header)).setVisibility(0);
                        TextView sas_val = ((TextView)activity.findViewById(R.id.call_progress_sas));
                        // Upper-cases with Locale.US so the shown SAS does not depend on the
                        // device's language rules.
                        sas_val.setText(new_sas.toUpperCase(Locale.US));
                        sas_val.setVisibility(0);
                    }

                    break;
                }

                case "com.garvirio.CPAB.updateCallDuration": {
                    // Duration ticks are ignored until the call is secured (counter 2), which
                    // keeps the timer hidden and frozen during connecting and securing.
                    if (activity.callViewModel.getRetryCount() != 2)
                        return;
                    TextView callDurationTV = (TextView)activity.findViewById(R.id.call_progress_call_duration);
                    int hours = 0;
                    String time = "";

                    CallInfo callInfo = CallInfo.getInstance();
                    // Elapsed time since the call timestamp. For example, 3,725,000 ms leaves the
                    // loop with hours 1 and 125,000 ms, which formats as "01:" plus "02:05",
                    // giving "01:02:05". Under an hour only "mm:ss" is shown.
                    long diffCallDuration = (System.currentTimeMillis()-callInfo.getTimestamp());

                    // split the elapsed call time into hours and the remaining milliseconds
                    while ((int) diffCallDuration > 3600000){
                        hours = hours + 1;
                        diffCallDuration = diffCallDuration - 3600000;
                    }

                    // add call duration to screen
                    if(hours > 0){
                        if(hours < 10){
                            time += "0";
                        }
                        time += (hours + ":");
                    }

                    Date date = new Date((int) diffCallDuration);
                    DateFormat formatter = new SimpleDateFormat("mm:ss", Locale.getDefault());
                    // UTC keeps the local time zone offset out of the minutes and seconds, because
                    // the Date here holds a duration, not a point in time.
                    formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                    time += formatter.format(date);
                    callDurationTV.setText(time);
                    break;
                }

                case "com.garvirio.CPAB.setTrustState": {
                    boolean set_trust_flag = intent.getBooleanExtra("com.garvirio.CPAB.setTrustStateExtra", false);
                    // Stores the session trust from the broadcast. The colours and label below
                    // follow isEnabled() and not the raw extra, so they reflect whatever the view
                    // model combines from its flags.
                    activity.callViewModel.setDefaultEnabled(set_trust_flag);

                    if (PushCallViewModel.isSupported()) {
                        // Trusted shows the green "verified" SAS label and checks the toggle.
                        // Untrusted shows the red plain SAS label and unchecks it. Missing views
                        // are skipped.
                        if (activity.callViewModel.isEnabled()) {
                            TextView sas_label = (TextView)activity.findViewById(R.id.call_progress_sas_header);
                            TextView sas_text = (TextView)activity.findViewById(R.id.call_progress_sas);
                            if (sas_label != null) {
                                sas_label.setTextColor(activity.getResources().getColor(R.color.brand_green));
                                sas_label.setText(R.string.QTN_CALLSTATUS_SAS_VERIFIED_LABEL);
                            }

                            if (sas_text != null) {
                                sas_text.setTextColor(activity.getResources().getColor(R.color.brand_green));
                            }

                            activity.trustToggle.setChecked(true);
                        }
                        else {
                            TextView sas_label = (TextView)activity.findViewById(R.id.call_progress_sas_header);
                            TextView sas_text = (TextView)activity.findViewById(R.id.call_progress_sas);
                            if (sas_label != null) {
                                sas_label.setTextColor(activity.getResources().getColor(R.color.brand_red));
                                sas_label.setText(R.string.QTN_CALLSTATUS_SAS_LABEL);
                            }

                            if (sas_text != null) {
                                sas_text.setTextColor(activity.getResources().getColor(R.color.brand_red));
                            }

                            activity.trustToggle.setChecked(false);
                        }
                    }

                    break;
                }

                case "com.garvirio.CPAB.setCallQualityIcon": {
                    int set_call_quality_flag = intent.getIntExtra("com.garvirio.CPAB.setCallQualityIconExtra", -1);
                    // Quality updates, like the duration, only apply once the call is secured.
                    if (activity.callViewModel.getRetryCount() != 2)
                        return;
                    int icon_id = ThemeUtils.resolveAttribute(activity.getApplicationContext(), R.attr.call_quality_empty);
                    // Maps the extra to an icon: 0 bad, 1 good, 2 medium. The default of -1, or
                    // any other value, keeps the empty icon.
                    switch (set_call_quality_flag) {
                        case 0:
                            icon_id = ThemeUtils.resolveAttribute(activity.getApplicationContext(), R.attr.call_quality_bad);
                            break;
                        case 1:
                            icon_id = ThemeUtils.resolveAttribute(activity.getApplicationContext(), R.attr.call_quality_good);
                            break;
                        case 2:
                            icon_id = ThemeUtils.resolveAttribute(activity.getApplicationContext(), R.attr.call_quality_medium);
                            break;
                    }

                    ((ImageView)((ViewSwitcher)activity.findViewById(R.id.call_progress_view_switch)).getCurrentView().findViewById(R.id.call_progress_network_status)).setImageResource(icon_id);
                    break;
                }

                case "com.garvirio.CPAB.finish": {
                    activity.finish();
                    break;
                }

                case "com.garvirio.CPAB.setState": {
                    int set_state_flag = intent.getIntExtra("com.garvirio.CPAB.setStateExtra", -1);
                    activity.updateCallStatus(set_state_flag);
                    break;
                }

                case "com.garvirio.CPAB.enableAdvancedCallButton": {
                    activity.setupAdvancedCallButtons();
                    break;
                }

                case "com.garvirio.CPAB.showblockingOnHoldMsg": {
                    boolean onHoldMsg = intent.getBooleanExtra("com.garvirio.CPAB.showblockingOnHoldMsgExtra", false);
                    ((Vibrator)activity.getSystemService("vibrator")).vibrate(100L);

                    // On devices other than Grandstream, the voice-call stream is raised to its
                    // maximum whenever the on-hold message is toggled.
                    if (!DeskPhone.isGrandstream())
                    {
                        AudioManager audioManager = (AudioManager)activity.getSystemService("audio");
                        int intMaxVolume =  audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
                        audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, intMaxVolume, 0);
                    }

                    // A false extra dismisses the dialog if it is showing. A true extra creates
                    // and shows it unless one is already visible, so repeated broadcasts never
                    // stack dialogs.
                    if (!onHoldMsg && activity.onHoldDialog != null && activity.onHoldDialog.isShowing()) {
                        activity.onHoldDialog.dismiss();
                    }
                    else if (onHoldMsg) {
                        if (activity.onHoldDialog != null && activity.onHoldDialog.isShowing()) {
                            Log2.logAt(Level.INFO, "popup already exists");
                        }
                        else {
                            // The dialog cannot be cancelled by back or by an outside tap, so its
                            // single positive button is the only way out.
                            activity.onHoldDialog = new AlertDialog.Builder(activity, R.style.DefaultAlertDialogTheme).create();
                            activity.onHoldDialog.setCancelable(false);
                            activity.onHoldDialog.setCanceledOnTouchOutside(false);
                            activity.onHoldDialog.setTitle(R.string.QTN_CALLSTATUS_ONHOLD_TITLE);
                            activity.onHoldDialog.setMessage(activity.getString(R.string.QTN_CALLSTATUS_ONHOLD_MESSAGE));
                            activity.onHoldDialog.setButton(-1, activity.getString(R.string.QTN_CALLSTATUS_ONHOLD_BUTTON), new TaskCancelListener(activity, 0));
                            activity.onHoldDialog.show();
                        }
                    }

                    break;
                }

                case "com.garvirio.CPAB.showblockingHangupMsg":
                    // Shows the hang-up message once. A second broadcast while it is visible is
                    // ignored, unless the activity is already finishing, in which case the dialog
                    // is dismissed.
                    String hangupMessage = intent.getStringExtra("com.garvirio.CPAB.showblockingHangupMsgExtra");
                    Dialog dialog = activity.hangupDialog;
                    if (dialog == null || !dialog.isShowing()) {
                        activity.hangupDialog = new AlertDialog.Builder(activity, R.style.DefaultAlertDialogTheme).create();
                        activity.hangupDialog.setMessage(hangupMessage);
                        activity.hangupDialog.setButton(-1, activity.getString(R.string.QTN_OK), new CallFinishListener(activity));
                        activity.hangupDialog.show();
                    } else if (activity.isFinishing()) {
                        activity.hangupDialog.dismiss();
                    }

                    break;

                default:
                    Log2.logAt(Log2.warningLevel, "Unhandled action " + action);
            }

        }
    }

    /**
     * Contact updates can arrive off the main thread, so the follow-up work is posted to the UI
     * thread.
     */
    @Override
    public final void onContactsUpdated(final ContactUpdate update) {
        this.runOnUiThread(new DeferredActionRunnable(this, 0));
    }

    @Override
    public final void onContactChanged(final ContactEntry entry) {
    }

    /**
     * Turns on the in-call actions once the call is secured. On the ENT layout without push-call
     * support, add-participant and transfer are allowed only for a non-conference call, and DTMF
     * always. Otherwise only the trust toggle is enabled.
     */
    private void setupAdvancedCallButtons() {
        if (!PushCallViewModel.isSupported() && ((ViewSwitcher)this.findViewById(R.id.call_progress_view_switch)).getCurrentView().getId() == R.id.CONTAINER_VIEW_ENT) {
            // A conference call keeps add-participant and transfer disabled but still allows DTMF.
            if (!CallInfo.getInstance().isConference()) {
                this.addParticipantButton.setEnabled(true);
                this.addParticipantButton.setOnClickListener(new PreferenceDialogClickListener(this, 0));
                this.transferButton.setEnabled(true);
                this.transferButton.setOnClickListener(new ActivityClickListener(this, 0));
            }
            else {
                this.addParticipantButton.setEnabled(false);
                this.transferButton.setEnabled(false);
            }

            this.dtmfButton.setEnabled(true);
            this.dtmfButton.setOnClickListener(new ActivityClickListener2(this, 0));
        }
        else {
            this.trustToggle.setEnabled(true);
            this.trustToggle.setOnClickListener(new ClickDispatcher(this, 0));
        }
    }

    /**
     * Chooses and binds the visible control container. The PRO layout is used for a multilevel
     * call whose view model is ready, or when push calls are supported and the call is either not
     * multilevel or was received; every other case uses ENT.
     */
    private void setupCallControls() {
        ViewSwitcher switcher = this.findViewById(R.id.call_progress_view_switch);
        int id = switcher.getCurrentView().getId();
        // choose between the PRO layout (trust toggle) and the ENT layout (call actions)
        if ((CallInfo.getInstance().getCallMode() == CallOptions.MULTILEVEL_CALL && this.callViewModel.isReady())
                || (PushCallViewModel.isSupported()
                    && (CallInfo.getInstance().getCallMode() != CallOptions.MULTILEVEL_CALL
                        || CallInfo.getInstance().isReceived()))) {
            // The switcher is stepped only when the wrong child is showing, so repeated calls
            // never flip away from the correct layout.
            if (id != R.id.CONTAINER_VIEW_PRO) {
                switcher.showPrevious();
            }
        }
        else {
            if (id != R.id.CONTAINER_VIEW_ENT) {
                switcher.showNext();
            }
        }
        // The control fields are rebound to the current container each time, because both layouts
        // carry their own loudspeaker, mute and hang-up views.
        View currentView = switcher.getCurrentView();
        this.loudspeakerToggle = currentView.findViewById(R.id.call_progress_loudspeaker);
        this.muteToggle = currentView.findViewById(R.id.call_progress_mute);
        View hangupButton = (ImageButton)currentView.findViewById(R.id.hangup_button);
        // Action buttons start disabled here; setupAdvancedCallButtons enables them once the call
        // is secured.
        if (switcher.getCurrentView().getId() == R.id.CONTAINER_VIEW_PRO) {
            (trustToggle = (ToggleButton)currentView.findViewById(R.id.call_progress_trust)).setEnabled(false);
        }
        else {
            this.addParticipantButton = (ImageButton)currentView.findViewById(R.id.call_progress_add_participant);
            this.transferButton = (ImageButton)currentView.findViewById(R.id.call_progress_transfert);
            this.dtmfButton = (ImageButton)currentView.findViewById(R.id.call_progress_dtmf_keypad);
            this.addParticipantButton.setEnabled(false);
            this.transferButton.setEnabled(false);
            this.dtmfButton.setEnabled(false);
        }

        // Hang-up, loudspeaker and mute work in either layout and at every call stage, so they are
        // enabled right away.
        hangupButton.setEnabled(true);
        hangupButton.setOnClickListener(new NavigationClickListener(this, 0));
        this.loudspeakerToggle.setEnabled(true);
        this.loudspeakerToggle.setOnClickListener(new PreferenceClickListener(this, 0));
        this.muteToggle.setEnabled(true);
        this.muteToggle.setOnClickListener(new CallProgressClickListener(this, 1));
    }

    private void logVolumeLevel() {
        int streamVolume = this.audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
        int streamMaxVolume = this.audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
        Log2.logAt(Log2.infoLevel, "Call volume level is now " + streamVolume + " / " + streamMaxVolume);
    }

    /**
     * Applies a trust change requested by the user. A ZRTP-capable caller needs a saved name in
     * the local database. Any change also needs the caller to be a device contact or ZRTP to be
     * supported, and otherwise a toast is shown and the toggle is put back.
     */
    private void toggleTrust() {
        // A ZRTP caller with no stored name cannot be trusted, so the toggle is forced off before
        // any state changes.
        if (this.callViewModel.isZrtpSupported() && TextUtils.isEmpty(DatabaseManager.getInstance().findNameByPhone(this.callViewModel.getCallerId()))) {
            NotificationHelper.getInstance().showToastFromResId(R.string.CANT_TRUST_UNSAVED_SERVER_CONTACT);
            this.trustToggle.setChecked(false);
            return;
        }

        // Looks up the caller among the device contacts. An empty caller id skips the lookup and
        // counts as not local.
        boolean isLocalContact = false;
        if (!TextUtils.isEmpty(this.callViewModel.getCallerId())) {
            AndroidContact contact = AndroidContact.fromNumber(this.callViewModel.getCallerId());
            if (contact.exists()) {
                isLocalContact = true;
            }
        }

        // Not trusted yet: sets the override flag and starts recording through CallHandler.
        // Already trusted: clears the flag and stops recording.
        if (!this.callViewModel.isEnabled()) {
            if (isLocalContact || this.callViewModel.isZrtpSupported()) {
                this.callViewModel.setOverrideFlag(true);
                CallHandler.getInstance().startRecording();
            }
            else {
                NotificationHelper.getInstance().showToastFromResId(R.string.QTN_VERIFY_FAILED_NOTE_TEXT);
                this.trustToggle.setChecked(false);
            }
            return;
        }

        if (isLocalContact || this.callViewModel.isZrtpSupported()) {
            this.callViewModel.setOverrideFlag(false);
            CallHandler.getInstance().stopRecording();
        }
        else {
            NotificationHelper.getInstance().showToastFromResId(R.string.QTN_VERIFY_FAILED_NOTE_TEXT);
            this.trustToggle.setChecked(true);
        }
    }

    /**
     * Shows a call status string resource and advances the status counter: the securing label sets
     * 1 and the secure label sets 2. Other labels leave the counter unchanged, and the status icon
     * then follows the counter.
     */
    private void updateCallStatus( int statusRes) {
        this.callStatusText.setText(statusRes);
        TextView textView = this.findViewById(R.id.call_progress_call_duration);
        if (statusRes != R.string.QTN_CALLSTATUS_SECURE_CALL_LABEL) {
            this.callStatusText.setText(statusRes);
        }

        if (statusRes == R.string.QTN_CALLSTATUS_SECURING_LABEL) {
            this.callViewModel.setRetryCount(1);
        }

        if (statusRes == R.string.QTN_CALLSTATUS_SECURE_CALL_LABEL) {
            this.callViewModel.setRetryCount(2);
        }

        // The duration view is visible only in the secured state (counter 2).
        textView.setVisibility(this.callViewModel.getRetryCount() == 2 ? View.VISIBLE : View.GONE);
        if (statusRes == R.string.QTN_CALLSTATUS_SECURE_CALL_LABEL) {
            // Advanced buttons are enabled on securing, unless a PIN prompt is pending; onResume
            // then keeps them disabled.
            if (!PinManager.getInstance().isWaiting()) {
                this.setupAdvancedCallButtons();
            }

            // Builds the phone type label from the caller type. The modern theme shows it in its
            // own view with the number as status, and the classic theme shows "Label: number" in
            // the status line.
            StringBuilder label = new StringBuilder(this.getString(
                    ContactsContract.CommonDataKinds.Phone.getTypeLabelResource(this.callViewModel.getCallerType())
            ));
            if (ThemeUtils.isModernTheme()) {
                this.contactTypeText.setText(label.toString());
                this.contactTypeText.setVisibility(View.VISIBLE);
                this.callStatusText.setText(this.callViewModel.getCallerId());
            } else {
                label.append(": ").append(this.callViewModel.getCallerId());
                this.callStatusText.setText(label.toString());
            }
        }

        ImageView icon = ((ViewSwitcher)this.findViewById(R.id.call_progress_view_switch))
                .getCurrentView()
                .findViewById(R.id.call_progress_call_status_icon);
        // Counter values other than 0, 1 or 2 leave the icon unchanged.
        switch (this.callViewModel.getRetryCount()) {
            case 0:
                icon.setImageResource(ThemeUtils.resolveAttribute(this.getApplicationContext(), R.attr.call_status_connecting));
                break;
            case 1:
                icon.setImageResource(ThemeUtils.resolveAttribute(this.getApplicationContext(), R.attr.call_status_securing));
                break;
            case 2:
                icon.setImageResource(ThemeUtils.resolveAttribute(this.getApplicationContext(), R.attr.call_status_secured));
                break;
        }
    }

    @Override
    public final void onKeyPublished(final KeyPair2 keyPair, final KeyServerResponse info) {
    }

    @Override
    public final void onContactsChanged() {
    }

    @Override
    public final void onKeyPublishError( final KeyPair2 keyPair, final int statusCode, final String statusMessage,  final Exception exception) {
    }

    @Override
    public final void onContactsLoaded() {
    }

    @Override
    public final void onConnectionError( int statusCode, final Exception exception, final String statusMessage) {
    }

    /**
     * A downloaded key whose call response is not -1 is passed to the view model as a push-call
     * request for the caller id carried in the response.
     */
    @Override
    public final void onKeyDownloaded( final KeyRequest context,  KeyServerResponse keyInfo) {
        if (keyInfo != null && keyInfo.getCallResponse() != -1) {
            this.callViewModel.onPushCallRequest(keyInfo, keyInfo.getCallerId());
        }
    }

    @Override
    public final void onKeyDownloadError(final KeyRequest keyPair, final int statusCode, final String statusMessage, final Exception exception) {
    }

    /**
     * Opens the contact picker with the action type as an extra. handleContactResult reads that
     * extra back from the result to decide between invite and transfer.
     */
    public final void launchContactSelector(final ActionType actionType) {
        final Intent intent = new Intent(this, ContactSelectorActivity.class);
        ActionType type = actionType;
        intent.putExtra("actionType", type);
        this.contactSelectorLauncher.launch(intent);
    }

    /**
     * Only a successful result (-1 is RESULT_OK) for request 1234, the PIN screen, applies the
     * trust change the user asked for before unlocking.
     */
    @Override
    protected final void onActivityResult(final int n, final int n2, final Intent intent) {
        super.onActivityResult(n, n2, intent);
        if (n == 1234 && n2 == -1) {
            this.toggleTrust();
        }
    }

    /**
     * Builds the call screen. It loads the caller into the view model, sets the theme layout,
     * checks that a call is active, binds the views and controls, sets the initial audio state,
     * handles the requested call type, and registers every receiver and listener.
     */
    @Override
    public final void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        // Loads the launching extras before any caller lookup below, since the name, id and status
        // label all come from the view model.
        this.callViewModel = new ViewModelProvider(this).get(PushCallViewModel.class);
        this.callViewModel.loadExtras(this.getIntent().getExtras());
        new ViewModelProvider(this).get(PlaceholderViewModel.class);
        PushManager.callManager.getStatusLiveData().observe(this, this.callStatusObserver);
        // On Grandstream devices a receiver for the phone's hook events is also registered.
        if (DeskPhone.isGrandstream()) {
            this.hookReceiver = new CallHangupReceiver(this);
            (this.hookEventFilter = new IntentFilter()).addAction("com.base.module.phone.HOOKEVENT");
            this.registerReceiver(this.hookReceiver, this.hookEventFilter);
        }
        if (ThemeUtils.isModernTheme()) {
            this.setContentView(R.layout.call_progress_modern);
        }
        else {
            this.setContentView(R.layout.call_progress_original);
        }
        // With no call in progress the main screen is started and setup stops, so none of the
        // later receivers or listeners are registered.
        if (!PushManager.callManager.isBusy()) {
            this.startActivity(BaseFragmentActivity.createIntent(this, MainActivity.class));
            return;
        }
        // A busy call without caller data is moved into the disconnecting state rather than being
        // shown with empty fields.
        if (!this.callViewModel.hasCaller()) {
            Log2.logAt(Log2.warningLevel, "CallProgressActivity - No caller data ?!?");
            if (PushManager.callManager.isBusy()) {
                CallStateMachine callManager = PushManager.callManager;
                callManager.setStatusAsync(callManager.disconnectingState);
            }
            else {
                this.finish();
                this.startActivity(BaseFragmentActivity.createIntent(this, MainActivity.class));
            }
        }
        this.callViewModel.getContinueCallState().observe(this, callerObserver);
        this.callViewModel.getNavigation().observe(this, this.callStateObserver);
        this.enableLockScreenDisplay();
        this.callStatusText = this.findViewById(R.id.call_progress_call_status);

        this.contactImage = this.findViewById(R.id.contact_image);
        // The contact photo is loaded only for numbers found among device contacts. Otherwise the
        // default image from the layout stays.
        AndroidContact contact = AndroidContact.fromNumber(this.callViewModel.getCallerId());
        Bitmap contactPhoto = null;
        if (contact.exists()) {
            contactPhoto = ContactPhotoLoader.loadContactPhoto(this, contact.getLookupKey());
        }

        if (contactPhoto != null) {
            this.contactImage.setImageBitmap(contactPhoto);
        }

        if (ThemeUtils.isModernTheme()) {
            this.contactTypeText = this.findViewById(R.id.call_progress_contact_type);
        }

        ((TextView)this.findViewById(R.id.call_progress_contact_name)).setText(this.callViewModel.getCallerName());
        if (this.callViewModel.getCallStatusLabel() != null) {
            this.callStatusText.setText(this.callViewModel.getCallStatusLabel());
        }

        // Must run before the audio setup below, because it assigns muteToggle and
        // loudspeakerToggle.
        this.setupCallControls();
        this.audioManager = (AudioManager)this.getSystemService("audio");
        logVolumeLevel();
        this.setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
        // Each new screen starts unmuted with the speakerphone off, and the toggles are set to
        // match.
        CallHandler.getInstance().setMuted(this.muted);
        this.muteToggle.setChecked(this.muted);
        SoundPlayer.getInstance().setSpeakerphoneOn(false);
        this.loudspeakerToggle.setChecked(false);
        // The call type is shifted by one: 2 opens the selector to add a participant, 3 opens it
        // to transfer, 4 opens the DTMF screen and finishes this one, and any other value does
        // nothing.
        int mode = CallInfo.getInstance().getCallType() - 1;
        switch (mode) {
            case 1:
                this.launchContactSelector(ActionType.ADD_PARTICIPANT);
                break;
            case 2:
                this.launchContactSelector(ActionType.TRANSFER_CALL);
                break;
            case 3:
                this.startActivity(BaseFragmentActivity.createIntent(this, SendDtmfActivity.class));
                this.finish();
                break;
        }
        if (CallInfo.getInstance().isTransfer()) {
            this.callViewModel.startPushCall();
        }
        // If the state machine is already secure but the label says otherwise, for example after a
        // restart, the screen is brought up to the secured state.
        if (PushManager.callManager.isCurrent(PushManager.callManager.secureState) && !this.callStatusText.getText().equals(this.getString(R.string.QTN_CALLSTATUS_SECURE_CALL_LABEL))) {
            this.updateCallStatus(R.string.QTN_CALLSTATUS_SECURE_CALL_LABEL);
        }

        NotificationHelper.getInstance().showOnlineStatus(this.getString(R.string.QTN_CALLSTATUS_SECURE_CALL_LABEL) + " " + this.callViewModel.getCallerName());
        ContactImageBorder.applyBorder(this, this.contactImage, ContactStatusRegistry.getInstance().getStatus(this.callViewModel.getCallerId()));
        ContactsRepository.getInstance().addListener(this);
        // Routes the local broadcasts to handleCallBroadcast. It is unregistered in onDestroy.
        this.cpaReceiver = new BroadcastReceiver() {
            @Override
            public final void onReceive(Context context, final Intent intent) {
                handleCallBroadcast(CallProgressActivity.this, intent);
            }
        };
        // The wake lock is only created here; onSensorChanged acquires and releases it as the
        // proximity reading changes.
        this.screenWakeLock = ((PowerManager)this.getSystemService("power")).newWakeLock(32, "SECUREAPP:screenOfWakeLock");
        final LocalBroadcastManager buffer = LocalBroadcastManager.getInstance(this);
        final BroadcastReceiver broadcastReceiver = this.cpaReceiver;
        final IntentFilter set_intent_filter = new IntentFilter();
        set_intent_filter.addAction("com.garvirio.CPAB.showblockingOnHoldMsg");
        set_intent_filter.addAction("com.garvirio.CPAB.setState");
        set_intent_filter.addAction("com.garvirio.CPAB.setSas");
        set_intent_filter.addAction("com.garvirio.CPAB.setTrustState");
        set_intent_filter.addAction("com.garvirio.CPAB.enableAdvancedCallButton");
        set_intent_filter.addAction("com.garvirio.CPAB.setCallQualityIcon");
        set_intent_filter.addAction("com.garvirio.CPAB.showblockingHangupMsg");
        set_intent_filter.addAction("com.garvirio.CPAB.finish");
        set_intent_filter.addAction("com.garvirio.CPAB.updateCallDuration");
        // Only actions added to this filter reach handleCallBroadcast, so a new broadcast action
        // must be added here as well as in the switch.
        set_intent_filter.setPriority(1000);
        buffer.registerReceiver(broadcastReceiver, set_intent_filter);
        // The proximity sensor is looked up once here and registered in onResume.
        this.sensorManager = (SensorManager)this.getSystemService(Context.SENSOR_SERVICE);
        this.proximitySensor = this.sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        IntentFilter filterBluetoothStateChange = new IntentFilter(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        filterBluetoothStateChange.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filterBluetoothStateChange.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        filterBluetoothStateChange.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        IntentFilter filterHeadsetPlug = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        // These system receivers live until onDestroy, so Bluetooth link changes and headset plugs
        // are tracked even while the screen is in the background.
        this.registerReceiver(this.bluetoothReceiver, filterBluetoothStateChange);
        this.registerReceiver(this.headsetReceiver, filterHeadsetPlug);
    }

    /**
     * Releases what onCreate set up: the hang-up dialog, the contacts listener, the local
     * receiver, the two system receivers, the key-manager listener and a held wake lock.
     */
    @Override
    protected final void onDestroy() {
        if (this.hangupDialog != null && this.hangupDialog.isShowing()) {
            this.hangupDialog.dismiss();
        }

        ContactsRepository.getInstance().removeListener(this);
        Log2.logAt(Log2.infoLevel, "CallProgressActivity - Unregistering localbroadcast receiver");
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.cpaReceiver);
        // Unregistering a receiver that was never registered throws IllegalArgumentException, for
        // example when onCreate returned early, so that exception is swallowed.
        try {
            this.unregisterReceiver(this.bluetoothReceiver);
            this.unregisterReceiver(this.headsetReceiver);
        }
        catch (IllegalArgumentException ignored) {}
        KeyManager2.getInstance().removeListener(this);
        if (this.screenWakeLock != null && this.screenWakeLock.isHeld()) {
            this.screenWakeLock.release();
        }

        super.onDestroy();

    }

    /**
     * Back moves the whole task to the background instead of closing, so the call screen survives
     * and can be reopened.
     */
    @Override
    public final boolean onKeyDown(final int n, KeyEvent keyEvent) {
        if (n == KeyEvent.KEYCODE_BACK) {
            this.moveTaskToBack(true);
            return true;
        }
        return super.onKeyDown(n, keyEvent);
    }

    /**
     * Volume keys only log the new level. The stream itself is chosen by setVolumeControlStream in
     * onCreate.
     */
    @Override
    public final boolean onKeyUp(final int n, final KeyEvent keyEvent) {
        if (n == KeyEvent.KEYCODE_VOLUME_DOWN || n == KeyEvent.KEYCODE_VOLUME_UP) {
            this.logVolumeLevel();
        }

        return super.onKeyUp(n, keyEvent);
    }

    /**
     * Stops proximity updates while not in the foreground; onResume registers them again.
     */
    @Override
    protected final void onPause() {
        super.onPause();
        if (this.sensorManager != null) {
            this.sensorManager.unregisterListener(this);
        }

    }

    /**
     * Each resume re-adds the key-manager listener, disables buttons while a PIN is pending,
     * re-registers the hook receiver that onStop removed, leaves if no call is active, and
     * restarts proximity updates.
     */
    @Override
    protected final void onResume() {
        super.onResume();
        KeyManager2.getInstance().addListener(this);
        if (PinManager.getInstance().isWaiting()) {
            this.runOnUiThread(() -> disableCallButtons(this));
        }

        if(DeskPhone.isGrandstream()){
            this.registerReceiver(this.hookReceiver, this.hookEventFilter);
        }

        // A call that ended while the screen was hidden sends the user to the main screen, and
        // this activity finishes.
        if (!PushManager.callManager.isBusy()) {
            this.startActivity(BaseFragmentActivity.createIntent(this, MainActivity.class));
            this.finish();
        }

        if (this.sensorManager != null) {
            this.sensorManager.registerListener(this, this.proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    @Override
    public final void onAccuracyChanged(final Sensor sensor, final int n) {
    }

    /**
     * Saves the displayed state and the view-model flags under fixed keys, and only saves
     * USER_TRUST when an override has been set. CALL_QUALITY is always stored as 1.
     */
    @Override
    protected final void onSaveInstanceState(final Bundle bundle) {
        BundleExtras.putStringExtra(bundle, "CALL_STATUS_LABEL", ((TextView)this.findViewById(R.id.call_progress_call_status)).getText().toString());
        if (this.callViewModel.getOverrideFlag() != null) {
            BundleExtras.putBooleanExtra(bundle, "USER_TRUST", this.callViewModel.getOverrideFlag());
        }

        BundleExtras.putBooleanExtra(bundle, "SESSION_TRUST", this.callViewModel.getDefaultEnabled());
        BundleExtras.putBooleanExtra(bundle, "IS_MUTED", this.muted);
        BundleExtras.putBooleanExtra(bundle, "IS_LOUDSPEAKER", SoundPlayer.getInstance().isSpeakerphoneOn());
        BundleExtras.putIntExtra("CALL_STATUS", this.callViewModel.getRetryCount(), bundle);
        BundleExtras.putIntExtra("CALL_QUALITY", 1, bundle);
        if (this.findViewById(R.id.call_progress_sas) != null) {
            BundleExtras.putStringExtra(bundle, "SAS", ((TextView)this.findViewById(R.id.call_progress_sas)).getText().toString());
        }

        BundleExtras.putStringExtra(bundle, "CALLER_NAME", this.callViewModel.getCallerName());
        BundleExtras.putStringExtra(bundle, "CALLER_NUMBER", this.callViewModel.getCallerId());
        // Marks the saved extras as valid after every key is written, before handing the bundle to
        // the superclass.
        BundleExtras.markDataValid();
        super.onSaveInstanceState(bundle);
    }

    /**
     * A proximity reading below the sensor's maximum range counts as "near". Near acquires the
     * wake lock with a 600,000 ms (10 minute) timeout if it is not held, and far releases it.
     */
    @Override
    public final void onSensorChanged(final SensorEvent sensorEvent) {
        if (sensorEvent.sensor.getType() == Sensor.TYPE_PROXIMITY) {
            if (sensorEvent.values[0] < sensorEvent.sensor.getMaximumRange()) {
                if (!this.screenWakeLock.isHeld()) {
                    this.screenWakeLock.acquire(600000L);
                }
            }
            else if (this.screenWakeLock.isHeld()) {
                this.screenWakeLock.release();
            }
        }
    }

    /**
     * The hook receiver is removed on every stop and registered again in onResume. The exception
     * is swallowed when it is not registered.
     */
    @Override
    protected final void onStop() {
        if (DeskPhone.isGrandstream()){
            try{
                this.unregisterReceiver(this.hookReceiver);
            }
            catch(IllegalArgumentException ignored){}
        }
        super.onStop();
    }

    static void handleHookOff(CallProgressActivity activity) {
        activity.finishRequested = true;
    }

    @Override
    protected final void onUserLeaveHint() {
        super.onUserLeaveHint();
    }

    @Override
    public final void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public final boolean shouldResetIdleTimer() {
        return false;
    }

    @Override
    public final void finish() {
        super.finish();
    }
}
