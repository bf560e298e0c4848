package app.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Process;
import android.os.UserManager;
import android.text.format.Formatter;

import com.garvirio.android.PrivateDroidApplication;

import app.config.SipAccountSettings;

import java.io.File;

public final class NetworkUtils {

    private NetworkUtils() {
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** The type of the active network (ConnectivityManager.TYPE_*), -1 without one. */
    public static int getNetworkType() {
        ConnectivityManager manager = (ConnectivityManager) PrivateDroidApplication.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info == null ? -1 : info.getType();
    }

    /** The own number: the SIP account's user name. */
    public static String getOwnNumber() {
        return SipAccountSettings.getUserName();
    }

    /** A byte count for the user, e.g. "1.2 MB". */
    public static String formatSize(long size) {
        return Formatter.formatFileSize(PrivateDroidApplication.getContext(), size);
    }

    public static boolean hasLocalFile(Context context, String fileName) {
        return new File(context.getFilesDir(), fileName).exists();
    }

    /** The serial number of the Android user the app runs as (for "am start --user"). */
    public static long getUserId() {
        UserManager manager = (UserManager) PrivateDroidApplication.getContext().getSystemService(Context.USER_SERVICE);
        return manager.getSerialNumberForUser(Process.myUserHandle());
    }
}
