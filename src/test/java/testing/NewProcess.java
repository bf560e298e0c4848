package testing;

import java.lang.reflect.Field;
import java.util.Set;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import com.garvirio.android.PrivateDroidApplication;

import app.call.audio.AppSecurityController;
import app.core.ForegroundTracker;

/**
 * Robolectric runs every test in one class loader, so static state outlives a test. This rule gives a test the
 * screen bookkeeping of a new process (no screen shown, the foreground tracker on this test's Application, the app
 * not closing) and leaves no screen and no closing to the next test (the tracker stays: late tasks still ask it).
 */
public final class NewProcess extends ExternalResource {

    @Override
    protected void before() throws Exception {
        forgetScreens();
        forget(ForegroundTracker.class);
        ForegroundTracker.init(RuntimeEnvironment.getApplication());
    }

    @Override
    protected void after() {
        try {
            forgetScreens();
            forget(AppSecurityController.class);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void forgetScreens() throws Exception {
        Field started = PrivateDroidApplication.class.getDeclaredField("startedActivities");
        started.setAccessible(true);
        ((Set<?>) started.get(null)).clear();
    }

    private static void forget(Class<?> singleton) throws Exception {
        Field instance = singleton.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }
}
