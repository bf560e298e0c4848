/*
 * Boots the app process and tracks its activities. It installs a crypto provider when the class
 * loads, may set up crash reporting when attached, checks the encrypted preferences store, and
 * opens the app's stores and services in a fixed order. When the startup lock is enabled, onCreate
 * waits until the crypto manager calls releaseBootLock. Lifecycle callbacks keep a count of live
 * activities and an ordered set of started ones, which getCurrentActivity reads; each resume also
 * reconnects push and may start the SSL pinning or mutual authentication flow. Entropy for the
 * platform random generator comes from audio capture in the foreground or SecureRandom otherwise,
 * and failed captures are retried through a Handler.
 */
package com.garvirio.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import com.garvirio.android.activity.CallProgressActivity;
import com.garvirio.android.activity.SplashScreenActivity;
import com.garvirio.android.receiver.BatteryStatusReceiver;
import com.garvirio.beta.BuildConfig;
import com.garvirio.beta.R;

import app.contacthistory.ui.HistoryCache;
import app.config.ServerUrls;
import app.config.SettingsMigration;
import app.context.AppPreferences;
import app.context.PushManager;
import app.call.audio.AppSecurityController;
import app.call2.CallHandler;
import app.connectiontest.SslPinningManager;
import app.contacts.FavoritesDb;
import app.core.ForegroundTracker;
import app.core.NetworkUtils;
import app.crash.SipSettingsHelper;
import app.dialog.NotificationHelper;
import app.invite.MutualAuthManager;
import app.keymanager.KeyManager2;
import app.license.LicenseManager;
import app.listeners.CallProgressNotifier;
import app.log.Log2;
import app.storage.DatabaseManager;
import app.storage.GroupRepository;
import app.upload.TransferDatabase;
import audio.EntropyListener;
import audio.RandomAudioCapturer;
import pin.CryptoException;
import pin.CryptoListener;
import pin.CryptoManager;
import pin.PinManager;
import retry.RetryCallback;
import contactsync.ContactSyncManager;
import app.info.AppInfo;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.Security;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Iterator;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.config.CoreConfigurationBuilder;
import org.acra.config.DialogConfigurationBuilder;
import org.acra.config.MailSenderConfigurationBuilder;
import org.acra.data.StringFormat;
import org.spongycastle.jce.provider.BouncyCastleProvider;

import zorg.platform.android.AndroidPlatform;
import zorg.platform.android.impl.AndroidFactory;

public class PrivateDroidApplication extends Application implements CryptoListener, LifecycleObserver {
    /**
     * Set at the start of onCreate; getContext dereferences it, so calling it before onCreate
     * throws NullPointerException.
     */
    private static PrivateDroidApplication instance = null;
    private static RandomAudioCapturer entropyCollector = null;
    /**
     * Insertion-ordered set of activities between onStart and onStop; a restarted activity is
     * removed and re-added, so it moves to the end, which getCurrentActivity treats as the newest.
     */
    private static final LinkedHashSet startedActivities = new LinkedHashSet();
    /**
     * Incremented on create and decremented on destroy, so it counts activities not yet destroyed
     * once the callbacks are registered.
     */
    public static int activeActivityCount = 0;
    /**
     * Only incremented, in onFailed, so at most three retry messages are posted from failed
     * captures over the life of this instance.
     */
    private int retryCount = 0;
    private final Object bootLock = new Object();
    /**
     * Guards the wait loop in onCreate: it is set under bootLock before notify, so a release that
     * arrives before the wait still ends the loop, and a wakeup without a release waits again.
     */
    private boolean bootLockReleased = false;
    private final ActivityLifecycleTracker activityCallbacks;

    /**
     * Registered last in onCreate, so it starts counting and tracking from that point.
     */
    static final class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {
        ActivityLifecycleTracker() {
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
            Log2.logAt(Log2.debugLevel, "[ALCB] onActivityCreated - " + activity.getClass().getName());
            PrivateDroidApplication.activeActivityCount++;
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            Log2.logAt(Log2.debugLevel, "[ALCB] onActivityDestroyed - " + activity.getClass().getName());
            PrivateDroidApplication.activeActivityCount--;
        }

        @Override
        public void onActivityPaused(Activity activity) {
            Log2.logAt(Log2.debugLevel, "[ALCB] onActivityPaused - " + activity.getClass().getName());
        }

