/*
 * Chooses the first screen at app start, or after a new intent, and publishes it as a one-entry
 * map from activity class to a Bundle carrying a "step_key" extra. resolveStartStep walks a fixed
 * order of checks: root alert, an explicit step in the intent, first launch, permissions,
 * configuration, license, PIN, encryption seeding, and finally startup work and the main screen.
 * navigation is set with setValue, so start and onNewIntent must be called on the main thread, and
 * start must come first because it creates both LiveData objects.
 */
package app.viewmodel;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.garvirio.android.activity.EulaActivity;
import com.garvirio.android.activity.InitializeEncryptionActivity;
import com.garvirio.android.activity.LicenseStatusActivity;
import com.garvirio.android.activity.MainActivity;
import com.garvirio.android.activity.wizard.AutomaticActivationWizardActivity;
import com.garvirio.android.activity.wizard.ConfigurationWizardIntroActivity;
import com.garvirio.android.activity.wizard.ConfigurationWizardRegistrationActivity;
import com.garvirio.android.activity.wizard.ConfigurationWizardTestUserDataActivity;
import com.garvirio.android.activity.wizard.ConnectionWizardTestStartActivity;
import com.garvirio.android.activity.wizard.InsertNewPinActivity;
import com.garvirio.android.activity.wizard.PermissionActivity;

import app.callback.RegistrationSettings;
import app.config.ServerUrls;
import app.context.AppPreferences;
import app.context.PushManager;
import app.contacts.ContactsRepository;
import app.core.RootDetector;
import app.core.WizardStep;
import app.crash.SipSettingsHelper;
import app.info.AppInfo;
import app.keymanager.KeyManager2;
import app.license.LicenseCache;
import app.license.LicenseManager;
import app.log.Log2;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;

import pin.PinManager;

import zorg.platform.android.AndroidPlatform;

public final class StartupViewModel extends ViewModel {
    private final ServerUrls appConfig;
    private final SipSettingsHelper settings;
    /**
     * Set before the root check runs, so the check happens once per view model even when the alert
     * is shown.
     */
    private boolean rootAlertShown;
    /**
     * Current intent; cleared after navigateToStep, so a later resolveStartStep needs a fresh one
     * from start or onNewIntent.
     */
    private Intent intent;
    private MutableLiveData<Map<Class, Bundle>> navigation;
    private MutableLiveData<String> rootAlert;

    /**
     * Switches on the ordinal, so the activity chosen depends on WizardStep's declaration order;
     * each case stores the WizardStep constant named in that case, not the argument. Ordinals
     * outside 0 to 8 post no navigation but still clear the intent.
     */
    private void navigateToStep(WizardStep step) {
        Level level = Level.INFO;
        StringBuilder message = (new StringBuilder()).append("step_keylunch: ");
        message.append(step.name());
        Log2.logAt(level, message.toString());
        Bundle bundle;
        HashMap map;
        switch (step.ordinal()) {
            case 0:
                bundle = new Bundle();
                map = new HashMap();
                bundle.putSerializable("step_key", WizardStep.EULA);
                map.put(EulaActivity.class, bundle);
                this.navigation.setValue(map);
                break;

            case 1:
                bundle = new Bundle();
                map = new HashMap();
                bundle.putSerializable("step_key", WizardStep.PERMISSIONS);
                map.put(PermissionActivity.class, bundle);
                this.navigation.setValue(map);
                break;
            case 2:
                bundle = new Bundle();
                map = new HashMap();
                bundle.putSerializable("step_key", WizardStep.CONFIGURATION_WIZARD);
                map.put(ConfigurationWizardIntroActivity.class, bundle);
                this.navigation.setValue(map);
                break;

            case 3:
                bundle = new Bundle();
                map = new HashMap();
                bundle.putSerializable("step_key", WizardStep.CONFIGURATION_WIZARD_BY_PROVISIONING);
                // The provisioning step also carries the stored provisioning URL.
                this.settings.getClass();
                bundle.putString("PROVISIONING_URL_KEY", SipSettingsHelper.getProvisioningUrl());
                map.put(AutomaticActivationWizardActivity.class, bundle);
                this.navigation.setValue(map);
                break;
            case 4:
                bundle = new Bundle();
                map = new HashMap();
                bundle.putSerializable("step_key", WizardStep.CONNECTION_WIZARD);
                map.put(ConnectionWizardTestStartActivity.class, bundle);
                this.navigation.setValue(map);
                break;
            case 5:
                bundle = new Bundle();
                map = new HashMap();
                bundle.putSerializable("step_key", WizardStep.SELF_REGISTRATION);
                map.put(ConfigurationWizardRegistrationActivity.class, bundle);
                this.navigation.setValue(map);
                break;
            case 6:
                bundle = new Bundle();
                map = new HashMap();
                bundle.putSerializable("step_key", WizardStep.TEST_USER_DATA);
                map.put(ConfigurationWizardTestUserDataActivity.class, bundle);
                this.navigation.setValue(map);
                break;
            case 7:
                bundle = new Bundle();
                map = new HashMap();
                bundle.putSerializable("step_key", WizardStep.LICENSE_ACTIVATION);
                // The license screen is opened flagged as a first activation.
                bundle.putBoolean("FLAG_IS_FIRST_ACTIVATION", true);
                map.put(LicenseStatusActivity.class, bundle);
                this.navigation.setValue(map);
                break;
            case 8:
                bundle = new Bundle();
                map = new HashMap();
                bundle.putSerializable("step_key", WizardStep.SET_PIN);
                // PIN entry is opened with actionType 1.
                bundle.putInt("actionType", 1);
                map.put(InsertNewPinActivity.class, bundle);
                this.navigation.setValue(map);
                break;
        }

        this.intent = null;
    }

