package app.core;

import app.contacthistory.ui.HistoryCache;
import app.dialog.NotificationHelper;
import app.log.Log2;
import app.thumbnail.ThumbnailCache;
import app.upload.TransferDatabase;

/** Remote wipe: removes the message history, the attachments and their notifications. */
public final class MessageKeyProvider {

    public static void wipeAll() {
        Log2.logAt(Log2.infoLevel, "Remote wipe: clearing history and attachments");
        HistoryCache.getInstance().clearAll();
        TransferDatabase.getInstance().clearAll();
        ThumbnailCache.getInstance().cleanupAllFiles();
        NotificationHelper helper = NotificationHelper.getInstance();
        helper.clearMessageNotifications();
        helper.cancelMissedCallNotifications();
    }
}
