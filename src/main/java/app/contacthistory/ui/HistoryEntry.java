/*
 * Base type for contact history rows (calls, chat messages and group messages), plus shared
 * helpers that build, order and label them. fromCursor reads the row's entry_type, maps it to 1, 2
 * or 3 through entryTypeOf, and swaps the stored number for a matching contact's name and number.
 * It then reads the column set for that kind to build a CallEntry, MessageEntry or Message2, and
 * finally stamps the row's _id. compareByDate sorts newest first, formatDate picks a label
 * relative to the current date, and isReceived decides direction from each subtype's status code.
 */
package app.contacthistory.ui;

import app.contacts.ContactInfo;
import app.contacts.ContactsProvider;
import app.context.AppPreferences;
import app.model.Message2;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import net.sqlcipher.Cursor;


public abstract class HistoryEntry {
    /**
     * Built once in the static block from the default locale; a later change of the device locale
     * is not picked up by these formats.
     */
    private static final DateFormat timeFormat;
    private static final SimpleDateFormat dayTimeFormat;
    private static final SimpleDateFormat fullDateFormat;
    public static final EntryPlaceholder EMPTY = new EntryPlaceholder(0);

    /**
     * Kind code fixed by the subclass constructor; MessageEntry passes 2, matching what
     * entryTypeOf returns for "MESSAGE".
     */
    private final int type;
    /**
     * Stays 0 until setId is called; fromCursor sets it from the row's _id column after the
     * subclass object is built.
     */
    private long id;
    /**
     * May be null, in which case compareByDate treats the entry as equal to any other.
     */
    private final Date date;
    private boolean favorite;

