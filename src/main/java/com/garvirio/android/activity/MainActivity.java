/*
 * Hosts the main tabbed screen: a ViewPager2 with dial pad, contacts and call history tabs, plus a
 * message history tab when messaging is enabled. It also manages a set of one-off prompt dialogs
 * and the Play in-app update and review flows. onCreate builds the pager, starts the update check
 * and shows whichever prompts their preference flags allow; onResume re-syncs the tab count, call
 * screens and pending prompts. Update progress arrives through onStateUpdate because the activity
 * is the registered install listener, and a flow started by startUpdateFlow returns through
 * onActivityResult. The public static helpers take the activity as an argument and change its
 * private dialog fields and preferences, and a dialog field set to null is one that onResume will
 * not show again.
 */
package com.garvirio.android.activity;

import android.graphics.drawable.ColorDrawable;
import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.garvirio.android.activity.wizard.EnableBiometricIntroActivity;
import com.garvirio.android.activity.wizard.InsertNewPinActivity;
import com.garvirio.beta.R;

import app.call.audio.AppSecurityController;
import app.call2.CallHandler;
import callbacks.UpdateInfoCallback;
import common.AppState;
import app.config.ServerUrls;
import app.context.AppPreferences;
import app.contactpicker.ContactPickerFragment;
import app.contactpicker.DialPadFragment;
import app.contactpicker.GlobalHistoryFragment;
import app.contactpicker.HistoryKind;
import app.core.ActionType;
import app.core.CallOptions;
import app.core.DuplicateContactsChecker;
import app.core.ThemeUtils;
import app.crash.SipSettingsHelper;
import app.dialog.NotificationHelper;
import app.info.AppInfo;
import app.invite.NetworkMonitor;
import app.keymanager.KeyManager2;
import app.keymanager.KeyManagerListener;
import app.keymanager.KeyRequest;
import app.keymanager.KeyServerResponse;
import crypto.KeyPair2;
import app.listeners.ActivityClickListener;
import app.listeners.ActivityClickListener2;
import app.listeners.ActivityOpenRunnable;
import app.listeners.BiometricUtils;
import app.listeners.CancelDialogListener;
import app.listeners.CheckedChangeDispatcher;
import app.listeners.ClickDispatcher;
import app.listeners.DialogClickListener;
import app.listeners.DialogDismissListener2;
import app.listeners.MainActivityCheckListener;
import app.listeners.MainActivityClickListener;
import app.listeners.NavigationClickListener;
import app.listeners.ResultCallback;
import listeners.ViewModelObserver;
import app.log.Log2;
import pin.PinManager;
import app.viewmodel.InAppReviewViewModel;

import java.util.Date;
import java.util.logging.Level;

/**
 * Serves as the result callback for destination selection, as a key manager listener from onResume
 * until onStop, and as the install-state listener of the update manager.
 */
public class MainActivity extends BaseFragmentActivity implements ResultCallback, KeyManagerListener, InstallStateUpdatedListener {
	public static final int DEFAULT_TAB_INDEX = 0;

	/**
	 * Shared settings singleton, read for messaging, multilevel security and attachment support,
	 * and written for the pending-update flag.
	 */
	private final SipSettingsHelper applicationSettings = SipSettingsHelper.getInstance();

	private ViewPager2 pager;

	/**
	 * Filled lazily by MainPagerAdapter.createFragment; callFragment stays null until the pager
	 * first asks for position 0, and onKeyDownloaded checks for that before acting.
	 */
	private DialPadFragment callFragment;
	private ContactPickerFragment contactsFragment;
	private GlobalHistoryFragment callHistoryFragment;
	private GlobalHistoryFragment messageHistoryFragment;
	/**
	 * Each prompt dialog field stays non-null from creation until a static dismiss helper clears
	 * it; while it is non-null, onPause hides the dialog and onResume shows it again.
	 */
	private AlertDialog enablePinDialog;
	private AlertDialog duplicateContactsDialog;
	private AlertDialog biometricFeatureDialog;
	private AlertDialog selfRegistrationDialog;

	InAppReviewViewModel mainViewModel;

	private AppUpdateManager appUpdateManager;
	/**
	 * Snapshot of the messaging setting that fixes the pager's item count, 4 with messaging and 3
	 * without; onResume compares it with the live setting to insert or remove the last tab.
	 */
	private boolean wasMessagingEnabled;

	/**
	 * Observer bound to this activity and registered on the review event LiveData in onCreate.
	 */
	private final ViewModelObserver viewModelObserver = new ViewModelObserver(this, 1);

