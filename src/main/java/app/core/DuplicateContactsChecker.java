/*
 * Lazy singleton whose static checkDuplicateContacts only logs at debug level. When the settings
 * mode is non-zero and no account registration is needed, it fetches the config, discards it, and
 * logs "disabled". Otherwise it logs "couldn't check".
 */
package app.core;

import com.garvirio.android.PrivateDroidApplication;

import app.context.AppPreferences;
import app.log.Log2;

public final class DuplicateContactsChecker {

    private static DuplicateContactsChecker instance;

    private DuplicateContactsChecker() {
        PrivateDroidApplication.getContext();
    }

    public static void checkDuplicateContacts() {
        if (AppPreferences.getInstance().getSettingsManager().getMode() != 0
            && !PrivateDroidApplication.needsAccountRegistration()) {
            AppPreferences.getInstance().getSettingsManager().getConfig();

            Log2.logAt(Log2.debugLevel, "Duplicated contacts check disabled");
        } else {
            Log2.logAt(Log2.debugLevel, "Couldn't check for duplicated contacts");
        }
    }

    public static DuplicateContactsChecker getInstance() {
        if (instance == null) {
            instance = new DuplicateContactsChecker();
        }
        return instance;
    }

}
