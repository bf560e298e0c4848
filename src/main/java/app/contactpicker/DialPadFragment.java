/*
 * Shows a dial pad whose buttons and menu depend on an ActionType read from the fragment
 * arguments. MAKE_CALL places calls, SEND_DTMF plays each key into the active call, and any other
 * mode offers an OK button. Key presses go through pressKey, which gives feedback, sends DTMF
 * where needed and appends the key to the input; startCall and callNumber hand the trimmed number
 * and a CallOptions value to the host activity, which must implement ResultCallback. In DTMF mode,
 * a '#' after '*1*<id>' asks KeyManager2 for a call key and holds back the '#' until the key
 * response arrives or a ResponseTimeoutTimer expires; the static serverTimedOut flag decides which
 * comes first. On Grandstream desk phones a broadcast receiver starts a call when the handset goes
 * off hook, and the options menu offers connect, log sending and update items.
 */
package app.contactpicker;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.garvirio.android.PrivateDroidApplication;
import com.garvirio.android.activity.CheckDuplicateContactsActivity;
import com.garvirio.android.activity.ContactSelectorActivity;
import com.garvirio.android.activity.DebugActivity;
import com.garvirio.android.activity.LicenseStatusActivity;
import com.garvirio.android.activity.MainActivity;
import com.garvirio.android.activity.MediaListActivity;
import com.garvirio.android.activity.MultiActionClickListener2;
import com.garvirio.android.activity.preference.ReadOnlyPreferencesActivity;
import com.garvirio.beta.R;

import app.call2.CallHandler;
import app.call2.CallInfo;
import app.context.AppPreferences;
import app.context.PushManager;
import app.core.ActionType;
import app.core.CallOptions;
import app.core.NetworkChangeEvent;
import app.core.ThemeUtils;
import app.crash.SipSettingsHelper;
import crypto.KeyPair2;
import app.dialog.NotificationHelper;
import app.info.AppInfo;
import app.keymanager.KeyManager2;
import app.keymanager.KeyManagerListener;
import app.keymanager.KeyRequest;
import app.keymanager.KeyServerResponse;
import app.listeners.DialogClickListener;
import app.listeners.MultiResultHandler;
import app.listeners.ResultCallback;
import app.log.Log2;
import app.ui.listeners.NavigationClickListener;
import app.ui.listeners.PreferenceClickListener;
import app.update.UpdateChecker;
import app.core.DeskPhone;

import java.io.File;
import java.lang.reflect.Field;
import java.util.logging.Level;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Listens to KeyManager2 for push-call key responses; it registers itself in pressKey when such a
 * request starts and unregisters in onDestroy.
 */
public class DialPadFragment extends Fragment implements KeyManagerListener {




    public static final int NONE_CODE = 0;
    //For push 3 Way call
    static boolean serverTimedOut = false;

    private SipSettingsHelper settings;
    /**
     * Stays null when the constructor fails to create it; pressKey then skips the tone.
     */
    private ToneGenerator toneGenerator = null;
    private TextView dialInput;
    /**
     * Set in onViewCreated; pressKey vibrates through it.
     */
    private Vibrator vibrator;
    /**
     * Last hook state from a Grandstream broadcast; only true starts a call.
     */
    private boolean hookOff;
    /**
     * Created only on Grandstream devices in onCreate; onResume and onStop register and unregister
     * the receiver with it.
     */
    private IntentFilter hookFilter;
    /**
     * Chosen in onCreateView from the arguments, MAKE_CALL when there are none; it drives
     * listeners, visibility, the menu and DTMF handling.
     */
    private ActionType actionType;
    private BroadcastReceiver hookReceiver;
    /**
     * The host activity, cast in onAttach; receives the number and call option.
     */
    private ResultCallback phoneNumberHandler;
    /**
     * Wait for a push-call key response; onKeyDownloaded cancels it when a response arrives first.
     */
    private CountDownTimer timeoutTimer;


