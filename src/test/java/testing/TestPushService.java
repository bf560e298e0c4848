package testing;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Google's push service (Firebase Cloud Messaging) as a test sees it: the build has no Firebase project, so this
 * shadow hands out one fixed push token. A test using it needs
 * {@code @Config(shadows = TestPushService.class, instrumentedPackages = "com.google.firebase.messaging")}.
 */
@Implements(FirebaseMessaging.class)
public class TestPushService {
    public static final String TOKEN = "fcm-test-token";

    /** The service object itself: made without its constructor, which wants a configured Firebase project. */
    @Implementation
    protected static FirebaseMessaging getInstance() throws Exception {
        java.lang.reflect.Field unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        unsafe.setAccessible(true);
        Object u = unsafe.get(null);
        FirebaseMessaging service = (FirebaseMessaging) u.getClass().getMethod("allocateInstance", Class.class)
                .invoke(u, FirebaseMessaging.class);
        java.lang.reflect.Method attachShadow = FirebaseMessaging.class.getDeclaredMethod("$$robo$init");
        attachShadow.setAccessible(true);
        attachShadow.invoke(service);
        return service;
    }

    @Implementation
    protected Task<String> getToken() {
        return Tasks.forResult(TOKEN);
    }
}