    /**
     * Each pass ends in at most one navigation or a root alert; the order of checks sets priority,
     * e.g. a first launch goes to the EULA before permissions or configuration are looked at.
     */
    private void resolveStartStep() {
        if (!this.rootAlertShown) {
            // The alert setting defaults to true. When enabled and RootDetector reports anything
            // but NOT_ROOTED, the status string is posted and no navigation happens in this pass.
            boolean rootAlertEnabled = AppPreferences.getInstance().getBoolean("ApplicationSettings.RootAlert", true);
            this.rootAlertShown = true;
            String rootStatus;
            if (rootAlertEnabled && !(rootStatus = RootDetector.detect()).equals("NOT_ROOTED")) {
                this.rootAlert.postValue(rootStatus);
                return;
            }
        }

        // An explicit step_key in the intent skips all checks; a null value fails in
        // requireNonNull, and a non-WizardStep value fails in the cast.
        if (this.intent.hasExtra("step_key")) {
            Serializable stepExtra = this.intent.getSerializableExtra("step_key");
            Objects.requireNonNull(stepExtra);
                this.navigateToStep((WizardStep) stepExtra);
        } else {
            // Encryption is initialized before any first-launch or configuration decision.
            PushManager.getInstance().initEncryption();
            this.appConfig.getClass();
            if (ServerUrls.isFirstLaunch()) {
                // First launch restores defaults and resets settings before showing the EULA.
                AppPreferences.getInstance().setDefaults();
                AppPreferences.getInstance().resetSettings();
                this.navigateToStep(WizardStep.EULA);
            } else if (AppPreferences.getInstance().getBoolean("ApplicationSettings.permissionsWizardNeeded", false) && Build.VERSION.SDK_INT >= 23) {
                this.navigateToStep(WizardStep.PERMISSIONS);
            } else {
                this.appConfig.getClass();
                if (ServerUrls.isConfigurationRequired()) {
                    AppInfo.getInstance().getClass();
                    // mediaState 2 reads the stored checkOtpStatus: 0 opens the configuration
                    // wizard if self registration is supported, else main; otherwise registration
                    // mode 0 opens the connection wizard and any other mode self registration.
                    // State 3 opens provisioning, and any other state goes to main.
                    switch(PushManager.mediaState.getState()) {
                        case 2:
                            this.appConfig.getClass();
                            if ((AppPreferences.getInstance().getInt(0, "Settings.checkOtpStatus")) == 0) {
                                if (!AppInfo.getInstance().supportsSelfRegistration()) {
                                    this.navigateToMain();
                                } else {
                                    this.navigateToStep(WizardStep.CONFIGURATION_WIZARD);
                                }
                            } else {
                                this.appConfig.getClass();
                                if (ServerUrls.getRegistrationMode() == 0) {
                                    AppInfo.getInstance().getClass();
                                    this.navigateToStep(WizardStep.CONNECTION_WIZARD);
                                } else {
                                    this.navigateToStep(WizardStep.SELF_REGISTRATION);
                                }
                            }
                            break;
                        case 3:
                            this.navigateToStep(WizardStep.CONFIGURATION_WIZARD_BY_PROVISIONING);
                            break;
                        default:
                            this.navigateToMain();
                    }
                } else {
                    this.appConfig.getClass();
                    // License status 0 forces license activation before any of the checks below.
                    if (ServerUrls.getLicenseStatus() == 0) {
                        this.navigateToStep(WizardStep.LICENSE_ACTIVATION);
                    } else {
                        // Without a PIN, the PIN step is forced when protection is mandatory or,
                        // once only, for the edition checked here while the force flag is still
                        // true; the flag is cleared before navigating so the one-time case does
                        // not repeat.
                        if (!PinManager.getInstance().isPinSet()) {
                            this.settings.getClass();
                            if (SipSettingsHelper.isMandatoryPinProtection() || AppPreferences.getInstance().getBoolean("ApplicationSettings.forcePinFirstLaunchProfessional", true) && AppInfo.getInstance().getEdition().equals("ProfessionalDemo")) {
                                this.settings.getClass();
                                AppPreferences.getInstance().put(Boolean.FALSE, "ApplicationSettings.forcePinFirstLaunchProfessional");
                                this.navigateToStep(WizardStep.SET_PIN);
                                return;
                            }
                        }

                        this.appConfig.getClass();
                        // When encryption is enabled but the random generator is not initialized,
                        // the seeding screen comes first and none of the startup work below runs.
                        if (ServerUrls.isEncryptionEnabled() && !AndroidPlatform.getInstance().getRandomGenerator().isInitialized()) {
                            HashMap seedMap = new HashMap();
                            Bundle seedBundle = new Bundle();
                            seedBundle.putSerializable("step_key", WizardStep.SEED);
                            seedMap.put(InitializeEncryptionActivity.class, seedBundle);
                            this.navigation.setValue(seedMap);
                        } else {
                            PushManager pushManager = PushManager.getInstance();

                            pushManager.getClass();
                            AppInfo.getInstance().getClass();
                            AppPreferences.getInstance().getSettingsManager().getClass();
                            // Push handling resumes only when no configuration is required.
                            if (!ServerUrls.isConfigurationRequired()) {
                                pushManager.resume();
                            }

                            PushManager.getInstance().getClass();
                            AppPreferences.getInstance().getSettingsManager().getClass();
                            // The first-launch flag is cleared here, once the app reaches the main
                            // screen path.
                            if (ServerUrls.isFirstLaunch()) {
                                AppPreferences.getInstance().getSettingsManager().getClass();
                                ServerUrls.setFirstLaunch(false);
                            }

                            // A changed SIM triggers saving the registered IMSI.
                            if (PushManager.isSimChanged2()) {
                                AppPreferences.getInstance().getSettingsManager().getRegistrationSettings().getClass();
                                RegistrationSettings.saveRegisteredImsi();
                            }

                            // Startup work, namely key pair, license activation when its type is
                            // 0, contact refresh and remote settings, is all requested before
                            // MainActivity is posted.
                            KeyManager2.getInstance().initKeyPair();
                            if (LicenseCache.getInstance().getLicenseStatus().getType() == 0) {
                                LicenseManager.getInstance().ensureActivated();
                            }

                            AppInfo.getInstance().getClass();
                            ContactsRepository.getInstance().refresh();
                            KeyManager2.getInstance().requestRemoteSettings();

                            HashMap mainMap = new HashMap();
                            Bundle mainBundle = new Bundle();
                            mainBundle.putSerializable("step_key", WizardStep.MAIN_ACTIVITY);
                            mainMap.put(MainActivity.class, mainBundle);
                            this.navigation.setValue(mainMap);

                        }
                    }
                }
            }
        }

    }