	public boolean isMainScreen() {
		return true;
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
	    // 1622 is the request code passed in startUpdateFlow, so only outcomes of the flexible
	    // update flow are handled here.
	    if (requestCode == 1622) {
			// handle the result of the update flow
			if (resultCode == RESULT_CANCELED) {
				Log2.logAt(Log2.infoLevel, "Update check - user canceled");
				applicationSettings.setUpdateNotificationPending(true);
				invalidateOptionsMenu();
			} else if (resultCode == 1) {
				Log2.logAt(Log2.infoLevel, "Update check - update flow failed");
				applicationSettings.setUpdateNotificationPending(true);
				invalidateOptionsMenu();
				Toast.makeText(MainActivity.this, R.string.UPDATE_FAILED_ERROR, Toast.LENGTH_LONG).show();
		    }
	    }
	}

	@SuppressLint("MissingInflatedId")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		int layout;
		// The theme picks one of two layouts; the code below looks up pager, toolbar and
		// tab_layout in either one, and a missing pager skips the whole tab setup.
		if (ThemeUtils.isModernTheme()) {
			layout = R.layout.main_modern;
		} else {
			layout = R.layout.main_original;
		}

		// the layout of tabs depends on the current theme
		setContentView(layout);
		// The result is set to OK on every creation and again on every new intent.
		setResult(RESULT_OK);

		// The review view model is started at once and its review event feeds viewModelObserver,
		// while onResume decides when to request a review.
		mainViewModel = new ViewModelProvider(this).get(InAppReviewViewModel.class);
		mainViewModel.start();
		mainViewModel.getReviewEvent().observe(this, viewModelObserver);

		pager = findViewById(R.id.pager);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		// The snapshot must be taken before the adapter exists, because getItemCount reads it.
		wasMessagingEnabled = applicationSettings.isMessagingEnabled();
		if (pager != null) {
			MainPagerAdapter adapter = new MainPagerAdapter(this);
			pager.setAdapter(adapter);

			TabLayout tabLayout = findViewById(R.id.tab_layout);
			// The tab configuration callback is empty; setupTabs applies titles and icons
			// afterwards and must run after attach, so that the tabs exist.
			TabLayoutMediator mediator = new TabLayoutMediator(tabLayout, pager, false, (tab, position) -> { });
			mediator.attach();

			setupTabs();

			pager.registerOnPageChangeCallback(new MainTabPageListener());
		}

		final Intent intent = new Intent();
		intent.setClassName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity");
		// The query returns a match only when the named system-manager activity is installed, and
		// a non-empty result enables the protected-app prompt.
		final boolean isEnabled = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;

