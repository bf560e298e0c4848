/*
 * Base for the app's screens. It applies the chosen theme and night mode, marks windows secure,
 * and lets them show over the lock screen during an active call. It also runs the runtime
 * permission flow: static helpers build permission lists and send requests,
 * requestCallPermissionsInternal asks for microphone and phone state, and
 * onRequestPermissionsResult routes each request code to logging, a settings dialog for
 * permanently denied permissions, a retry dialog, or the entropy dialog. Subclasses decide through
 * shouldResetIdleTimer whether user input and resuming touch the PIN cache and the PIN protection
 * check.
 */
package com.garvirio.android.activity;

import android.graphics.drawable.ColorDrawable;
import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.garvirio.beta.R;

import app.call.audio.AppSecurityController;
import app.call2.CallUtils;
import app.context.AppPreferences;
import app.context.PushManager;
import app.core.ThemeUtils;
import app.crash.SipSettingsHelper;
import app.dialog.NotificationHelper;
import listeners.PermissionsConfirmListener;
import app.listeners.PermissionsWizardClickListener;
import listeners.SettingsConfirmListener;
import app.log.Log2;
import audio.RandomAudioCapturer;
import pin.PinManager;
import app.contacts.ContactsRepository;

import java.util.ArrayList;
import java.util.logging.Level;

import zorg.platform.android.AndroidPlatform;

public abstract class BaseFragmentActivity extends AppCompatActivity {
    /**
     * Zero is used in three places: as the night mode preference default, as the settings listener
     * argument, and as a fully transparent color for dialog backgrounds.
     */
    public static final int DEFAULT_VALUE = 0;

    /**
     * SINGLE_TOP reuses an instance already on top, REORDER_TO_FRONT brings an existing instance
     * forward instead of stacking a new one, and NEW_TASK allows starting from a non-activity
     * context.
     */
    public static Intent createIntent(Context context, Class<?> actCls) {
        Intent intent = new Intent();
        intent.setClass(context, actCls);
        intent.setFlags(
                Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_REORDER_TO_FRONT |
                Intent.FLAG_FROM_BACKGROUND
        );
        // The action is the target's fully qualified class name, so each screen gets its own
        // action string.
        intent.setAction(actCls.getName());
        return intent;
    }