        @Override
        public void onActivityResumed(Activity activity) {
            Log2.logAt(Log2.debugLevel, "[ALCB] onActivityResumed - " + activity.getClass().getName());
            // Pending key-manager tasks are skipped while the call screen is in front.
            if (!(activity instanceof CallProgressActivity)) {
                KeyManager2.getInstance().checkPendingTasks();
            }
            // Reconnects only when a SIP connector exists but is disconnected; the foreground
            // event is sent whenever a connector exists.
            if (PushManager.getInstance().getSipConnector() != null && !PushManager.getInstance().getSipConnector().isConnected()) {
                PushManager.getInstance().connect(activity, false);
            }
            if (PushManager.getInstance().getSipConnector() != null) {
                PushManager.getInstance().getSipConnector().onForegroundEvent();
            }
            // Stops here for the splash screen, when no registration step is outstanding, or when
            // the network is down; only otherwise are the pinning and authentication flows below
            // considered.
            if ((activity instanceof SplashScreenActivity) || !PrivateDroidApplication.needsAccountRegistration() || !NetworkUtils.isNetworkAvailable(PrivateDroidApplication.getContext())) {
                return;
            }
            AppPreferences.getInstance().getSettingsManager().getSipSettings().getClass();
            // Checked on its own, not through needsAccountRegistration, so when both features are
            // enabled in mode 1 a single resume can start both flows.
            if (SipSettingsHelper.isSslPinningEnabled()) {
                AppPreferences.getInstance().getSettingsManager().getClass();
                if (ServerUrls.getMode() == 1 && !SslPinningManager.getInstance().isSslPinned()) {
                    SslPinningManager.getInstance().startPinningFlow();
                }
            }
            AppPreferences.getInstance().getSettingsManager().getSipSettings().getClass();
            if (SipSettingsHelper.isMutualAuthenticationEnabled()) {
                AppPreferences.getInstance().getSettingsManager().getClass();
                if (ServerUrls.getMode() == 1 && !MutualAuthManager.getInstance().isAuthenticated()) {
                    MutualAuthManager.getInstance().startAuthentication(2);
                }
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
            Log2.logAt(Log2.debugLevel, "[ALCB] onActivitySaveInstanceState - " + activity.getClass().getName());
        }

        @Override
        public void onActivityStarted(Activity activity) {
            Log2.logAt(Log2.debugLevel, "[ALCB] onActivityStarted - " + activity.getClass().getName());
            PrivateDroidApplication.startedActivities.add(activity);
        }

        @Override
        public void onActivityStopped(Activity activity) {
            Log2.logAt(Log2.debugLevel, "[ALCB] onActivityStopped - " + activity.getClass().getName());
            PrivateDroidApplication.startedActivities.remove(activity);
        }
    }

    /**
     * If SSL pinning is enabled and the mode is 1, the result depends only on whether pinning is
     * done, and mutual authentication is not consulted. Otherwise it returns true only when mutual
     * authentication is enabled, the mode is 1, and authentication is not done. Example: pinning
     * enabled, mode 1, already pinned, mutual auth enabled but not done gives false.
     */
    public static boolean needsAccountRegistration() {
        AppPreferences.getInstance().getSettingsManager().getSipSettings().getClass();
        if (SipSettingsHelper.isSslPinningEnabled()) {
            AppPreferences.getInstance().getSettingsManager().getClass();
            if (ServerUrls.getMode() == 1) {
                return !SslPinningManager.getInstance().isSslPinned();
            }
        }
        AppPreferences.getInstance().getSettingsManager().getSipSettings().getClass();
        if (!SipSettingsHelper.isMutualAuthenticationEnabled()) {
            return false;
        }
        AppPreferences.getInstance().getSettingsManager().getClass();
        if (ServerUrls.getMode() != 1) {
            return false;
        }
        return !MutualAuthManager.getInstance().isAuthenticated();
    }

    static {
        // Runs once when the class loads, before any instance code, so the provider is installed
        // before any crypto in onCreate.
        Security.addProvider(new BouncyCastleProvider());
    }

    public PrivateDroidApplication() {
        this.activityCallbacks = new ActivityLifecycleTracker();
    }

    @Override
    protected final void attachBaseContext(Context context) {
        super.attachBaseContext(context);
        if (AppInfo.getInstance().isCrashReportingEnabled()) {
            CoreConfigurationBuilder acraConfig = new CoreConfigurationBuilder().withBuildConfigClass(BuildConfig.class).withLogcatArguments("-t", "500", "-v", "time").withReportContent(ReportField.APP_VERSION_CODE, ReportField.APP_VERSION_NAME, ReportField.ANDROID_VERSION, ReportField.STACK_TRACE, ReportField.BUILD, ReportField.DEVICE_ID, ReportField.DUMPSYS_MEMINFO, ReportField.RADIOLOG, ReportField.USER_APP_START_DATE, ReportField.USER_COMMENT, ReportField.USER_CRASH_DATE, ReportField.PHONE_MODEL, ReportField.PACKAGE_NAME).withReportFormat(StringFormat.KEY_VALUE_LIST);
            acraConfig.withPluginConfigurations(new DialogConfigurationBuilder().withCommentPrompt(getString(R.string.DROID_CRASH_COMMENT_PROMPT)).withText(getString(R.string.DROID_CRASH_DIALOG_TEXT)).withTitle(getString(R.string.DROID_CRASH_NOTIF_TITLE)).build(), new MailSenderConfigurationBuilder().withMailTo("support@crashreports.example").build());
            acraConfig.setSharedPreferencesName(getPackageName() + "_acraPreferences");
            ACRA.init(this, acraConfig);
        }
    }

