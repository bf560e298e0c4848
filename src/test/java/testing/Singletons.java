package testing;

import java.lang.reflect.Field;

/**
 * Robolectric runs every test class in one class loader, and the app keeps its state in singletons: this forgets
 * them (databases, PIN and key managers, message handler, notifications), so that each test's Application opens
 * them again on its own files. FileProvider's cache of roots goes too (each test has its own files dir), and the
 * activities the Application counts as started. Call it after a test that used them.
 */
public final class Singletons {
    private static final String[] SINGLETONS = {
            "app.messaging2.MessageHandler", "app.keymanager.KeyManager2", "app.contacthistory.ui.HistoryCache",
            "app.storage.HistoryDatabase", "app.callback2.GroupChatManager", "app.storage.GroupRepository",
            "app.upload.TransferDatabase", "app.thumbnail.ThumbnailCache", "app.upload.AttachmentManager",
            "app.dialog.NotificationHelper", "app.storage.DatabaseManager", "app.contacts.FavoritesDb",
            "app.storage.PinManager", "app.attachments.AttachmentStore", "app.storage.UnreadEventsStore",
            "app.repository.HistoryEntryRepository", "pin.PinManager#pinManager"};

    private Singletons() {
    }

    public static void reset() throws Exception {
        stopMessageSender();
        for (String name : SINGLETONS) {
            String[] parts = name.split("#");
            field(Class.forName(parts[0]), parts.length > 1 ? parts[1] : "instance").set(null, null);
        }
        ((java.util.Map<?, ?>) field(androidx.core.content.FileProvider.class, "sCache").get(null)).clear();
        closeScreens();
    }

    /** No screen of the app is shown: the activities earlier tests started are forgotten. */
    public static void closeScreens() throws Exception {
        ((java.util.Set<?>) field(com.garvirio.android.PrivateDroidApplication.class, "startedActivities").get(null)).clear();
        com.garvirio.android.PrivateDroidApplication.activeActivityCount = 0;
    }

    /**
     * The previous test's message sender sleeps in its own thread: woken later, it would work on this test's stores.
     * Without its queue it ends at its next round instead, and quietly (an uncaught error would end the test JVM), so
     * its thread is quietened before the queue goes.
     */
    private static void stopMessageSender() throws Exception {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ("MessageSenderThread".equals(thread.getName())) {
                thread.setUncaughtExceptionHandler((t, e) -> { });
            }
        }
        Object handler = field(app.messaging2.MessageHandler.class, "instance").get(null);
        if (handler != null) {
            Object sender = field(app.messaging2.MessageHandler.class, "messageSender").get(handler);
            field(sender.getClass(), "messageQueue").set(sender, null);
        }
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
