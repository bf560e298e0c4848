package app.config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.context.AppPreferences;

/**
 * The messaging settings: message expiration and the sequence numbers of sent (1) and received group (2) messages.
 */
public final class ConfigStore {

    private static AppPreferences prefs() {
        return AppPreferences.getInstance();
    }

    /** Last sequence number stored for the type (1 = own messages, 2 = group messages). */
    public static int getSequenceNumber(int type) {
        return prefs().getInt(0, "MessagingSettings.sequence" + type);
    }

    public static void setSequenceNumber(int sequence, int type) {
        prefs().put(sequence, "MessagingSettings.sequence" + type);
    }

    public static void resetSequence() {
        setSequenceNumber(0, 2);
    }

    /** Whether read messages are deleted after getMessageExpiryMinutes(). */
    public static boolean isMessageExpiryEnabled() {
        return prefs().getBoolean("MessagingSettings.messageExpiration", false);
    }

    public static int getMessageExpiryMinutes() {
        int minutes = parseMinutes(prefs().getString("MessagingSettings.messageExpirationString", "null"));
        return minutes > 0 ? minutes : 1440;
    }

    private static int parseMinutes(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Stores the message expiration sent by the key server. */
    public final void setMsgValidityTime(String expiration) {
        prefs().put(expiration == null ? "null" : expiration, "MessagingSettings.messageExpirationString");
    }

    /** Turns message expiration on when the given expiration is a number of minutes. */
    public final void applyMessageExpiration(String expiration) {
        prefs().put(parseMinutes(expiration) > 0, "MessagingSettings.messageExpiration");
    }

    private static List<String> missingSequences() {
        String stored = prefs().getString("MessagingSettings.missingSequences", "");
        return stored.isEmpty() ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(stored.split(",")));
    }

    private static void storeMissingSequences(List<String> sequences) {
        prefs().put(String.join(",", sequences), "MessagingSettings.missingSequences");
    }

    public final boolean isSequenceMissing(int sequence) {
        return missingSequences().contains(String.valueOf(sequence));
    }

    public final void removeMissingSequence(int sequence) {
        List<String> sequences = missingSequences();
        sequences.remove(String.valueOf(sequence));
        storeMissingSequences(sequences);
    }

    public final void addMissingSequences(List<String> added) {
        List<String> sequences = missingSequences();
        sequences.addAll(added);
        storeMissingSequences(sequences);
    }
}
