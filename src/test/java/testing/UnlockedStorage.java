package testing;

import java.lang.reflect.Field;

import pin.PinManager;

/** The storage as the user leaves it: a PIN set and entered (the history databases open with the PIN-bound
 * password), or, after a restart, a PIN set but not yet entered. */
public final class UnlockedStorage {

    private UnlockedStorage() {
    }

    /** Sets {@code code} as the PIN, as the PIN screen's first entry does, then unlocks with it. */
    public static void withPin(String code) throws Exception {
        PinManager.getInstance().savePin(code, true);
        if (!PinManager.getInstance().verifyPinAndUnlock(code)) {
            throw new AssertionError("the PIN just set was refused");
        }
    }

    /** The PIN's derived key is lost as on a process restart; the Application registers the storage again. */
    public static void restartLocked() throws Exception {
        Field instance = PinManager.class.getDeclaredField("pinManager");
        instance.setAccessible(true);
        instance.set(null, null);
        PinManager.getInstance().addListener(app.storage.PinManager.getInstance());
    }
}