    /**
     * This is the minimum set: phone state and microphone. Notification posting is added from API
     * 33, where it became a runtime permission.
     */
    public static String[] getRequiredPermissions() {
        ArrayList<String> perms = new ArrayList<>();
        perms.add(Manifest.permission.READ_PHONE_STATE);
        perms.add(Manifest.permission.RECORD_AUDIO);
        if(Build.VERSION.SDK_INT >= 33) {
            perms.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        return perms.toArray(new String[0]);
    }

    /**
     * Every permission the app asks for at once. The media read permissions and notifications are
     * added only on API 33 or later.
     */
    public static String[] getAllPermissions() {
        ArrayList<String> perms = new ArrayList<>();
        perms.add(Manifest.permission.READ_PHONE_STATE);
        perms.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        perms.add(Manifest.permission.READ_CONTACTS);
        perms.add(Manifest.permission.CAMERA);
        perms.add(Manifest.permission.RECORD_AUDIO);
        perms.add(Manifest.permission.ACCESS_FINE_LOCATION);
        perms.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        if(Build.VERSION.SDK_INT >= 33) {
            perms.add(Manifest.permission.READ_MEDIA_IMAGES);
            perms.add(Manifest.permission.READ_MEDIA_AUDIO);
            perms.add(Manifest.permission.READ_MEDIA_VIDEO);

            perms.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        return perms.toArray(new String[0]);
    }

    public static boolean hasPermissions(Context context, String ...perms) {
        // Runtime permissions exist from API 23, so on 22 or lower everything counts as granted. A
        // null context or a null list also returns true, and an empty list skips the loop and
        // returns true.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1 || context == null || perms == null) {
            return true;
        }
        for (String perm : perms) {
            int check = ContextCompat.checkSelfPermission(context, perm);
            // 0 is PERMISSION_GRANTED. The first missing permission is logged and ends the scan
            // with false.
            if (check != 0) {
                Log2.logAt(Level.INFO, "permission  " + perm + " not granted");
                return false;
            }
        } return true;
    }

    public static void requestAllPermissions(Activity activity) {
        // The answer arrives in onRequestPermissionsResult under code 100. Exceptions are only
        // printed.
        if(Build.VERSION.SDK_INT > 22) {
            try {
                String[] perms = getAllPermissions();
                if(!hasPermissions(activity, perms)) {
                    ActivityCompat.requestPermissions(activity, perms, 100);
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * This works like requestAllPermissions, but the caller picks the permissions and the code.
     * The code decides which branch of onRequestPermissionsResult handles the answer.
     */
    public static void requestPermissions2(Activity activity, String[] perms, int code) {
        if(Build.VERSION.SDK_INT > 22) {
            try {
                if(!hasPermissions(activity, perms)) {
                    ActivityCompat.requestPermissions(activity, perms, code);
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns true only when microphone and phone state are both already granted. Otherwise it
     * starts a request and returns false, and the answer is handled later by the 1000/1001 branch
     * of onRequestPermissionsResult.
     */
    private boolean requestCallPermissionsInternal(int requestCode) {
        ArrayList<String> missingPermissions = new ArrayList<>();
        missingPermissions.add(Manifest.permission.RECORD_AUDIO);
        missingPermissions.add(Manifest.permission.READ_PHONE_STATE);
        if(!hasPermissions(this, missingPermissions.toArray(new String[missingPermissions.size()]))) {
            ActivityCompat.requestPermissions(
                this, missingPermissions.toArray(new String[0]), requestCode
            );
        } else {
            return true;
        }
        return false;
    }

    public void showEntropyDialog() {
        // Nothing happens once the platform random generator is initialized, so repeated calls are
        // harmless.
        if(!AndroidPlatform.getInstance().getRandomGenerator().isInitialized()) {
            ProgressDialog dialog = new ProgressDialog(this, R.style.PGSM_Progress_modern);
            dialog.setTitle("");
            dialog.setMessage(getString(R.string.QTN_COLLECTING_ENTROPY_TEXT));
            dialog.setIndeterminate(true);
            dialog.show();
            // ProgressDismissCallback closes the dialog whether capture succeeds or fails.
            new RandomAudioCapturer(new ProgressDismissCallback(dialog)).start();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if(Build.VERSION.SDK_INT >= 29) {
            AppPreferences.getInstance().getSettingsManager().getSipSettings().getClass();
            // The stored choice maps as follows: 1 forces night, 2 forces day, and anything else,
            // including the default 0, follows the system. This is applied only on API 29 or
            // later.
            int nightMode = AppPreferences.getInstance().getInt(DEFAULT_VALUE, "ApplicationSettings.chosenNightMode");

            if(nightMode != 1) {
                if(nightMode != 2) {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                } else {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                }
            } else {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            }
        }
        AppPreferences.getInstance().getSettingsManager().getSipSettings().getClass();
        // Any nonzero chosen theme selects the modern style, and 0 selects the original one.
        if(SipSettingsHelper.getChosenTheme() != 0) {
            setTheme(R.style.ThemePGSM_modern);
        } else {
            setTheme(R.style.ThemePGSM_original);
        }

        // With the modern theme in day mode, API 23 or later gets dark status bar icons so they
        // stay readable on a light bar.
        if(ThemeUtils.isModernTheme()) {
            boolean nightMode = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && !nightMode) {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
        }
        // Theme and night mode are set above, before super.onCreate, so they take effect when this
        // activity's views are created.
        super.onCreate(savedInstanceState);

        // FLAG_SECURE keeps window contents out of screenshots and non-secure displays.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        // While a call is busy and not disconnecting, the window may show over the keyguard and
        // dismiss it.
        if(PushManager.callManager.isBusy() && !PushManager.callManager.isCurrent(PushManager.callManager.disconnectingState)) {
            Window window = getWindow();
            if (window != null) {
                int availableFlags = WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
                window.addFlags(availableFlags);
            }
        }

        // finish() only schedules closing, so a subclass's onCreate still runs after this returns.
        if(AppSecurityController.getInstance().isClosing()) {
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only code 1000, from ensureCallPermissions, counts as initial. For 1001, a denied call
        // permission also moves the call into the disconnecting state.
        boolean initialCall = requestCode == 1000;
        switch(requestCode) {
            // Single-permission codes check only grantResults[0]. An empty result takes the denied
            // path. When denied and no rationale is due, meaning the user chose don't ask again, a
            // settings dialog opens; otherwise the denial is only logged.
            case 453:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log2.logAt(Log2.infoLevel, "gps permissions granted");
                } else {
                    if(!(
                        ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                        ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                    )) {
                        showSettingsDialog(this, R.string.PERMISSIONS_FOR_GPS_MUST_GRANTED_BY_SETTINGS);
                        Log2.logAt(Level.INFO, "user clicked don't ask again for gps permissions");
                    } else {
                        Log2.logAt(Log2.warningLevel, "gps permissions denied");
                    }
                }
                break;
            case 440:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log2.logAt(Log2.infoLevel, "android.permission.READ_EXTERNAL_STORAGE granted");
                } else {
                    if(!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        showSettingsDialog(this, R.string.PERMISSIONS_FOR_READ_EXTERNAL_STORAGE_MUST_BE_GRANTED_BY_SETTINGS);
                        Log2.logAt(Level.INFO, "user clicked don't ask again for permission android.permission.READ_EXTERNAL_STORAGE");
                    } else {
                        Log2.logAt(Log2.warningLevel, "android.permission.RECORD_AUDIO denied");
                    }
                }
                break;
            case 100:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log2.logAt(Log2.infoLevel, "android.permission.READ_CONTACTS granted");
                    ContactsRepository.getInstance().reload();
                } else {
                    if(!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS)) {
                        showSettingsDialog(this, R.string.PERMISSIONS_FOR_CONTACTS_LIST_MUST_BE_GRANTED_BY_SETTINGS);
                        Log2.logAt(Level.INFO, "user clicked don't ask again for permission android.permission.READ_CONTACTS");
                    } else {
                        Log2.logAt(Log2.warningLevel, "android.permission.READ_CONTACTS denied");
                    }
                }
                break;
            case 443:
            case 451:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log2.logAt(Log2.infoLevel, "android.permission.CAMERA granted");
                } else {
                    if(!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                        showSettingsDialog(this, R.string.PERMISSIONS_FOR_CAMERA_MUST_BE_GRANTED_BY_SETTINGS);
                        Log2.logAt(Level.INFO, "user clicked don't ask again for permission android.permission.CAMERA");
                    } else {
                        Log2.logAt(Log2.warningLevel, "android.permission.CAMERA denied");
                    }
                }
                break;
            case 601:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log2.logAt(Log2.infoLevel, "android.permission.RECORD_AUDIO granted");
                } else {
                    if(!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
                        showSettingsDialog(this, R.string.PERMISSIONS_FOR_MICROPHONE_MUST_BE_GRANTED_BY_SETTINGS);
                        Log2.logAt(Level.INFO, "user clicked don't ask again for permission android.permission.RECORD_AUDIO");
                    } else {
                        Log2.logAt(Log2.warningLevel, "android.permission.RECORD_AUDIO denied");
                    }
                }
                break;
            case 455:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log2.logAt(Log2.infoLevel, "android.permission.READ_CONTACTS granted");
                    ContactsRepository.getInstance().reload();
                } else {
                    if(!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.POST_NOTIFICATIONS)) {
                        showSettingsDialog(this, R.string.PERMISSIONS_TO_POST_NOTIFICATIONS_MUST_BE_ENABLED_FROM_SETTINGS);
                        Log2.logAt(Level.INFO, "user clicked don't ask again for permission android.permission.POST_NOTIFICATIONS");
                    } else {
                        Log2.logAt(Log2.warningLevel, "android.permission.POST_NOTIFICATIONS denied");
                    }
                }
                break;
            case 1000:
            case 1001:
                // An empty result, as from an interrupted request, does nothing for call
                // permissions.
                if(grantResults.length > 0) {
                    ArrayList<String> retryCallPermissions = new ArrayList<>();

                    for(int i = 0; i < permissions.length; i++) {
                        // -1 is PERMISSION_DENIED. A permanent denial opens the settings dialog
                        // and returns at once, so later entries are neither checked nor retried.
                        if(grantResults[i] == -1) {
                            if(!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                                showSettingsDialog(this, R.string.PERMISSIONS_FOR_OUTGOING_INCOMING_CALLS_MUST_GRANTED_BY_SETTINGS);
                                CallUtils.appendAndLog(new StringBuilder("user clicked don't ask again"), permissions[i], Level.INFO);
                                return;
                            }
                            CallUtils.appendAndLog(new StringBuilder("user clicked deny"), permissions[i], Level.INFO);
                            retryCallPermissions.add(permissions[i]);
                        }
                    }

                    // Example: permissions [RECORD_AUDIO, READ_PHONE_STATE] with results [0, -1]
                    // and a rationale still allowed gives a count of 1. The retry dialog then
                    // lists PHONE STATE under the same request code.
                    int deniedCount = retryCallPermissions.size();
                    if(deniedCount > 0) {
                        showMandatoryPermissionsDialog(this, retryCallPermissions.toArray(new String[deniedCount]), requestCode);
                        Log2.logAt(Log2.warningLevel, "missing readPhoneState or device microphone permissions ");

                        if (!initialCall) {
                            PushManager.callManager.setStatusAsync(PushManager.callManager.disconnectingState);
                        }
                    } else {
                        // Everything was granted, so the entropy dialog is requested. It does
                        // nothing if the generator is already ready.
                        showEntropyDialog();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * This is the non-initial variant: a later denial sets the call to disconnecting. The boolean
     * result is dropped.
     */
    public final void requestCallPermissions() {
        requestCallPermissionsInternal(1001);
    }

    /**
     * True means both permissions are already held. False means a request with code 1000 was
     * started.
     */
    public final boolean ensureCallPermissions() {
        return requestCallPermissionsInternal(1000);
    }

    /**
     * The dialog cannot be cancelled by back or an outside touch, so it closes only through its
     * two buttons.
     */
    public final void showSettingsDialog(final Activity activity, int message) {
        final String text = getString(message);
        final String title = getString(R.string.QTN_WARNING_TITLE);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        View parentView = getLayoutInflater().inflate(R.layout.generic_alert_layout_2_buttons, null);
        builder.setView(parentView);
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();

        TextView alertTitle = parentView.findViewById(R.id.alert_title);
        alertTitle.setText(title);
        TextView alertText = parentView.findViewById(R.id.alert_text);
        alertText.setText(text);

        Button confirmBtn = parentView.findViewById(R.id.alert_confirm_btn);
        confirmBtn.setText(R.string.QTN_SETTINGS_DIALOG_TITLE);
        // Confirm goes to SettingsConfirmListener. The abort listener receives the message
        // resource id together with the dialog.
        confirmBtn.setOnClickListener(new SettingsConfirmListener(DEFAULT_VALUE, dialog, activity, this));

        Button myAbortButton = parentView.findViewById(R.id.alert_abort_btn);
        myAbortButton.setText(R.string.QTN_CANCEL);

        PermissionsWizardClickListener wizardClick = new PermissionsWizardClickListener(message, dialog, this);
        myAbortButton.setOnClickListener(wizardClick);

        dialog.show();

        // The size is set after show() so that the dialog window exists with its attributes. For
        // example, a 1080 px visible frame gives 1080 × 0.8 = 864 px width, with the height left
        // unchanged.
        Rect rectangle = new Rect();

        if (getWindow() != null) {
            getWindow().getDecorView().getWindowVisibleDisplayFrame(rectangle);
            if (dialog.getWindow() != null) {
                float displayWidth = rectangle.width() * 0.8F;
                dialog.getWindow().setLayout((int) displayWidth, dialog.getWindow().getAttributes().height);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(DEFAULT_VALUE));
            }
        }
    }

    /**
     * Lists the denied permissions under a fixed heading in a dialog that cannot be cancelled and
     * has a single confirm button.
     */
    public final void showMandatoryPermissionsDialog(final Activity activity, String[] permissions, int requestCode) {
        StringBuilder buffer = new StringBuilder();
        final String title = getString(R.string.QTN_WARNING_DIALOG_TITLE);
        buffer.append(getString(R.string.PERMISSIONS_MANDATORY_LIST));
        buffer.append("\n \n");

        // Phone state, audio and notifications get short labels. Any other permission is shown by
        // its full name, one per line.
        for (String perm : permissions) {
            String log = perm;
            switch (perm) {
                case Manifest.permission.READ_PHONE_STATE:
                    log = "PHONE STATE";
                    break;
                case Manifest.permission.RECORD_AUDIO:
                    log = "RECORD AUDIO";
                    break;
                case Manifest.permission.POST_NOTIFICATIONS:
                    log = "POST NOTIFICATIONS";
                    break;
            }
            buffer.append(log);
            buffer.append("\n");
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        View parentView = getLayoutInflater().inflate(R.layout.generic_alert_layout, null);
        builder.setView(parentView);
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();

        TextView alertTitle = parentView.findViewById(R.id.alert_title);
        alertTitle.setText(title);
        TextView alertText = parentView.findViewById(R.id.alert_text);
        alertText.setText(buffer);

        Button confirmButton = parentView.findViewById(R.id.alert_confirm_btn);
        // The listener receives this request code and the same denied permissions that were
        // listed.
        PermissionsConfirmListener confirmClick = 
                new PermissionsConfirmListener(this, activity, requestCode, permissions, dialog);
        confirmButton.setOnClickListener(confirmClick);

        dialog.show();
        Rect rectangle = new Rect();
        if (getWindow() != null) {
            getWindow().getDecorView().getWindowVisibleDisplayFrame(rectangle);
            if (dialog.getWindow() != null) {
                float displayWidth = rectangle.width() * 0.8F;
                dialog.getWindow().setLayout((int) displayWidth, dialog.getWindow().getAttributes().height);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(DEFAULT_VALUE));
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A toast queued while the app was in the background is shown as soon as a screen resumes.
        NotificationHelper.getInstance().flushPendingToast();
        // Only screens that opt in run the PIN protection check on resume.
        if(shouldResetIdleTimer()) {
            AppSecurityController.getInstance().checkForPinProtectionAsync();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public final boolean dispatchTouchEvent(MotionEvent event) {
        // Only the press, not moves or releases, refreshes the PIN cache, so one tap counts once.
        if(shouldResetIdleTimer() && event.getAction() == MotionEvent.ACTION_DOWN) {
            PinManager.getInstance().refreshPinCache();
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        if(shouldResetIdleTimer() && event.getAction() == KeyEvent.ACTION_DOWN) {
            PinManager.getInstance().refreshPinCache();
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public final boolean dispatchGenericMotionEvent(MotionEvent event) {
        // Generic motion such as mouse or joystick input follows the same press-only rule.
        if(shouldResetIdleTimer() && event.getAction() == KeyEvent.ACTION_DOWN) {
            PinManager.getInstance().refreshPinCache();
        }
        return super.dispatchGenericMotionEvent(event);
    }

    /**
     * Return true to let input and resuming refresh the PIN cache and check PIN protection; return
     * false to skip both.
     */
    public abstract boolean shouldResetIdleTimer();

    /**
     *  show the activity over the lock screen and turn the screen on
     */
    public final void enableLockScreenDisplay() {
        // From API 27, activity methods replace the deprecated window flags. Only the older path
        // also keeps the screen on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1 /*SDK_INT 27*/) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);

            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            if (keyguardManager.isKeyguardLocked() && !keyguardManager.isKeyguardSecure()) {
                // keyguard is locked but not secure
                keyguardManager.requestDismissKeyguard(this, null);
            }

        } else {
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                            WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
    }

    /**
     * This must follow setContentView. Layouts without a header_title view are skipped silently.
     */
    protected final void setHeaderTitle(int id) {
        String titleStr = getString(id);
        TextView toolbarTitle = findViewById(R.id.header_title);
        if(toolbarTitle != null) {
            toolbarTitle.setText(titleStr);
        }
    }
}
