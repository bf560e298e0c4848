package app.viewmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.garvirio.android.activity.InitializeEncryptionActivity;
import com.garvirio.android.activity.LicenseStatusActivity;
import com.garvirio.android.activity.MainActivity;
import com.garvirio.android.activity.SplashScreenActivity;
import com.garvirio.android.activity.wizard.ConfigurationWizardIntroActivity;
import com.garvirio.android.activity.wizard.ConfigurationWizardRegistrationActivity;
import com.garvirio.android.activity.wizard.ConfigurationWizardTestUserDataActivity;
import com.garvirio.android.activity.wizard.ConnectionWizardTestStartActivity;
import com.garvirio.android.activity.wizard.InsertNewPinActivity;
import com.garvirio.android.activity.wizard.PermissionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.config.ServerUrls;
import app.context.AppPreferences;
import app.core.WizardStep;
import testing.UnlockedStorage;
import zorg.platform.android.AndroidPlatform;

/** The launcher opens the first unfinished step of the set-up, and the main screen once all are done. */
@RunWith(RobolectricTestRunner.class)
public class StartupRoutingTest {

    @Test
    public void eachUnfinishedStepOpensBeforeTheMainScreen() throws Exception {
        AppPreferences settings = AppPreferences.getInstance();
        ServerUrls.setFirstLaunch(false);
        settings.put(true, "ApplicationSettings.permissionsWizardNeeded");
        assertEquals(PermissionActivity.class.getName(), launch(new Intent()).getComponent().getClassName());

        settings.put(false, "ApplicationSettings.permissionsWizardNeeded");
        assertEquals(ConfigurationWizardIntroActivity.class.getName(), launch(new Intent()).getComponent().getClassName());
        settings.put(1, "Settings.checkOtpStatus");
        assertEquals(ConnectionWizardTestStartActivity.class.getName(), launch(new Intent()).getComponent().getClassName());
        settings.put(1, "Settings.registrationMode");
        assertEquals(ConfigurationWizardRegistrationActivity.class.getName(), launch(new Intent()).getComponent().getClassName());

        settings.put(1, "Settings.wizardStatus");
        Intent licence = launch(new Intent());
        assertEquals(LicenseStatusActivity.class.getName(), licence.getComponent().getClassName());
        assertTrue(licence.getBooleanExtra("FLAG_IS_FIRST_ACTIVATION", false));

        ServerUrls.setLicenseStatus(1);
        settings.put(true, "ApplicationSettings.mandatoryPinProtection");
        Intent pin = launch(new Intent());
        assertEquals(InsertNewPinActivity.class.getName(), pin.getComponent().getClassName());
        assertEquals(1, pin.getIntExtra("actionType", 0));

        UnlockedStorage.withPin("2468");
        assertEquals(InitializeEncryptionActivity.class.getName(), launch(new Intent()).getComponent().getClassName());

        AndroidPlatform.getInstance().getRandomGenerator().seed(new byte[20]);
        Intent main = launch(new Intent());
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(WizardStep.MAIN_ACTIVITY, main.getSerializableExtra("step_key"));
    }

    @Test
    public void aStepNamedInTheIntentOpensAtOnce() {
        Intent next = launch(new Intent().putExtra("step_key", WizardStep.TEST_USER_DATA));
        assertEquals(ConfigurationWizardTestUserDataActivity.class.getName(), next.getComponent().getClassName());
    }

    private static Intent launch(Intent intent) {
        intent.setClass(org.robolectric.RuntimeEnvironment.getApplication(), SplashScreenActivity.class);
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, intent).setup().get();
        return shadowOf(splash).getNextStartedActivity();
    }
}
