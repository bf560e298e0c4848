package testing;

import java.lang.reflect.Field;

import app.call2.SipConnector;
import app.context.PushManager;
import provider.SipProvider;

/**
 * The app keeps its singletons in static fields, and Robolectric runs every test class in one class loader:
 * this drops them after a test (with the {@link Singletons}), so that the next test's Application builds
 * them again on its own context.
 */
public final class AppStatics {
    private static final String[] SINGLETONS = {
            "app.context.PushManager", "app.call2.CallHandler", "app.call2.CallInfo", "app.core.ForegroundTracker",
            "app.license.LicenseManager", "app.license.LicenseCache", "app.listeners.CallProgressNotifier",
            "app.call.audio.SoundPlayer", "app.call.audio.AppSecurityController", "app.context.AppPreferences",
            "app.info.AppInfo", "app.callback.SelfRegistration", "app.callback.ProvisioningManager"};

    private AppStatics() {
    }

    /** Stops the SIP agent (its register loop, sockets, call media and state timers) and forgets the singletons. */
    public static void reset() throws Exception {
        SipConnector connector = PushManager.getInstance().getSipConnector();
        if (connector != null) {
            connector.stopRegisterAlarm();
            Field sipProvider = field(SipConnector.class, "sipProvider");
            SipProvider provider = (SipProvider) sipProvider.get(connector);
            if (provider != null) {
                provider.stop();
                sipProvider.set(connector, null);
            }
            app.call2.CallHandler.getInstance().stopTalking();
        }
        // background tasks (a licence check retrying for 15 s, say) end with this test, not in a later one
        java.util.concurrent.ExecutorService pool = app.executor.ExecutorManager.getInstance().getPool();
        pool.shutdownNow();
        pool.awaitTermination(5, java.util.concurrent.TimeUnit.SECONDS);
        field(app.executor.ExecutorManager.class, "instance").set(null, null);
        if (PushManager.callManager != null) {
            ((java.util.Timer) field(app.callstate.CallStateMachine.class, "timer").get(PushManager.callManager)).cancel();
        }
        field(PushManager.class, "callManager").set(null, null);
        field(app.call2.CallHandler.class, "secureCall").set(null, null);
        ((java.util.Vector<?>) field(app.license.LicenseManager.class, "listeners").get(null)).clear();
        ((java.util.Set<?>) field(com.garvirio.android.PrivateDroidApplication.class, "startedActivities").get(null)).clear();
        for (String name : SINGLETONS) {
            field(Class.forName(name), "instance").set(null, null);
        }
        Singletons.reset();
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