    static {
        Locale locale = Locale.getDefault();
        timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, locale);
        dayTimeFormat = new SimpleDateFormat("EEE HH:mm", locale);
        fullDateFormat = new SimpleDateFormat("dd MMM yyyy HH:mm", locale);
    }

    /**
     * Only subclasses can create entries; the date is kept as given, not copied, and type is never
     * changed afterwards.
     */
    protected HistoryEntry(Date date, int type) {
        this.date = date;
        this.type = type;
    }

    /**
     * Compare 2 entries
     * @param log1 first entry
     * @param log2 second entry
     * @return  0 if either date is missing, -1 if log1 is newer than log2, 1 otherwise
     */
    public static int compareByDate(HistoryEntry log1, HistoryEntry log2) {
        Date date1 = log1.date;
        Date date2 = log2.date;
        int cmp;
        // A missing date on either side makes the pair compare as equal, so such entries keep
        // their relative order in a stable sort.
        if (date1 == null || date2 == null) {
            cmp = 0;
        } else {
            // Arguments are swapped to sort newest first: with date1 at 2000 ms and date2 at 1000
            // ms, Long.compare(1000, 2000) is negative, so log1 comes first; equal times return 0.
            cmp = Long.compare(date2.getTime(), date1.getTime());
        }
        return cmp;
    }

    /**
     * Return the saved entry as a HistoryEntry.
     *
     * @param cursor cursor positioned on the entry's row
     * @return entry
     */
    public static  HistoryEntry fromCursor(Cursor cursor) {
        // entryTypeOf throws IllegalArgumentException for any name other than the three known
        // ones, before any other column is read.
        final int entryType = entryTypeOf(cursor.getString(cursor
                .getColumnIndexOrThrow("entry_type")));

        final Date date = new Date(cursor.getLong(cursor.getColumnIndexOrThrow("timestamp")));
        String phoneNumber = cursor.getString(cursor.getColumnIndexOrThrow("phone_number"));
        // Only a stored value of exactly 1 counts as unread; 0, 2 or any other value reads as
        // false.
        final boolean unread = cursor.getLong(cursor.getColumnIndexOrThrow("unread_event")) == 1;

        String displayAs = phoneNumber;
        // When a contact matches, both the display name and the phone number come from the
        // contact; otherwise the raw stored number is used for both.
        ContactInfo contact = ContactsProvider.findContact(phoneNumber);

        if (contact != null) {
            displayAs = contact.getDisplayName();
            phoneNumber = contact.getPhoneNumber();
        }

        HistoryEntry entry;
        // Subtracting 1 turns the codes 1, 2 and 3 into cases 0, 1 and 2.
        switch (entryType - 1) {
            case 0: { // Call
                int status = (int)cursor.getLong(cursor.getColumnIndexOrThrow("call_type"));
                long duration = cursor.getLong(cursor.getColumnIndexOrThrow("call_duration"));
                int returnCode = (int)cursor.getLong(cursor.getColumnIndexOrThrow("call_return_code"));

                entry = new CallEntry(date, phoneNumber, displayAs, status, duration, returnCode);
                break;
            }
            case 1: { // Chat
                String messageUuid = cursor.getString(cursor.getColumnIndexOrThrow("message_uuid"));
                int version = (int)cursor.getLong(cursor.getColumnIndexOrThrow("message_version"));
                int status = (int)cursor.getLong(cursor.getColumnIndexOrThrow("message_status"));
                String mimeType = cursor.getString(cursor.getColumnIndexOrThrow("message_mime_type"));
                String body = cursor.getString(cursor.getColumnIndexOrThrow("message_body"));
                Date sendTimestamp = new Date(cursor.getLong(cursor.getColumnIndexOrThrow("message_sendTimestamp")));
                Date queuedTimestamp = null;
                // Each optional timestamp stays null when its column is SQL NULL, rather than
                // becoming a Date at epoch 0.
                if (!cursor.isNull(cursor.getColumnIndexOrThrow("message_queuedTimestamp"))) {
                    queuedTimestamp = new Date(cursor.getLong(cursor.getColumnIndexOrThrow("message_queuedTimestamp")));
                }
                Date receivedTimestamp = null;
                if (!cursor.isNull(cursor.getColumnIndexOrThrow("message_receivedTimestamp"))) {
                    receivedTimestamp = new Date(cursor.getLong(cursor.getColumnIndexOrThrow("message_receivedTimestamp")));
                }
                Date readTimestamp = null;
                if (!cursor.isNull(cursor.getColumnIndexOrThrow("message_readTimestamp"))) {
                    readTimestamp = new Date(cursor.getLong(cursor.getColumnIndexOrThrow("message_readTimestamp")));
                }
                // -1 is the value used when no error code is stored.
                int errorCode = -1;
                if (!cursor.isNull(cursor.getColumnIndexOrThrow("message_errorCode"))) {
                    errorCode = cursor.getInt(cursor.getColumnIndexOrThrow("message_errorCode"));
                }
                String attUuid = null;
                int attProgress = 0;
                // Progress is read only when an attachment uuid is present; without one,
                // attProgress stays 0 even if a progress value is stored.
                if (!cursor.isNull(cursor.getColumnIndexOrThrow("message_att_uuid"))) {
                    attUuid = cursor.getString(cursor.getColumnIndexOrThrow("message_att_uuid"));
                    if (!cursor.isNull(cursor.getColumnIndexOrThrow("message_att_prog"))) {
                        attProgress = cursor.getInt(cursor.getColumnIndexOrThrow("message_att_prog"));
                    }
                }
                String replyToMessage = cursor.getString(cursor.getColumnIndexOrThrow("reply_to_message"));
                String replyTo = cursor.getString(cursor.getColumnIndexOrThrow("reply_to"));
                MessageEntry messageEntry = new MessageEntry(date, displayAs, phoneNumber, sendTimestamp, messageUuid,
                        version, status, mimeType, body,
                        queuedTimestamp, receivedTimestamp, readTimestamp, errorCode, unread, attUuid,
                        attProgress, replyToMessage, replyTo);

                // The timeout setting is in hours
                messageEntry.setAdjustedTimestamp(date.getTime() + AppPreferences.getInstance().getSettingsManager()
                        .getSipSettings().getAttachmentExpirationHours() * 60L * 60L * 1000L);
                messageEntry.setHyperlink(cursor.getInt(cursor.getColumnIndexOrThrow("message_hyperlink")) == 1);
                messageEntry.setFavorite(cursor.getInt(cursor.getColumnIndexOrThrow("message_is_favorite")) == 1);
                entry = messageEntry;
                break;
            }
            case 2: {// Group message
                long groupId = cursor.getLong(cursor.getColumnIndexOrThrow("group_id"));
                String messageUuid = cursor.getString(cursor.getColumnIndexOrThrow("message_uuid"));
                String groupName = cursor.getString(cursor.getColumnIndexOrThrow("group_name"));
                int version = (int)cursor.getLong(cursor.getColumnIndexOrThrow("message_version"));
                int status = (int)cursor.getLong(cursor.getColumnIndexOrThrow("message_status"));
                String mimeType = cursor.getString(cursor.getColumnIndexOrThrow("message_mime_type"));
                String body = cursor.getString(cursor.getColumnIndexOrThrow("message_body"));
                Date sendTimestamp = new Date(cursor.getLong(cursor.getColumnIndexOrThrow("message_sendTimestamp")));
                Date readTimestamp = null;
                // Unlike the chat branch, this column marks "not read" with 0 rather than NULL, so
                // 0 leaves readTimestamp null.
                if (cursor.getLong(cursor.getColumnIndexOrThrow("read_timestamp")) != 0) {
                    readTimestamp = new Date(cursor.getLong(cursor.getColumnIndexOrThrow("read_timestamp")));
                }
                String attUuid = null;
                int attProgress = 0;
                if (!cursor.isNull(cursor.getColumnIndexOrThrow("message_att_uuid"))) {
                    attUuid = cursor.getString(cursor.getColumnIndexOrThrow("message_att_uuid"));
                    if (!cursor.isNull(cursor.getColumnIndexOrThrow("message_att_prog"))) {
                        attProgress = cursor.getInt(cursor.getColumnIndexOrThrow("message_att_prog"));
                    }
                }
                String replyToMessage = cursor.getString(cursor.getColumnIndexOrThrow("reply_to_message"));
                String replyTo = cursor.getString(cursor.getColumnIndexOrThrow("reply_to"));
                // The number from the row or contact is not passed on here; only the display name
                // reaches the group message.
                Message2 message2 = new Message2(date,
                        groupId,
                        groupName,
                        messageUuid,
                        displayAs,
                        status,
                        sendTimestamp,
                        unread,
                        version,
                        body,
                        mimeType,
                        attUuid, replyTo, replyToMessage);
                message2.setRetryCount(attProgress);
                // The timeout setting is in hours
                message2.setSentAt(date.getTime() + AppPreferences.getInstance().getSettingsManager()
                        .getSipSettings().getAttachmentExpirationHours() * 60L * 60L * 1000L);
                message2.setReadAt(readTimestamp);
                message2.setHidden(cursor.getInt(cursor.getColumnIndexOrThrow("message_hyperlink")) == 1);
                message2.setFavorite(cursor.getInt(cursor.getColumnIndexOrThrow("message_is_favorite")) == 1);
                entry = message2;
                break;
            }
            default:
                throw new IllegalArgumentException("Invalid historyLogEntry type: " +
                        entryTypeName(entryType));
        }
        // Runs for every branch, after construction, because neither subclass constructor takes
        // the row id.
        entry.setId(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
        return entry;
    }

    /**
     * Labels a date relative to now: same calendar day gives the short time, same week and year
     * gives weekday plus time, anything else gives day, month, year and time.
     */
    public static String formatDate(Date date) {
        java.util.Calendar today = java.util.Calendar.getInstance();
        java.util.Calendar messageDate = java.util.Calendar.getInstance();
        messageDate.setTime(date);

        // Day, month and year must all match, because the day of month alone repeats every month.
        if (messageDate.get(java.util.Calendar.DAY_OF_MONTH) == today.get(java.util.Calendar.DAY_OF_MONTH)
                && messageDate.get(java.util.Calendar.MONTH) == today.get(java.util.Calendar.MONTH)
                && messageDate.get(java.util.Calendar.YEAR) == today.get(java.util.Calendar.YEAR)) {
            //Today
            return timeFormat.format(date);
        } else if (messageDate.get(java.util.Calendar.WEEK_OF_YEAR) == today.get(java.util.Calendar.WEEK_OF_YEAR)
                && messageDate.get(java.util.Calendar.YEAR) == today.get(java.util.Calendar.YEAR)) {
            //This week
            return dayTimeFormat.format(date);
        } else {
            //Older
            return fullDateFormat.format(date);
        }
    }

    public final boolean isReceived() {
        // For calls, call types 2 and 3 count as received; for both message kinds, statuses 1 and
        // 9 do; any other subtype returns false.
        if (this instanceof CallEntry) {
            return ((CallEntry) this).getCallType() == 2
                    || ((CallEntry) this).getCallType() == 3;
        }
        if (this instanceof MessageEntry) {
            int status = ((MessageEntry) this).getStatus();
            return status == 1 || status == 9;
        }
        if (this instanceof Message2) {
            int status = ((Message2) this).getStatus();
            return status == 1 || status == 9;
        }
        return false;
    }

    // entry_type column: 1 = "CALL", 2 = "MESSAGE", 3 = "GROUP_MESSAGE"
    static int entryTypeOf(String name) {
        // A null name makes the String switch throw NullPointerException; an unknown name throws
        // IllegalArgumentException.
        switch (name) {
            case "CALL": return 1;
            case "MESSAGE": return 2;
            case "GROUP_MESSAGE": return 3;
            default: throw new IllegalArgumentException("No entry type " + name);
        }
    }

    static String entryTypeName(int entryType) {
        // Inverse of entryTypeOf, used only for error text; an unknown code yields the string
        // "null", not a null reference.
        switch (entryType) {
            case 1: return "CALL";
            case 2: return "MESSAGE";
            case 3: return "GROUP_MESSAGE";
            default: return "null";
        }
    }

    public final int getType() {
        return type;
    }

    public final long getId() {
        return id;
    }

    public final void setId(long id) {
        this.id = id;
    }

    public final Date getDate() {
        return date;
    }

    public final boolean isFavorite() {
        return favorite;
    }

    public final void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }
}
