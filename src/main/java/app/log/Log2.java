package app.log;

import com.garvirio.android.PrivateDroidApplication;

import app.context.AppPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Application log: java.util.logging, plus rotating log files in the app's files dir
 * (sent to customer service as a zip from the main menu).
 */
public final class Log2 {

    public static final Level infoLevel = Level.INFO;
    public static final Level debugLevel = Level.FINE;
    public static final Level warningLevel = Level.WARNING;
    public static final Level errorLevel = Level.SEVERE;
    public static final Level verboseLevel = Level.FINEST;

    private static final String LOG_FILE_PREFIX = "log";
    private static final int LOG_FILE_SIZE = 1024 * 1024;
    private static final int LOG_FILE_COUNT = 3;

    private static final Logger logger = Logger.getLogger(Log2.class.getName());
    private static FileHandler fileHandler;

    private Log2() {
    }

    public static void logAt(Level level, String message) {
        logger.log(level, message);
    }

    public static void logError(String message, Throwable t) {
        logger.log(errorLevel, message, t);
    }

    /** Hides the SRTP master keys of the SDP's a=crypto lines. */
    public static String maskSdpSecrets(String sdp) {
        return sdp.replaceAll("(a=crypto:[^\\r\\n]*?inline:)[^|\\s]+", "$1********");
    }

    /** (Re)opens the log files as the LoggingSettings ask; called at start and after provisioning. */
    public static synchronized void start() {
        if (fileHandler != null) {
            logger.removeHandler(fileHandler);
            fileHandler.close();
            fileHandler = null;
        }
        if (!AppPreferences.getInstance().getBoolean("LoggingSettings.mLogging", true)) {
            return;
        }
        File dir = PrivateDroidApplication.getContext().getFilesDir();
        try {
            fileHandler = new FileHandler(new File(dir, LOG_FILE_PREFIX + "%g.txt").getPath(), LOG_FILE_SIZE, LOG_FILE_COUNT, true);
            fileHandler.setFormatter(new SimpleFormatter());
            logger.addHandler(fileHandler);
        } catch (IOException e) {
            logger.log(warningLevel, "Unable to open the log file", e);
        }
    }

    /** Zips the log files for the support mail and returns the zip's path. */
    public static synchronized String zipLogs() {
        File dir = PrivateDroidApplication.getContext().getFilesDir();
        File zip = new File(dir, "logs.zip");
        if (fileHandler != null) {
            fileHandler.flush();
        }
        byte[] buffer = new byte[8192];
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    String name = file.getName();
                    if (!name.startsWith(LOG_FILE_PREFIX) || !name.endsWith(".txt")) {
                        continue;
                    }
                    out.putNextEntry(new ZipEntry(name));
                    try (InputStream in = new FileInputStream(file)) {
                        int n;
                        while ((n = in.read(buffer)) > 0) {
                            out.write(buffer, 0, n);
                        }
                    }
                    out.closeEntry();
                }
            }
        } catch (IOException e) {
            logError("Unable to zip the log files", e);
        }
        return zip.getAbsolutePath();
    }
}
