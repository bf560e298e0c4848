/*
 * Groups small static helpers: string building that registers or logs the result, map-and-list
 * bookkeeping, and two lookups that turn the numeric call modes 1 to 5 into labels. The class also
 * serves as a Play services failure listener that only logs a message.
 */
package app.call2;

import app.log.Log2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;

import com.google.android.gms.tasks.OnFailureListener;

import org.spongycastle.jcajce.provider.config.ConfigurableProvider;

public final class CallUtils implements OnFailureListener {
    /**
     * Appends both strings and registers the combined builder text under key with the provider. It
     * then returns a new empty builder for the next entry, and the passed builder keeps the text.
     */
    public static StringBuilder appendAndPut(StringBuilder builder, String first, String second, ConfigurableProvider provider, String key) {
        builder.append(first);
        builder.append(second);
        provider.addAlgorithm(key, builder.toString());
        return new StringBuilder();
    }

    /**
     * Stores list under key, then returns a new list of the given initial capacity that already
     * holds first.
     */
    public static ArrayList putAndCreateList(int key, HashMap map, ArrayList list, int capacity, String first) {
        ArrayList<String> arrayList;
        map.put(key, list);
        arrayList = new ArrayList<>(capacity);
        arrayList.add(first);
        return arrayList;
    }

    public static void appendAndLog(StringBuilder builder, String text, Level level) {
        builder.append(text);
        String dbgTag = builder.toString();
        Log2.logAt(level, dbgTag);
    }

    @Override
    public final void onFailure(Exception ignored) {
        Log2.logAt(Level.INFO, "sms client receiver can't be enabled");
    }

    public static String describeCallMode(int callMode) {
        Serializable ret;
        if (callMode != 1) {
            if (callMode == 2) {
                ret = "ADD_PARTICIPANT";
            } else if (callMode == 3) {
                ret = "TRANSFERT";
            } else if (callMode == 4) {
                ret = "SEND_DTMF";
            } else if (callMode == 5) {
                ret = "ON_HOLD";
            } else {
                // Throwing null raises a NullPointerException, so callers must pass only modes 1
                // to 5.
                throw null;
            }
        } else {
            ret = "NORMAL";
        }

        return (String) ret;
    }

    /**
     * Unknown modes give the four-letter string null, not a null reference, and never throw.
     */
    public static String describeCallModeOrNull(int callMode) {
        Serializable ret = "null";
        if (callMode == 1) {
            ret = "NORMAL";
        } else if (callMode == 2) {
            ret = "ADD_PARTICIPANT";
        } else if (callMode == 3) {
            ret = "TRANSFERT";
        } else if (callMode == 4) {
            ret = "SEND_DTMF";
        } else if (callMode == 5) {
            ret = "ON_HOLD";
        }
        return (String) ret;
    }
}