    public static Application getApplication() {
        return instance;
    }

    public static Context getContext() {
        return instance.getApplicationContext();
    }

    /**
     * Returns null when nothing is started. It walks a copy of the set from newest to oldest and
     * returns the first activity that is not finishing; if all are finishing, the oldest is
     * returned. Example: started A then B, with B finishing, gives A; with both finishing it also
     * gives A.
     */
    public static Activity getCurrentActivity() {
        if (startedActivities.isEmpty()) {
            return null;
        }
        Activity firstActive = null;
        // The set is copied into a list because LinkedHashSet has no reverse iterator, and the
        // walk then runs on the copy, not the live set.
        Iterator it = new LinkedList(startedActivities).descendingIterator();
        while (it.hasNext()) {
            firstActive = (Activity) it.next();
            if (!firstActive.isFinishing()) {
                break;
            }
        }
        return firstActive;
    }

    /**
     * Bound to the looper of the thread that constructs the application; onFailed posts retry
     * messages here.
     */
    Handler retryHandler = new Handler(new RetryCallback(this));

    @Override
    public final void onCreate() {
        super.onCreate();
        // Set first so getContext works for the init calls that follow.
        instance = this;
        ForegroundTracker.init(this);
        Log2.logAt(Log2.infoLevel, "PowerOn");
        // SQLCipher's native libraries must be loaded before any of the databases below are
        // opened.
        SQLiteDatabase.loadLibs(getApplicationContext());
        try {
            MasterKey.Builder builder = new MasterKey.Builder(this);
            builder.setKeyScheme(MasterKey.KeyScheme.AES256_GCM);
            MasterKey masterKey = builder.build();
            SharedPreferences encryptedPrefs = EncryptedSharedPreferences.create(this, getPackageName() + "_encryptedPreferences", masterKey, EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV, EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
            // The flag marks that migration is done. With plain preferences still present this
            // only logs their count; with none, the flag is set at once so later starts skip the
            // check. Failure to open the store is only logged here; the null-preferences check
            // below handles that case.
            if (encryptedPrefs.getBoolean("ApplicationSettings.sipPasswordMigrated", false)) {
                Log2.logAt(Log2.infoLevel, "Preferences are all encrypted");
            } else {
                Map all = getSharedPreferences(getPackageName() + "_preferences", 0).getAll();
                if (!all.isEmpty()) {
                    Log2.logAt(Log2.infoLevel, "Should migrate to encrypted preferences: found " + all.size() + " preferences");
                } else {
                    Log2.logAt(Log2.infoLevel, "No preferences have been found");
                    SharedPreferences.Editor editor = encryptedPrefs.edit();
                    editor.putBoolean("ApplicationSettings.sipPasswordMigrated", true);
                    editor.apply();
                }
            }
        } catch (GeneralSecurityException | IOException e) {
            Log2.logAt(Log2.infoLevel, "Encrypted preferences can't be opened");
        }
        // Only logged; the count does not change what follows.
        String[] dbFiles = databaseList();
        if (dbFiles.length == 0) {
            Log2.logAt(Log2.infoLevel, "No DB files");
        } else {
            Log2.logAt(Log2.infoLevel, "There are " + dbFiles.length + " DB files for the application");
        }
        Context applicationContext = getApplicationContext();
        // The platform must be set up before preferences migration, logging and push init, which
        // run in this order.
        AndroidPlatform.init(new AndroidFactory(), this);
        AppPreferences.migratePreferences();
        Log2.start();
        PushManager.getInstance().init();
        SettingsMigration.getInstance().migrate();
        // Without readable preferences the popup is shown and none of the stores or services in
        // the else branch are opened, but the lifecycle observer, the boot lock and entropy setup
        // below still run.
        if (AppPreferences.getInstance().getPreferences() == null) {
            AppSecurityController.getInstance().getClass();
            AppSecurityController.showCryptoErrorPopup(new Exception("Exception in opening encrypted preferences"));
        } else {
            app.storage.PinManager storagePinManager = app.storage.PinManager.getInstance();
            storagePinManager.getClass();
            // The storage pin manager is added as a listener before the lockout is applied, so it
            // sees any lockout state set by that call.
            PinManager.getInstance().addListener(storagePinManager);
            PinManager.getInstance().applyLockoutIfNeeded();
            PushManager.getInstance().resume();
            CallHandler.getInstance().initCallSession();
            HistoryCache.getInstance().openDatabase();
            FavoritesDb.getInstance().open();
            ContactSyncManager.getInstance().initialize();
            TransferDatabase.getInstance().ensureDataStore();
            DatabaseManager.getInstance().open();
            GroupRepository.getInstance().initialize();
            NotificationHelper.getInstance().refreshUnreadNotifications();
            LicenseManager.getInstance();
            MutualAuthManager.getInstance().initialize();
            SslPinningManager.getInstance().reset();
            CallProgressNotifier.getInstance().init(applicationContext);
            // Registered for the process's lifetime; it is never unregistered in this class.
            registerReceiver(new BatteryStatusReceiver(), new IntentFilter("android.intent.action.BATTERY_CHANGED"));
        }
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        CryptoManager.getInstance().getClass();
        AppPreferences.getInstance().getSettingsManager().getClass();
        if (ServerUrls.isStartupLockEnabled()) {
            // Registering makes this object the target of onError, onReady and releaseBootLock.
            CryptoManager.getInstance().register(this);
        }
        CryptoManager.getInstance().getClass();
        AppPreferences.getInstance().getSettingsManager().getClass();
        if (ServerUrls.isStartupLockEnabled()) {
            // Blocks until releaseBootLock() is called by the crypto manager
            synchronized (this.bootLock) {
                try {
                    // Blocks the main thread until releaseBootLock runs. If interrupted, the error
                    // is logged and startup goes on without a release.
                    while (!this.bootLockReleased) {
                        this.bootLock.wait();
                    }
                } catch (InterruptedException e) {
                    Log2.logError("Interrupted!!!", e);
                }
            }
        }
        Log2.logAt(Log2.infoLevel, "[PrivateDroidApplication] onCreate()");
        // License activation runs only after any boot lock has been released.
        LicenseManager.getInstance().ensureActivated();
        // Entropy capture starts only when the platform generator is not yet initialized.
        if (!AndroidPlatform.getInstance().getRandomGenerator().isInitialized()) {
            startEntropyCapture();
        }
        registerActivityLifecycleCallbacks(this.activityCallbacks);
    }

    public final void startEntropyCapture() {
        // A result other than 0 means the permission is not granted; then nothing is seeded by
        // this method.
        if (ContextCompat.checkSelfPermission(this, "android.permission.RECORD_AUDIO") != 0) {
            Log2.logAt(Log2.infoLevel, "No audio permission, skip entropy at boot");
        } else if (!ForegroundTracker.getInstance().isInForeground()) {
            // Not in foreground: seed from SecureRandom instead of capturing audio noise
            byte[] generateSeed = new SecureRandom().generateSeed(20);
            AndroidPlatform.getInstance().getRandomGenerator().seed(generateSeed);
        } else {
            RandomAudioCapturer collector = new RandomAudioCapturer(new EntropyListener() {
                @Override
                public final void onCaptured(byte[] bArr) {
                    // Only logs the byte count; nothing in this method seeds the generator from
                    // the captured bytes.
                    Log2.logAt(Log2.debugLevel, "doRandomNoiseCapture captured " + bArr.length + " bytes");
                }

                @Override
                public final void onFailed() {
                    // Failures 1, 2 and 3 each post a retry message; from the fourth on, nothing
                    // is posted.
                    PrivateDroidApplication.this.retryCount++;
                    if (PrivateDroidApplication.this.retryCount <= 3) {
                        PrivateDroidApplication.this.retryHandler.sendMessage(new Message());
                    }
                }
            });
            // Only the most recent collector is kept, so stopEntropyCapture stops that one.
            entropyCollector = collector;
            collector.start();
        }
    }

    public static void stopEntropyCapture() {
        // Does nothing if no capture was ever started.
        RandomAudioCapturer collector = entropyCollector;
        if (collector != null) {
            collector.stopCapture();
        }
    }

    @Override
    public final void onError(CryptoException cryptoException) {
        AppSecurityController.getInstance().getClass();
        // Crypto errors are reported to the user through the same popup used for unreadable
        // preferences.
        AppSecurityController.showCryptoErrorPopup(cryptoException);
    }

    @Override
    public final void onReady() {
    }

    @Override
    public final void releaseBootLock() {
        try {
            synchronized (this.bootLock) {
                this.bootLockReleased = true;
                this.bootLock.notify();
            }
        } catch (Exception e) {
            AppSecurityController.getInstance().getClass();
            AppSecurityController.showCryptoErrorPopup(e);
        }
    }
}