		// The prompt appears while the preference keeps its default true; when the activity is
		// absent the preference is forced to false, so a device without that activity is never
		// prompted even if it appears later.
		if (isEnabled && AppPreferences.getInstance().getBoolean("ApplicationSettings.isHuaweiProtectedAppDialogRequired", true)) {
			new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.DROID_HUAWEI_PROTECTED_APP_HEADER)
					.setMessage(R.string.DROID_HUAWEI_PROTECTED_APP_BODY).setPositiveButton(R.string.BB_TEXT_CONNECTION_WIZARD_TEST_CONTINUE_BUTTON, new ActivityClickListener(this, 1))
					.setNegativeButton(android.R.string.cancel, null).show();
		} else {
			AppPreferences.getInstance().put(Boolean.FALSE, "ApplicationSettings.isHuaweiProtectedAppDialogRequired");
		}

		// check for updates
		initAppUpdateManager();
		// Without a network the update check is skipped for this creation; otherwise the update
		// info is delivered to an UpdateInfoCallback bound to this activity.
		if (!NetworkMonitor.hasNetworkConnection()) {
			Log2.logAt(Log2.infoLevel, "Update check - no internet connection available - do nothing");
		} else {
			if (appUpdateManager == null) {
				initAppUpdateManager();
			}
			appUpdateManager.getAppUpdateInfo().addOnSuccessListener(new UpdateInfoCallback(this, 3));
		}

		// Shows the self-registration alert only when its preference flag is set.
		showSelfRegistrationDialog();

		// The PIN suggestion needs no PIN, a finished wizard, the suggestion flag still true and
		// attachments enabled. The biometric prompt below needs a PIN to be set, so at most one of
		// the two opens in a single onCreate.
		if (!PinManager.getInstance().isPinSet() && AppPreferences.getInstance().getSettingsManager().isWizardCompleted()
				&& AppPreferences.getInstance().getBoolean("ApplicationSettings.showEnablePinSuggestion", true)
				&& applicationSettings.isAttachmentEnabled()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			View layoutDialog = getLayoutInflater().inflate(R.layout.generic_alert_layout_2_buttons_with_checkbox, null);

			builder.setView(layoutDialog);
			// Not cancelable, so back presses and outside taps leave it open and only its buttons
			// act on it.
			builder.setCancelable(false);

			enablePinDialog = builder.create();
			TextView messageTitle = layoutDialog.findViewById(R.id.alert_title);
			TextView messageText = layoutDialog.findViewById(R.id.alert_text);
			CheckBox checkbox = layoutDialog.findViewById(R.id.alert_checkbox);
			Button butAbort = layoutDialog.findViewById(R.id.alert_abort_btn);
			Button butConfirm = layoutDialog.findViewById(R.id.alert_confirm_btn);
			messageTitle.setText(R.string.ENABLE_PIN_SUGGESTION_DIALOG_TITLE);
			messageText.setText(R.string.ENABLE_PIN_SUGGESTION_DIALOG_BODY);

			checkbox.setOnCheckedChangeListener(new CheckedChangeDispatcher(this, 0));
			butConfirm.setOnClickListener(new ActivityClickListener2(this, 2));

			butAbort.setOnClickListener(new ClickDispatcher(this, 1));

			// The window background is cleared so that only the inflated layout is drawn.
			enablePinDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

			enablePinDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
			enablePinDialog.show();
		}

		// Offered while the new-feature flag is still true, a PIN exists and the device can
		// authenticate with biometrics.
		if (AppPreferences.getInstance().getBoolean("ApplicationSettings.showNewFeatureBiometric", true) && PinManager.getInstance().isPinSet() && BiometricUtils.canAuthenticate(getApplicationContext())) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			View layoutDialog = getLayoutInflater().inflate(R.layout.generic_alert_layout_2_buttons_with_checkbox, null);

			builder.setView(layoutDialog);
			builder.setCancelable(false);

			biometricFeatureDialog = builder.create();
			TextView messageTitle = layoutDialog.findViewById(R.id.alert_title);
			TextView messageText = layoutDialog.findViewById(R.id.alert_text);
			CheckBox checkbox = layoutDialog.findViewById(R.id.alert_checkbox);
			Button butAbort = layoutDialog.findViewById(R.id.alert_abort_btn);
			Button butConfirm = layoutDialog.findViewById(R.id.alert_confirm_btn);
			messageTitle.setText(R.string.BIOMETRIC_NEW_FEATURE_DIALOG_TITLE);
			messageText.setText(R.string.BIOMETRIC_NEW_FEATURE_DIALOG_BODY);

			checkbox.setOnCheckedChangeListener(new MainActivityCheckListener(this));
			butConfirm.setOnClickListener(new DialogClickListener(this, 2));
			butAbort.setOnClickListener(new MainActivityClickListener(this, 1));

			biometricFeatureDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

			biometricFeatureDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
			biometricFeatureDialog.show();
		}

		DuplicateContactsChecker.getInstance().checkDuplicateContacts();

		final Intent i = getIntent();
		// Runs after the pager is set up, because tab selection checks the adapter's item count.
		selectTabFromIntent(i);

		// ask for permission to show notifications on Android 13 and above
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
				&& !AppPreferences.getInstance().getSettingsManager().isLimitedMode() && androidx.core.content.ContextCompat.checkSelfPermission(this,
				Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
			// On Android 13 and later, outside limited mode, the notification permission is
			// requested with code 455, first through the rationale dialog when the platform says
			// an explanation is due.
			if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
				showMandatoryPermissionsDialog(this, new String[] { Manifest.permission.POST_NOTIFICATIONS }, 455);
			} else {
				requestPermissions(new String[] { Manifest.permission.POST_NOTIFICATIONS }, 455);
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// A reused activity receives its new extras here, so the tab or update action is applied
		// before the base call.
		selectTabFromIntent(intent);
		setResult(RESULT_OK);
		super.onNewIntent(intent);
	}

	@Override
	protected void onPause() {
		// Visible prompts are hidden on pause but their fields are kept, so onResume can show them
		// again.
		if (selfRegistrationDialog != null && selfRegistrationDialog.isShowing()) {
			selfRegistrationDialog.dismiss();
		}
		if (duplicateContactsDialog != null && duplicateContactsDialog.isShowing()) {
			duplicateContactsDialog.dismiss();
		}
		if (biometricFeatureDialog != null && biometricFeatureDialog.isShowing()) {
			biometricFeatureDialog.dismiss();
		}
		if (enablePinDialog != null && enablePinDialog.isShowing()) {
			enablePinDialog.dismiss();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		// The flag is cleared before recreate so that the recreated activity does not recreate
		// itself again.
		if (AppPreferences.getInstance().getBoolean("ApplicationSettings.justChangedTheme", false)) {
			AppPreferences.getInstance().put(Boolean.FALSE, "ApplicationSettings.justChangedTheme");
			recreate();
		}
		// Added here and removed in onStop, so key download events reach this activity only while
		// it is started.
		KeyManager2.getInstance().addListener(this);

		// In limited mode the snapshot is not refreshed. Example: messaging is turned on
		// elsewhere, the flag becomes true first, so getItemCount already returns 4 when item 3 is
		// reported inserted.
		if (wasMessagingEnabled != applicationSettings.isMessagingEnabled() && !AppPreferences.getInstance().getSettingsManager().isLimitedMode()) {
			// the number of tabs changed
			wasMessagingEnabled = applicationSettings.isMessagingEnabled();
			if (pager != null && pager.getAdapter() != null) {
				if (wasMessagingEnabled) {
					pager.getAdapter().notifyItemInserted(3);
				} else {
					pager.getAdapter().notifyItemRemoved(3);
				}
				setupTabs();
			}
		}

		// If any call state flag is set and the call progress screen is not showing, that screen
		// is started so a live call gets its screen back.
		if (AppState.callState.isSet(AppState.callState.incomingCall) || AppState.callState.isSet(AppState.callState.outgoingCall)
				|| AppState.callState.isSet(AppState.callState.ongoingCall)
				|| AppState.callState.isSet(AppState.callState.heldCall)) {
			if (!AppSecurityController.getInstance().isActivityShowing(CallProgressActivity.class)) {
				AppSecurityController.startCallProgress(null);
			}
		}
		// A closeMainScreen request finishes this activity only while the call screen is showing;
		// otherwise the request is dropped by clearing the flag.
		if (AppState.callState.isSet(AppState.callState.closeMainScreen)) {
			if (AppSecurityController.getInstance().isActivityShowing(CallProgressActivity.class)) {
				finish();
			} else {
				AppState.callState.closeMainScreen.set(false);
			}
		}

		// A stored conference URL is offered once: after its dialog is shown the stored URL is
		// cleared. Before the wizard completes the URL stays stored and is tried again on the next
		// resume.
		final String callConferenceUrl = AppPreferences.getInstance().getString("ApplicationSettings.callConferenceUrl", "");
		if (!callConferenceUrl.isEmpty()) {
			if (AppPreferences.getInstance().getSettingsManager().isWizardCompleted()) {
				Log2.logAt(Level.INFO, "CALL CONFERENCE " + callConferenceUrl);

				AlertDialog.Builder builder = new AlertDialog.Builder(this);

				builder.setMessage(R.string.IPHONE_CONFERENCE_POPUP).setCancelable(false).setPositiveButton(R.string.QTN_OK, new DialogClickListener2(2, this, callConferenceUrl))
						.setNegativeButton(R.string.QTN_CANCEL, new DialogDismissListener2(2));
				AlertDialog alert = builder.create();
				alert.show();

				AppPreferences.getInstance().put("", "ApplicationSettings.callConferenceUrl");
			} else {
				Log2.logAt(Level.INFO, "call conference is not available until the wizard is done");
			}
		}

		// Prompts whose fields survived a pause are shown again.
		if (selfRegistrationDialog != null && !selfRegistrationDialog.isShowing()) {
			selfRegistrationDialog.show();
		}
		if (duplicateContactsDialog != null && !duplicateContactsDialog.isShowing()) {
			duplicateContactsDialog.show();
		}
		if (biometricFeatureDialog != null && !biometricFeatureDialog.isShowing()) {
			biometricFeatureDialog.show();
		}
		if (enablePinDialog != null && !enablePinDialog.isShowing()) {
			enablePinDialog.show();
		}

		// A review is requested on each resume while AppInfo is enabled and the registration mode
		// equals 1.
		if (AppInfo.getInstance().isEnabled() && AppPreferences.getInstance().getSettingsManager().getRegistrationMode() == 1)
			mainViewModel.requestReview();

		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Ends the key-event registration made in onResume.
		KeyManager2.getInstance().removeListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * Builds and shows the one-button self-registration alert whenever the preference flag is set.
	 * It is called from onCreate and again for an OTP notification intent, and the stored field
	 * then refers to the newest dialog.
	 */
	private void showSelfRegistrationDialog() {
		if (AppPreferences.getInstance().getBoolean("ApplicationSettings.showSelfRegistrationAlert",
				false)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			View layoutDialog = getLayoutInflater()
					.inflate(R.layout.generic_alert_layout, null);
			builder.setView(layoutDialog);
			builder.setCancelable(false);

			selfRegistrationDialog = builder.create();
			TextView messageTitle = layoutDialog.findViewById(R.id.alert_title);
			TextView messageText = layoutDialog.findViewById(R.id.alert_text);
			Button butConfirm = layoutDialog.findViewById(R.id.alert_confirm_btn);
			messageTitle.setText(R.string.QTN_WARNING_DIALOG_TITLE);
			messageText.setText(R.string.SELF_REGISTRATION_OTP_ALERT);

			butConfirm.setOnClickListener(new NavigationClickListener(this, 1));

			selfRegistrationDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

			selfRegistrationDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
			selfRegistrationDialog.show();
		}
	}

	/**
	 * Each call creates a new manager and registers this activity as its install listener.
	 */
	private void initAppUpdateManager() {
		appUpdateManager = AppUpdateManagerFactory.create(getApplicationContext());
		appUpdateManager.registerListener(this);
	}

	/**
	 * Lazily creates the manager for callers outside the class.
	 */
	public AppUpdateManager getAppUpdateManager() {
		if (appUpdateManager == null) {
			initAppUpdateManager();
		}
		return appUpdateManager;
	}

	private void showUpdateReadySnackbar() {
		// LENGTH_INDEFINITE keeps the snackbar up until it is dismissed or acted on; it is shown
		// when a download finishes and when startup finds an update already downloaded.
		Snackbar snackbar = Snackbar.make(findViewById(R.id.main_layout), R.string.UPDATE_DOWNLOADED_NOTIFICATION, Snackbar.LENGTH_INDEFINITE);
		snackbar.setAction(R.string.MENU_UPDATE, new MainActivityClickListener(this, 0));
		snackbar.setActionTextColor(getResources().getColor(R.color.brand_white));
		snackbar.setTextColor(getResources().getColor(R.color.primary_color_medium));
		snackbar.show();
	}

	@Override
	public void onStateUpdate(InstallState installState) {
		InstallState ss = (InstallState) installState;
		// The downloading case passes the raw byte counts to the notification helper.
		int installStatus = ss.installStatus();
		switch (installStatus) {
		case 2: // downloading
			Log2.logAt(Level.INFO, "Update check - downloading update");

			NotificationHelper.getInstance().showUpdateProgress(ss.bytesDownloaded(), ss.totalBytesToDownload());
			break;
		case 11: // downloaded
			// A finished download clears the pending flag, rebuilds the menu, and shows both a
			// notification and the snackbar.
			Log2.logAt(Level.INFO, "Update check - update downloaded");
			applicationSettings.setUpdateNotificationPending(false);
			invalidateOptionsMenu();

			NotificationHelper.getInstance().showUpdateDownloaded();
			showUpdateReadySnackbar();
			break;
		case 4: // installed
			Log2.logAt(Level.INFO, "Update check - update installed");

			// The installed, canceled and failed cases unregister this listener; each reads the
			// field into a local before the null check.
			NotificationHelper.getInstance().cancelUpdateNotification();

			final AppUpdateManager manager = appUpdateManager;
			if (manager != null) {
				manager.unregisterListener(this);
			}
			break;
		case 6: // canceled
			Log2.logAt(Level.INFO, "Update check - update download canceled");
			Toast.makeText(getApplicationContext(), R.string.UPDATE_DOWNLOAD_FAILED, Toast.LENGTH_SHORT).show();
			final AppUpdateManager managerCancelled = appUpdateManager;
			if (managerCancelled != null) {
				managerCancelled.unregisterListener(this);
			}
			break;
		case 5: // failed
			Log2.logAt(Level.INFO, "Update check - update download failed");
			Toast.makeText(getApplicationContext(), R.string.UPDATE_DOWNLOAD_FAILED, Toast.LENGTH_SHORT).show();
			final AppUpdateManager managerFailed = appUpdateManager;
			if (managerFailed != null) {
				managerFailed.unregisterListener(this);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Starts the update flow for the given update information.
	 * 
	 * @param appUpdateInfo
	 *            Update information
	 */
	public void startUpdateFlow(AppUpdateInfo appUpdateInfo) {
		try {
			// Request code 1622 routes the outcome to onActivityResult. appUpdateManager must
			// already exist, and a SendIntentException is only logged.
			appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.FLEXIBLE, this, 1622); // the current activity
			Log2.logAt(Log2.infoLevel, "Update check - started update flow of version: " + appUpdateInfo.availableVersionCode());
		} catch (IntentSender.SendIntentException e1) {
			Log2.logAt(Log2.infoLevel, "Update check - error in starting update flow");
		}
	}

	@Override
	public void onResult(String destination, ActionType actionType, CallOptions options) {
		// Selections that arrive while the activity is finishing are dropped.
		if (isFinishing()) {
			return;
		}

		// A multilevel call is refused with a dialog when the settings report no multilevel
		// support; every other call goes straight to CallHandler.
		if (options == CallOptions.MULTILEVEL_CALL && !applicationSettings.isMultilevelSecuritySupported()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DefaultAlertDialogTheme);
			builder.setMessage(R.string.IPHONE_MULTILEVEL_NOT_ENABLED).setCancelable(false)
					.setPositiveButton(R.string.QTN_OK, new CancelDialogListener());
			builder.create().show();
			return;
		}

		CallHandler.getInstance().callPhoneNumber(destination, this, actionType, options);
	}

	@Override
	public void onConnectionError(int accountId, Exception e, String message) {
	}

	@Override
	public void onKeyDownloaded(KeyRequest req, KeyServerResponse response) {
		// Only the response for caller id "601" is considered. If its multilevel flag differs from
		// the stored setting (for example stored false and response true, so compare returns
		// nonzero) and the dial pad exists, a runnable is posted to the UI thread.
		if (req.getCallerId().equals("601")) {
			if (Boolean.compare(applicationSettings.isMultilevelSecuritySupported(), response.isMultilevelSecurity()) != 0 && callFragment != null) {
				runOnUiThread(new ActivityOpenRunnable(this, 0));
			}
		}
	}

	@Override
	public void onKeyDownloadError(KeyRequest req, int errorCode, String message, Exception e) {
	}

	@Override
	public void onKeyPublished(KeyPair2 key, KeyServerResponse response) {
	}

	@Override
	public void onKeyPublishError(KeyPair2 key, int errorCode, String message, Exception e) {
	}

	/**
	 * Sets the icon and title of each existing tab by position. The arrays hold four entries,
	 * matching the largest adapter count, so with messaging off the fourth entry goes unused.
	 */
	private void setupTabs() {
		TabLayout tabLayout = findViewById(R.id.tab_layout);
		int[] colors = new int[] {
				ThemeUtils.resolveAttribute(this, R.attr.tab_dialpad),
				ThemeUtils.resolveAttribute(this, R.attr.tab_contact),
				ThemeUtils.resolveAttribute(this, R.attr.tab_history),
				ThemeUtils.resolveAttribute(this, R.attr.tab_message),
		};
		String[] titles = new String[]{
				getString(R.string.TAB_CALLS),
				getString(R.string.TAB_CONTACTS),
				getString(R.string.TAB_HISTORY),
				getString(R.string.TAB_MESSAGES)
		};
		for (int i = 0; i < tabLayout.getTabCount(); i++) {
			TabLayout.Tab tabView = tabLayout.getTabAt(i);
			if (tabView != null) {
				tabView.setIcon(colors[i]);
				tabView.setText(titles[i]);
			}
		}
	}

	private void selectTabFromIntent(Intent intent) {
		// Starts from the stored tab preference, which is 0 when unset.
		int tabIndex = AppPreferences.getInstance().getInt(0, "Settings.mainActivityTab");

		if (intent != null) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				// An update-install extra completes the update and skips tab selection entirely.
				if (bundle.containsKey("updateFromNotification")) {
					// installing update directly
					Log2.logAt(Log2.infoLevel, "Update check - update install launched from notification");
					installUpdate();
					return;
				} else if (bundle.containsKey("fromSelfRegistrationOtpNotification")) {
					showSelfRegistrationDialog();
				}

				if (bundle.containsKey("TAB_INDEX")) {
					tabIndex = bundle.getInt("TAB_INDEX");
				}
				// Read after TAB_INDEX, so the history shortcut overrides it: "call" picks tab 2
				// and any other value picks tab 3.
				if (bundle.containsKey("globalHistory_shortcut")) {
					final String shortcutAction = bundle.getString("globalHistory_shortcut");
					if (shortcutAction.equals("call")) {
						tabIndex = 2;
					} else {
						tabIndex = 3;
					}
				}
			}
		}

		// Out-of-range indexes are ignored: with messaging off the count is 3, so index 3 leaves
		// the pager where it is. Switching is done without animation.
		if (pager != null && pager.getCurrentItem() != tabIndex && pager.getAdapter() != null) {
			int maxTabIndex = pager.getAdapter().getItemCount();
			if (tabIndex < maxTabIndex) {
				pager.setCurrentItem(tabIndex, false);
			}
		}
	}

	public void installUpdate() {
		// Installing is refused with a toast while a call is in progress; otherwise the downloaded
		// update is completed.
		if (AppState.callState.isCallInProgress()) {
			Toast.makeText(getApplicationContext(), R.string.UPDATE_CANT_UPDATE_NOW, Toast.LENGTH_SHORT).show();
			return;
		}
		if (appUpdateManager == null) {
			initAppUpdateManager();
		}
		appUpdateManager.completeUpdate();
	}

	@Override
	public boolean shouldResetIdleTimer() {
		return true;
	}

	/**
	 * The static helpers receive the activity explicitly and reach its private fields.
	 */
	public static void openNewMessage(final MainActivity mainActivity) {
		final Intent intent = new Intent(mainActivity, ContactSelectorActivity.class);
		intent.putExtra("actionType", ActionType.COMPOSE_NEW_MESSAGE);
		mainActivity.startActivity(intent);
	}

	/**
	 * Clears the preference so onCreate does not build the alert again and cancels the OTP
	 * notification; setting the field to null stops onResume from showing the alert again.
	 */
	public static void dismissSelfRegistrationDialog(final MainActivity mainActivity) {
		mainActivity.selfRegistrationDialog.dismiss();
		mainActivity.selfRegistrationDialog = null;
		AppPreferences.getInstance().put(Boolean.FALSE, "ApplicationSettings.showSelfRegistrationAlert");
		NotificationHelper.getInstance().cancelOtpNotification();
	}

	public static void dismissDuplicateDialog(final MainActivity mainActivity) {
		mainActivity.duplicateContactsDialog.dismiss();
		mainActivity.duplicateContactsDialog = null;
	}

	public static void dismissDuplicateDialogAndOpenContacts(final MainActivity mainActivity) {
		mainActivity.duplicateContactsDialog.dismiss();
		mainActivity.duplicateContactsDialog = null;

		final Intent intent = new Intent(mainActivity, CheckDuplicateContactsActivity.class);
		mainActivity.startActivity(intent);
	}

	/**
	 * Stores the inverse of enable: passing true writes false, and onCreate then skips the PIN
	 * suggestion from that point on.
	 */
	public static void storePinSuggestionFlag(final MainActivity mainActivity, final boolean enable) {
		AppPreferences.getInstance().put(!enable, "ApplicationSettings.showEnablePinSuggestion");
	}

	public static void dismissPinDialog(final MainActivity mainActivity) {
		mainActivity.enablePinDialog.dismiss();
		mainActivity.enablePinDialog = null;
	}

	/**
	 * After clearing the dialog, opens PIN entry with actionType 1.
	 */
	public static void dismissPinDialogAndInsertPin(final MainActivity mainActivity) {
		mainActivity.enablePinDialog.dismiss();
		mainActivity.enablePinDialog = null;

		final Intent newIntent = BaseFragmentActivity.createIntent(mainActivity, InsertNewPinActivity.class);
		newIntent.putExtra("actionType", 1);
		mainActivity.startActivity(newIntent);
	}

	public static void storeBiometricFeatureFlag(final MainActivity mainActivity, final boolean enable) {
		// Stores the inverse of enable in the same way, so passing true stops onCreate from
		// offering the biometric prompt.
		AppPreferences.getInstance().put(!enable, "ApplicationSettings.showNewFeatureBiometric");
	}

	public static void dismissBiometricDialog(final MainActivity mainActivity) {
		mainActivity.biometricFeatureDialog.dismiss();
		mainActivity.biometricFeatureDialog = null;
	}

	public static void dismissBiometricDialogAndEnable(final MainActivity mainActivity) {
		mainActivity.biometricFeatureDialog.dismiss();
		mainActivity.biometricFeatureDialog = null;

		final Intent intent = new Intent(mainActivity, EnableBiometricIntroActivity.class);
		mainActivity.startActivity(intent);
	}

	/**
	 * Requires callFragment to have been created by the adapter.
	 */
	public static void refreshCallFragment(final MainActivity mainActivity) {
		mainActivity.callFragment.refreshThreeWaysButton();
	}

	public static void launchHuaweiProtectedAppPage(final MainActivity mainActivity) {
		// The preference is cleared before the launch, so the prompt is not offered again even
		// when the activity cannot be started; a missing activity is ignored.
		AppPreferences.getInstance().put(Boolean.FALSE, "ApplicationSettings.isHuaweiProtectedAppDialogRequired");
		try {
			mainActivity.startActivity(new Intent().setClassName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"));
		} catch (ActivityNotFoundException ignored) {
		}
	}

	public static void onReviewFlowComplete(final MainActivity mainActivity, ReviewManager manager, Task task) {
		// On success, stores the current time in epoch milliseconds as the last review date, then
		// launches the review flow with the obtained ReviewInfo and ignores its completion result.
		if (task.isSuccessful()) {
			// We can get the ReviewInfo object
			AppPreferences.getInstance().put(new Date().getTime(), "ApplicationSettings.lastInAppReviewDate");
			manager.launchReviewFlow(mainActivity, (ReviewInfo) task.getResult()).addOnCompleteListener(result -> { });
		} else {
			Log2.logAt(Level.INFO, "error during rate application");
		}
	}

	public static void handleUpdateInfo(final MainActivity mainActivity, AppUpdateInfo appUpdateInfo) {
		// Status 11, the value onStateUpdate treats as downloaded, shows the install snackbar
		// directly. Otherwise a flexible update with availability 2 starts the flow unless the
		// already-notified flag is set; if no such update exists, the pending flag is cleared only
		// when that flag was set.
		if (appUpdateInfo.installStatus() == 11) {
			Log2.logAt(Log2.infoLevel, "Update check - update already downloaded");
			mainActivity.showUpdateReadySnackbar();
		} else {
			if (appUpdateInfo.updateAvailability() == 2 && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
				if (AppPreferences.getInstance().getBoolean("ApplicationSettings.alreadyNotifiedUpdateAvailable", false)) {
					Log2.logAt(Log2.infoLevel, "Update check - already notified that an update is available - do nothing");
				} else {
					mainActivity.startUpdateFlow(appUpdateInfo);
				}
			} else {
				Log2.logAt(Log2.infoLevel, "Update check - no update available");
				if (AppPreferences.getInstance().getBoolean("ApplicationSettings.alreadyNotifiedUpdateAvailable", false)) {
					mainActivity.applicationSettings.setUpdateNotificationPending(false);
				}
			}
		}
	}
	
	private final class MainPagerAdapter extends FragmentStateAdapter {
		MainPagerAdapter(FragmentActivity fa) {
			super(fa);
		}

		@Override
		public Fragment createFragment(int position) {
			// Fragments are cached in activity fields, so a repeated request for a position
			// returns the same instance; positions past 3 get a fresh, uncached dial pad.
			switch (position) {
				case 0:
					if (callFragment == null) {
						callFragment = DialPadFragment.newInstance(ActionType.MAKE_CALL);
					}
					return callFragment;
				case 1:
					if (contactsFragment == null) {
						Bundle bundle = new Bundle();
						bundle.putSerializable("actionType", ActionType.MAKE_CALL);
						ContactPickerFragment fragment = new ContactPickerFragment();
						fragment.setArguments(bundle);
						contactsFragment = fragment;
					}
					return contactsFragment;
				case 2:
					if (callHistoryFragment == null) {
						GlobalHistoryFragment fragment = new GlobalHistoryFragment();
						Bundle bundle = new Bundle();
						// The two history tabs share one fragment class and differ only in the
						// HistoryKind argument.
						bundle.putSerializable("type", HistoryKind.CALL_HISTORY);
						fragment.setArguments(bundle);
						callHistoryFragment = fragment;
					}
					return callHistoryFragment;
				case 3:
					if (messageHistoryFragment == null) {
						GlobalHistoryFragment fragment = new GlobalHistoryFragment();
						Bundle bundle = new Bundle();
						bundle.putSerializable("type", HistoryKind.MESSAGE_HISTORY);
						fragment.setArguments(bundle);
						messageHistoryFragment = fragment;
					}
					return messageHistoryFragment;
				default:
					return DialPadFragment.newInstance(ActionType.MAKE_CALL);
			}
		}

		@Override
		public int getItemCount() {
			// Reads the snapshot, so the count changes only together with the insert and remove
			// notifications sent from onResume.
			return wasMessagingEnabled ? 4 : 3;
		}
	}
}
