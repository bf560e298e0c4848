package app.core;

import android.app.Activity;

import app.context.AppPreferences;
import app.contacthistory.ui.HistoryCache;
import app.dialog.NotificationHelper;
import app.invite.MutualAuthManager;
import app.log.Log2;
import app.thumbnail.ThumbnailCache;
import app.upload.TransferDatabase;

import java.io.File;

/** Resets the settings and removes the mutual-TLS certificates and keys; cleanAll also empties the history. */
public final class CertificateCleaner {

    public static void clear(Activity activity) {
        AppPreferences.getInstance().resetSettings();
        File[] files = activity.getFilesDir().listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.getName().endsWith(".p12") && file.delete()) {
                    Log2.logAt(Log2.infoLevel, "SSL_MA " + file.getName() + " certificate deleted");
                }
            }
        }
        MutualAuthManager.deleteKeyFiles();
    }

    public static void cleanAll(Activity activity) {
        clear(activity);
        HistoryCache.getInstance().clearAll();
        TransferDatabase.getInstance().clearAll();
        ThumbnailCache.getInstance().cleanupAllFiles();
        NotificationHelper.getInstance().cancelAll();
    }
}