    /**
     * Posts MainActivity like the final branch of resolveStartStep but without the startup work
     * and without clearing the intent.
     */
    private void navigateToMain() {
        Bundle bundle = new Bundle();
        HashMap map = new HashMap();
        bundle.putSerializable("step_key", WizardStep.MAIN_ACTIVITY);
        map.put(MainActivity.class, bundle);
        this.navigation.setValue(map);
    }

    /**
     * Creates fresh LiveData objects, so observers must subscribe after start; then resolves the
     * first step.
     */
    public void start(Intent intent) {
        this.rootAlert = new MutableLiveData<>();
        this.navigation = new MutableLiveData<>();
        this.intent = intent;
        this.resolveStartStep();
    }

    /**
     * Reuses the existing LiveData and reruns the whole decision with the new intent; the root
     * check is skipped after its first run.
     */
    public void onNewIntent(Intent intent) {
        this.intent = intent;
        this.resolveStartStep();
    }

    public MutableLiveData getRootAlert() {
        return this.rootAlert;
    }

    public MutableLiveData<Map<Class, Bundle>> getNavigation() {
        return this.navigation;
    }

    {
        // The instance initializer runs before any constructor body, so appConfig and settings are
        // available to every later method.
        this.appConfig = AppPreferences.getInstance().getSettingsManager();
        this.settings = this.appConfig.getSipSettings();
    }
}
