package testing;

import app.config.ServerUrls;
import app.context.AppPreferences;

/** Shared test setup: the state the app reaches through its first-start screens, without running them. */
public final class AppSetup {

    private AppSetup() {
    }

    /** EULA accepted and the configuration wizard passed; the licence is left as it is (not activated). */
    public static void finishSetup() {
        ServerUrls.setFirstLaunch(false);
        AppPreferences.getInstance().put(1, "Settings.wizardStatus");
        AppPreferences.getInstance().put(Boolean.FALSE, "ApplicationSettings.permissionsWizardNeeded");
    }
}