    public DialPadFragment() {
        settings = SipSettingsHelper.getInstance();
        try {
            // Volume 100 is the top of ToneGenerator's 0 to 100 scale; tones use the music stream,
            // which onViewCreated binds to the volume keys.
            toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 100);
        } catch (Exception e) {
            Log2.logError("Unable to init ToneGenerator", e);
        }
    }

    public static void deleteLastDigit(DialPadFragment fragment) {
        // Removes one character from the end, e.g. '123' becomes '12'; an empty input is left
        // alone.
        if (fragment.dialInput.getText().toString().length() != 0) {
            fragment.dialInput.setText(fragment.dialInput.getText().toString().substring(0, fragment.dialInput.getText().length() - 1));
        }
    }

    public static void clearInput(DialPadFragment fragment) {
        fragment.dialInput.setText("");
    }

    public static void pressKey(@NonNull DialPadFragment fragment, int digit, String buttonStr) {
        Context appContext = fragment.getActivity();
        if (appContext != null) {
            AudioManager audioManager = (AudioManager) fragment.getActivity().getSystemService(Context.AUDIO_SERVICE);
            // A missing AudioManager yields 0, which equals RINGER_MODE_SILENT, so the key then
            // does not vibrate.
            if ((audioManager != null ? audioManager.getRingerMode() : 0) != AudioManager.RINGER_MODE_SILENT) {
                fragment.vibrator.vibrate(100L);
            }
        }
        ContentResolver cr = appContext.getContentResolver();
        boolean hapticEnabled = false;
        try {
            // Reads the system haptic setting, 0 when absent; it gates only the key tone below,
            // while the vibration above depends on the ringer mode alone.
            hapticEnabled = Settings.System.getInt(cr, Settings.System.HAPTIC_FEEDBACK_ENABLED, 0) != 0;
        } catch (Resources.NotFoundException ex) {
            Log2.logAt(Log2.warningLevel, "Could not retrieve system setting HAPTIC_FEEDBACK_ENABLED.");
        }

        if (hapticEnabled && fragment.toneGenerator != null) {
            // Plays the key's DTMF tone for 150 ms.
            fragment.toneGenerator.startTone(digit, 150);
        }

        // Only DTMF mode sends keys into the call; in other modes the key is just appended.
        if (fragment.actionType == ActionType.SEND_DTMF) {
            String currentDialInput = fragment.dialInput.getText().toString();
            // E.g. input '*1*4711' followed by '#' requests a key for user '4711' instead of
            // sending the '#' now.
            if (!TextUtils.isEmpty(currentDialInput) && buttonStr.equals("#") && currentDialInput.startsWith("*1*")) {
                // "*1*<user id>#" requests a push call key before the "#" is sent
                if (!currentDialInput.contains("#")) {
                    KeyManager2.getInstance().addListener(fragment);
                    String winUserId = currentDialInput.replace("*1*", "");
                    // Clears pending tasks for this user before the new request is made.
                    KeyManager2.getInstance().removePendingTasksFor(winUserId);
                    KeyManager2.getInstance().requestCallKey(winUserId);
                    // Reset before the timer starts so either the response or the timer can claim
                    // this request.
                    serverTimedOut = false;
                    // Waits 3 seconds by default; with push notifications enabled the configured
                    // push timeout, in seconds, is used, e.g. 10 gives a 10000 ms timer.
                    int timeOut = 3;
                    if (SipSettingsHelper.isPushNotificationEnabled()) {
                        timeOut = AppPreferences.getInstance().getSettingsManager().getSipSettings().getPushTimeout();
                    }
                    // On expiry the timer marks the request timed out and sends the held-back '#'.
                    fragment.timeoutTimer = new ResponseTimeoutTimer((timeOut) * 1000L);
                    fragment.timeoutTimer.start();
                }
            } else {
                // Every other key, including a plain '#', goes to the call as DTMF at once.
                CallHandler.getInstance().sendDtmf(buttonStr);
            }
        }

        // The key is shown in the input in every mode, the held-back '#' included.
        fragment.dialInput.append(buttonStr);
    }

    public static void appendPlus(DialPadFragment fragment) {
        // Bound to a long press on 0; appends '+' with no tone, vibration or DTMF.
        fragment.dialInput.append("+");
    }

    public static void callNumber(@NonNull DialPadFragment fragment) {
        // An empty field does nothing; otherwise the trimmed text goes on as a plain CALL and the
        // field is cleared.
        if (fragment.dialInput.getText().toString().length() > 0) {
            fragment.phoneNumberHandler.onResult(fragment.dialInput.getText().toString().trim(), fragment.actionType, CallOptions.CALL);
            clearInput(fragment);
        }
    }

    /**
     * Stores the action type under 'actionType', which onCreateView reads back.
     */
    public static DialPadFragment newInstance(ActionType action) {
        DialPadFragment fragment = new DialPadFragment();
        Bundle args = new Bundle();
        args.putSerializable("actionType", action);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The call option comes from the button. The multilevel button gives MULTILEVEL_CALL, except
     * on the Professional and ProfessionalDemo editions, where it stays CALL. The three-way button
     * gives CALL. Any other button, or a null view such as an off-hook event, gives null.
     */
    private void startCall(@Nullable View v) {
        CallOptions type = CallOptions.CALL;
        Log2.logAt(Level.INFO, "call started from DialPad");
        if (v != null) {
            final int buttonId = v.getId();
            if (buttonId == R.id.dialpad_multilevel_call) {
                String ReleaseVersion = AppInfo.getInstance().getEdition();
                if (!ReleaseVersion.equalsIgnoreCase("Professional") && !ReleaseVersion.equalsIgnoreCase("ProfessionalDemo")) {
                    type = CallOptions.MULTILEVEL_CALL;
                }
            } else if (buttonId != R.id.dialpad_3ways_call_sdes) {
                type = null;
            }
        } else {
            type = null;
        }
        // Nothing is passed on or cleared when the input is empty.
        if (dialInput.getText().toString().length() > 0) {

            // Grandstream devices get a short on-screen notice before the call is handed on.
            if (DeskPhone.isGrandstream()) {
                if (getActivity() != null)
                    Toast.makeText(getActivity().getApplicationContext(), "Calling ...", Toast.LENGTH_SHORT).show();
            }
            phoneNumberHandler.onResult(dialInput.getText().toString().trim(), actionType, type);
            clearInput(this);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host must implement ResultCallback; any other host fails at attach time with a
            // message naming it.
            phoneNumberHandler = (ResultCallback) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement PhoneNumberHandler");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister in onDestroy, so refreshLayoutIfNetworkChanged gets events
        // only during the fragment's life.
        EventBus.getDefault().register(this);
        if (DeskPhone.isGrandstream()) {
            // Clear the permanent menu key flag so the overflow menu is shown
            try {
                // Any failure of this reflection is swallowed, and the flag keeps the value the
                // device reports.
                ViewConfiguration config = ViewConfiguration.get(getActivity());
                Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            } catch (Exception ex) {
                // ignored
            }

            // A broadcast whose 'hookoff' extra is true starts a call from the current input with
            // a null call option; a missing extra counts as false.
            hookReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(@NonNull final Context ctx, @NonNull final Intent i) {
                    hookOff = i.getBooleanExtra("hookoff", false);
                    if (hookOff) {
                        startCall(null);
                    }
                }
            };

            hookFilter = new IntentFilter();
            // Only this hook event action reaches the receiver.
            hookFilter.addAction("com.base.module.phone.HOOKEVENT");

            if (getActivity() != null) {
                // First registration; onResume registers it again and onStop unregisters it.
                getActivity().registerReceiver(hookReceiver, hookFilter);
            }
        }


    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The main menu is inflated only when dialing; the removal and lookup below run in every
        // mode, and the null check covers modes where the update item is absent.
        if (actionType == ActionType.MAKE_CALL) {
            inflater.inflate(R.menu.main_screen_menu, menu);
        }
        menu.removeItem(R.id.main_menu_debug_utils);
        final MenuItem menuItem = menu.findItem(R.id.main_menu_update);
        if (menuItem != null) {
            // Update is shown only when an update was already announced and updates are supported
            // here.
            menuItem.setVisible(AppPreferences.getInstance().getBoolean("ApplicationSettings.alreadyNotifiedUpdateAvailable", false)
                    && UpdateChecker.isUpdateSupported());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The theme picks the layout; onViewCreated looks up its ids without null checks, so both
        // layouts need them.
        ViewGroup root = ThemeUtils.isModernTheme()
                ? (ViewGroup) inflater.inflate(R.layout.dialpad_modern, container, false)
                : (ViewGroup) inflater.inflate(R.layout.dialpad_original, container, false);
        // Arguments that lack the key give null, which takes the last branch of each mode check in
        // onViewCreated.
        actionType = getArguments() == null ? ActionType.MAKE_CALL : (ActionType) getArguments().getSerializable("actionType");
        setMenuVisibility(true);
        return root;
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        // Removes the listener added by pressKey so key responses no longer reach this fragment.
        KeyManager2.getInstance().removeListener(this);
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (getActivity() != null) {
            // Recreates the whole activity, so the layout is inflated again for the new
            // configuration.
            getActivity().recreate();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every case returns false, so no item is reported as handled here.
        switch (item.getItemId()) {
            case R.id.main_menu_check_duplicate_contacts:
                startActivity(new Intent(getActivity(), CheckDuplicateContactsActivity.class));
                return false;
            case R.id.main_menu_connect:
                // Going offline records that the user stopped the connection and stops the SIP
                // service; going online clears that mark before connecting.
                if (PushManager.getInstance().getSipConnector().isConnected()) {
                    settings.setUserHasStopConnection(true);
                    PushManager pm = PushManager.getInstance();
                    pm.stopSipService(getActivity());
                    Log2.logAt(Log2.infoLevel, "[DialPadFragment] User goes Offline");

                } else {
                    settings.setUserHasStopConnection(false);
                    PushManager.getInstance().connect(getActivity(), true);
                    Log2.logAt(Log2.infoLevel, "[DialPadFragment] User goes Online");
                }
                return false;
            case R.id.main_menu_send_log:
                if (getActivity() != null) {
                    // Zips the logs and shares the archive through the FileProvider authority with
                    // read permission for the receiving app; the subject and body use the app
                    // caption, and the recipient is the configured customer service address.
                    String logFile = Log2.zipLogs();
                    File attachment = new File(logFile);
                    Uri sendUri = FileProvider.getUriForFile(getActivity(), "com.garvirio.beta.logfileprovider", attachment);
                    String PACKAGE_NAME = getResources().getString(R.string.QTN_CAPTION_STRING);
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(android.content.Intent.ACTION_SEND);
                    sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    sendIntent.setType(getActivity().getContentResolver().getType(sendUri));
                    sendIntent.putExtra(Intent.EXTRA_STREAM, sendUri);
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, "[" + PACKAGE_NAME + "] Log info");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, PACKAGE_NAME + " log");
                    sendIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{settings.getCustomerServiceEmail()});
                    Intent chooser = Intent.createChooser(sendIntent, "Email:");
                    startActivity(chooser);
                }
                return false;
            case R.id.main_menu_media:
                startActivity(new Intent(getActivity(), MediaListActivity.class));
                return false;
            case R.id.main_menu_settings:
                startActivity(new Intent(getActivity(), ReadOnlyPreferencesActivity.class));
                return false;
            case R.id.main_menu_debug_utils:
                startActivity(new Intent(getActivity(), DebugActivity.class));
                return false;
            case R.id.main_menu_invite:
                Intent intent = new Intent(getActivity(), ContactSelectorActivity.class);
                intent.putExtra("actionType", ActionType.INVITE);
                startActivity(intent);
                NotificationHelper.getInstance().showToastFromRes(R.string.QTN_VIRAL_DISTRIBUTION_INFORM);
                return false;
            case R.id.main_menu_license:
                startActivity(new Intent(getActivity(), LicenseStatusActivity.class));
                return false;
            case R.id.main_menu_update:
                FragmentActivity activity = getActivity();
                // Update info is fetched only when the host is MainActivity; the success result
                // goes to MultiResultHandler with kind 4.
                if (activity instanceof MainActivity) {
                    MainActivity mainActivity = (MainActivity) activity;
                    mainActivity.getAppUpdateManager()
                            .getAppUpdateInfo()
                            .addOnSuccessListener(new MultiResultHandler(mainActivity, 4));
                }
                return false;

        }
        return false;
    }

    /**
     * Uses the same rule as onViewCreated: hidden for the Professional and ProfessionalDemo
     * editions, otherwise shown only if multilevel security is supported; does nothing before the
     * view exists.
     */
    public void refreshThreeWaysButton() {
        if (getView() != null) {
            View threeWayButton = getView().findViewById(R.id.dialpad_3ways_call_sdes);
            boolean showButton = false;
            String ReleaseVersion = AppInfo.getInstance().getEdition();
            if (ReleaseVersion.equalsIgnoreCase("Professional") || ReleaseVersion.equalsIgnoreCase("ProfessionalDemo")) {
                showButton = false;
            } else {
                showButton = settings.isMultilevelSecuritySupported();
            }
            threeWayButton.setVisibility(showButton ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        boolean showConnect = false;
        // Only the dialing menu is adjusted; other modes keep the menu as created.
        if (actionType == ActionType.MAKE_CALL) {
            // if update available show it :
            MenuItem item = menu.findItem(R.id.main_menu_update);
            item.setVisible(AppPreferences.getInstance().getBoolean("ApplicationSettings.alreadyNotifiedUpdateAvailable", false)
                    && UpdateChecker.isUpdateSupported());

            // remove the option for check duplicate contacts when the
            // address book is remote :
            if (settings.isRemoteAddressBook()) {
                MenuItem checkDuplicateContacts = menu.findItem(R.id.main_menu_check_duplicate_contacts);
                checkDuplicateContacts.setVisible(false);
            }

            MenuItem connect = menu.findItem(R.id.main_menu_connect);
            // While an account still needs registering, connect is disabled whatever the
            // connection state.
            if (PrivateDroidApplication.needsAccountRegistration()) {
                connect.setEnabled(false);
            } else {
                connect.setEnabled(true);
                // While connecting, the item reads 'connecting' and is disabled.
                if (PushManager.callManager.isCurrent(PushManager.callManager.connectingState)) {
                    connect.setTitle(R.string.QTN_CONNECTING);
                    connect.setEnabled(false);
                } else {
                    // In the registering state the item offers going offline; in any other state
                    // it offers going online.
                    showConnect = PushManager.callManager.isCurrent(PushManager.callManager.registeringState);
                    connect.setEnabled(true);
                    connect.setTitle(showConnect ? R.string.QTN_MENU_GO_OFFLINE : R.string.QTN_MENU_GO_ONLINE);
                    // On API 28 and above each item title is redrawn in brand white over its full
                    // length; this runs only on this branch, not while connecting or when
                    // registration is needed.
                    if (getContext() != null && (Build.VERSION.SDK_INT >= 28)) {
                        for (int i = 0; i < menu.size(); i++) {
                            MenuItem mi = menu.getItem(i);
                            SpannableString mNewTitle = new SpannableString(menu.getItem(i).getTitle().toString());
                            mNewTitle.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.brand_white)), 0, mNewTitle.length(), 0);
                            mi.setTitle(mNewTitle);
                        }
                    }

                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void refreshLayoutIfNetworkChanged(NetworkChangeEvent event) {
        if (AppPreferences.getInstance().getBoolean("ApplicationSettings.alreadyNotifiedUpdateAvailable", false)) {
            Activity activity = getActivity();
            if (activity != null) {
                activity.invalidateOptionsMenu();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Asks for the options menu each time the fragment resumes.
        setHasOptionsMenu(true);
        if (getActivity() != null && DeskPhone.isGrandstream()) {
            // Registers the hook receiver again after the unregister in onStop.
            getActivity().registerReceiver(hookReceiver, hookFilter);
        }
    }

    @Override
    public void onStop() {
        if (getActivity() != null && DeskPhone.isGrandstream()) {
            try {
                // Unregistering a receiver that is not registered throws IllegalArgumentException;
                // that case is logged and ignored, and any other such exception is rethrown.
                getActivity().unregisterReceiver(hookReceiver);
            } catch (IllegalArgumentException e) {
                if (e.getMessage().contains("Receiver not registered")) {
                    Log.w("PGSM", "Tried to unregister the reciver when it's not registered");
                } else {
                    // rethrow unexpected exception
                    throw e;
                }
            }
        }
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        final FragmentActivity activity = getActivity();

        if (activity != null) {
            // The vibrator pressKey uses is taken here, so keys rely on the view having been
            // created.
            vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
            // Hardware volume keys then adjust the music stream the key tones play on.
            activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        }
        View buttonRoot = getView();
        final FragmentActivity activitiy = getActivity();
        if (buttonRoot != null) {
            // Dialing binds the three-way and multilevel call buttons, DTMF binds hang up and
            // abort, and any other mode binds the OK button.
            if (actionType == ActionType.MAKE_CALL) {
                buttonRoot.findViewById(R.id.dialpad_3ways_call_sdes).setOnClickListener(new NavigationClickListener(this, 3));
                buttonRoot.findViewById(R.id.dialpad_multilevel_call).setOnClickListener(new MultiActionClickListener2(this, 8));
            } else if (actionType == ActionType.SEND_DTMF) {
                // Hang up records end status 1, moves the call manager to disconnecting without
                // waiting and closes the activity; abort records call type 1 and closes it.
                buttonRoot.findViewById(R.id.hangup_button).setOnClickListener(v -> { CallInfo.getInstance().setEndCallStatus(1); PushManager.callManager.setStatusAsync(PushManager.callManager.disconnectingState); activitiy.finish(); });
                buttonRoot.findViewById(R.id.abort_button).setOnClickListener(v -> { CallInfo.getInstance().setCallType(1); activitiy.finish(); });
            } else {
                buttonRoot.findViewById(R.id.dialpad_ok).setOnClickListener(new PreferenceClickListener(this, 2));
            }

            buttonRoot.findViewById(R.id.dialpad_cancel).setOnClickListener(new DialogClickListener(this, 6));
            // A long press on cancel clears the whole input; a plain click goes to the
            // DialogClickListener.
            buttonRoot.findViewById(R.id.dialpad_cancel).setOnLongClickListener(v -> { clearInput(this); return true; });
            buttonRoot.findViewById(R.id.dialpad_0).setOnLongClickListener(v -> { appendPlus(this); return true; });
            // Each key gets its character and matching DTMF tone; star and pound use TONE_DTMF_S
            // and TONE_DTMF_P.
            bindDialKey((ImageButton) buttonRoot.findViewById(R.id.dialpad_0), "0", ToneGenerator.TONE_DTMF_0);
            bindDialKey((ImageButton) buttonRoot.findViewById(R.id.dialpad_1), "1", ToneGenerator.TONE_DTMF_1);
            bindDialKey((ImageButton) buttonRoot.findViewById(R.id.dialpad_2), "2", ToneGenerator.TONE_DTMF_2);
            bindDialKey((ImageButton) buttonRoot.findViewById(R.id.dialpad_3), "3", ToneGenerator.TONE_DTMF_3);
            bindDialKey((ImageButton) buttonRoot.findViewById(R.id.dialpad_4), "4", ToneGenerator.TONE_DTMF_4);
            bindDialKey((ImageButton) buttonRoot.findViewById(R.id.dialpad_5), "5", ToneGenerator.TONE_DTMF_5);
            bindDialKey((ImageButton) buttonRoot.findViewById(R.id.dialpad_6), "6", ToneGenerator.TONE_DTMF_6);
            bindDialKey((ImageButton) buttonRoot.findViewById(R.id.dialpad_7), "7", ToneGenerator.TONE_DTMF_7);
            bindDialKey((ImageButton) buttonRoot.findViewById(R.id.dialpad_8), "8", ToneGenerator.TONE_DTMF_8);
            bindDialKey((ImageButton) buttonRoot.findViewById(R.id.dialpad_9), "9", ToneGenerator.TONE_DTMF_9);
            bindDialKey((ImageButton) buttonRoot.findViewById(R.id.dialpad_star), "*", ToneGenerator.TONE_DTMF_S);
            bindDialKey((ImageButton) buttonRoot.findViewById(R.id.dialpad_pound), "#", ToneGenerator.TONE_DTMF_P);
        }
        // Assigned after the key listeners are bound; they read it only on click, after this line
        // has run.
        dialInput = (TextView) view.findViewById(R.id.dialpad_input);
        boolean showButton = false;
        String ReleaseVersion = AppInfo.getInstance().getEdition();
        // The three-way button is hidden for Professional editions and when multilevel security is
        // unsupported; refreshThreeWaysButton can reapply this later.
        if (ReleaseVersion.equalsIgnoreCase("Professional") || ReleaseVersion.equalsIgnoreCase("ProfessionalDemo")) {
            view.findViewById(R.id.dialpad_3ways_call_sdes).setVisibility(View.GONE);
        } else {
            showButton = settings.isMultilevelSecuritySupported();
            if (!showButton) {
                view.findViewById(R.id.dialpad_3ways_call_sdes).setVisibility(View.GONE);
            }
        }
        // Dialing hides the DTMF controls and OK; DTMF hides the call buttons, OK and cancel;
        // other modes hide the call buttons and DTMF controls, leaving OK.
        if (actionType == ActionType.MAKE_CALL) {
            view.findViewById(R.id.dtmf_layout).setVisibility(View.GONE);
            view.findViewById(R.id.dialpad_ok).setVisibility(View.GONE);
        } else if (actionType == ActionType.SEND_DTMF) {
            view.findViewById(R.id.dialpad_3ways_call_sdes).setVisibility(View.GONE);
            view.findViewById(R.id.dialpad_multilevel_call).setVisibility(View.GONE);
            view.findViewById(R.id.dialpad_ok).setVisibility(View.GONE);
            view.findViewById(R.id.dialpad_cancel).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.dialpad_3ways_call_sdes).setVisibility(View.GONE);
            view.findViewById(R.id.dialpad_multilevel_call).setVisibility(View.GONE);
            view.findViewById(R.id.dtmf_layout).setVisibility(View.GONE);
        }
    }


    /**
     * Lets code outside the class start a call through the private startCall with the clicked
     * view.
     */
    public static void callFromView(DialPadFragment fragment, View v) {
        fragment.startCall(v);
    }

    private void bindDialKey(@NonNull ImageButton button, String buttonStr, int digit) {
        button.setOnClickListener(v -> pressKey(this, digit, buttonStr));
    }

    @Override
    public void onKeyDownloaded(KeyRequest keyRequest, KeyServerResponse keyServerResponse) {
        // A null response or a call response of -1 is dropped without touching the timer or flag,
        // so the timeout still applies.
        if (keyServerResponse != null) {
            if (keyServerResponse.getCallResponse() == -1) {
                return;
            }
            final String winUserId = keyServerResponse.getCallerId();
            // Locks on the fragment while checking and setting serverTimedOut.
            synchronized (this) {
                int responseCode = keyServerResponse.getCallResponse();
                Log2.logAt(Level.INFO, "push call response code: " + responseCode + "for caller id :" + winUserId);
                // A true flag means the timer already fired or an earlier response was handled, so
                // the '#' has gone out and this response is ignored.
                if (serverTimedOut) {
                    Log2.logAt(Log2.infoLevel, " SERVER RESPONSE TIMEOUT ..callerId : " + winUserId + " IGNORE REQUEST");
                    return;
                }
                Log2.logAt(Log2.infoLevel, "stopPushCallRequest and send ha ");
                // Marks the request done so later responses are ignored, then stops the timer
                // before it can send its own '#'.
                serverTimedOut = true;
                if (timeoutTimer != null) {
                    timeoutTimer.cancel();
                }
                // Only code 200 marks the call as three-way; any other code still sends the
                // held-back '#'.
                if (responseCode == 200) {
                    CallInfo.getInstance().markThreeWay();
                }
                CallHandler.getInstance().sendDtmf("#");
            }
        }
    }

    /**
     * Key download errors do nothing here; the held-back '#' then comes from the timer's expiry.
     */
    @Override
    public void onKeyDownloadError(KeyRequest keyRequest, int message, String messageKey, Exception e) {
    }

    @Override
    public void onKeyPublished(KeyPair2 keyPair, KeyServerResponse keyServerResponse) {
    }

    @Override
    public void onKeyPublishError(KeyPair2 keyPair, int message, String messageKey, Exception e) {
    }

    @Override
    public void onConnectionError(int code, Exception e, String messageKey) {
    }

}
