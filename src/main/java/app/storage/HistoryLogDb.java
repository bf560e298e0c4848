/*
 * Stores and queries call and message history in an encrypted SQLCipher database across three
 * tables: history_log for one-to-one calls and messages, message_group_log for group messages, and
 * message_child_group_log for per-recipient child rows tied to a group message. The constructor
 * registers with HistoryDatabase, and onDatabaseReady later compiles the four insert statements
 * that the insert methods bind positionally, so inserts only work after that callback has run.
 * Inserting a call or message trims that number's conversation to the configured log size, and
 * inserting a group message trims its group the same way; unread rows are never trimmed. Query
 * methods return open cursors, and most methods are synchronized on the instance, so reads and
 * writes through one object do not interleave.
 */
package app.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import app.contactpicker.HistoryKind;

import app.contacthistory.ui.MessageEntry;

import java.util.Date;
import java.util.Locale;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

import zorg.platform.android.AndroidContact;

import app.contacts.ContactInfo;
import app.contacts.ContactsProvider;
import app.contacthistory.ui.CallEntry;
import app.model.Message2;
import app.model.PendingMessage;
import app.messaging2.SecureMessage;
import app.dialog.NotificationHelper;
import app.log.Log2;
import app.context.AppPreferences;
import phone.PhoneNumberFormatter;
import pin.KeyException;
import pin.PinException;
import pin.PinManager;
import pin.ProtocolException;

/**
 * Implements DatabaseListener so the database provider can hand over the open SQLiteDatabase
 * through onDatabaseReady, where the insert statements are compiled.
 */
public final class HistoryLogDb implements DatabaseListener {

    /**
     * Provider returned by registerListener. Every query, update and delete asks it for the
     * current database through getDatabase instead of holding a database reference here.
     */
    private final HistoryDatabase dbProvider;

    /**
     * Compiled in onDatabaseReady with 13 placeholders; stays null until then, so calling
     * insertCall earlier throws NullPointerException on the first bind.
     */
    private SQLiteStatement callInsertStatement;

    /**
     * Compiled in onDatabaseReady with 24 placeholders for history_log message rows; insertMessage
     * binds it by position.
     */
    private SQLiteStatement messageInsertStatement;

    /**
     * Compiled in onDatabaseReady with 21 placeholders for message_group_log; insertGroupMessage
     * binds it by position.
     */
    private SQLiteStatement groupMessageInsertStatement;

    /**
     * Compiled in onDatabaseReady with 18 placeholders for message_child_group_log;
     * insertChildMessage binds only some of them.
     */
    private SQLiteStatement childMessageInsertStatement;





    /**
     * Registration must come before clearAll, because clearAll reaches the database through
     * dbProvider; with clearOnStart true, all three tables are emptied at construction.
     */
    public HistoryLogDb(boolean clearOnStart) throws KeyException, ProtocolException, PinException {

        dbProvider = HistoryDatabase.registerListener(this);

        if (clearOnStart) {
            clearAll();
        }
    }







    /**
     * Clears unread_event on one history_log row by _id and stamps read_timestamp with the current
     * epoch milliseconds. A missing id still returns true, because zero matched rows passes the >=
     * 0 test.
     */
    public synchronized boolean markHistoryRead(long id) {

        ContentValues row = new ContentValues();

        Date now = new Date();

        row.put("unread_event", 0);

        row.put("read_timestamp", now.getTime());



        int updateCount = dbProvider.getDatabase().update("history_log", row, "_id = ?", new String[] { Long.toString(id) });

        return updateCount >= 0;

    }

    /**
     * Writes 1 or 0 to message_is_favorite on every row sharing the uuid, in the group table when
     * isGroup is set and in history_log otherwise. When no row matches, the miss is only logged
     * and the caller gets no signal.
     */
    public synchronized void setFavorite(String messageId, boolean isFavorite,boolean isGroup) {

        ContentValues values = new ContentValues();

        values.put("message_is_favorite", isFavorite ? 1 : 0);

        int updateCount;

        if(isGroup)
            updateCount = dbProvider.getDatabase().update("message_group_log", values, "message_uuid = ?", new String[]{messageId});
        else
            updateCount = dbProvider.getDatabase().update("history_log", values, "message_uuid = ?", new String[]{messageId});


        if (updateCount == 0) {
            Log2.logAt(Log2.warningLevel, "MS_GR Unable to update favorite message with uuid :" + messageId);
            return;
        }

    }


    /**
     * Deletes the group's rows from both group tables by group_id. The result is false only when
     * either delete reports -1, so a group with no rows still counts as success.
     */
    public synchronized boolean deleteGroup(long groupId){

        int groupMessageDelCountResult = dbProvider.getDatabase().delete("message_group_log", "group_id = ?", new String[]{String.valueOf(groupId)});

        int groupChildMessageDelCountResult = dbProvider.getDatabase().delete("message_child_group_log", "group_id = ?",  new String[]{String.valueOf(groupId)});

        return (groupMessageDelCountResult != -1) && (groupChildMessageDelCountResult != -1);

    }


    /**
     * Same read marking as markHistoryRead, applied to message_group_log by _id; it also returns
     * true when no row matches.
     */
    public synchronized boolean markGroupRead(long id) {

        ContentValues row = new ContentValues();

        Date now = new Date();

        row.put("unread_event", 0);

        row.put("read_timestamp", now.getTime());


        int updateCount = dbProvider.getDatabase().update("message_group_log", row, "_id = ?", new String[] { Long.toString(id) });


        return updateCount >= 0;

    }










    /**
     * The contactId argument is matched against the history_log _id column, not contact_id; the
     * row then receives the contact's raw id, display name, type and contact id. Unlike most
     * writers here, it is not synchronized.
     */
    public void updateContact(int contactId, AndroidContact originalContact) {



        ContentValues contactValues = new ContentValues();

        contactValues.put("raw_contact_id", originalContact.getRawContactId());

        contactValues.put("contact_name", originalContact.getDisplayName());

        contactValues.put("raw_contact_type", originalContact.getType());

        contactValues.put("contact_id", originalContact.getContactId());



        dbProvider.getDatabase().update("history_log", contactValues, "_id = ?", new String[] { Integer.toString(contactId) });


    }



    /**
     * Trims calls and messages for the number in two separate passes, each against the same limit.
     * With a limit of 50, a number can keep 50 calls plus 50 messages, plus any unread rows the
     * passes skip.
     */
    public synchronized void trimConversations(String phoneNumber) {



        trimConversation(phoneNumber, HistoryKind.CALL_HISTORY);

        trimConversation( phoneNumber, HistoryKind.MESSAGE_HISTORY);


    }




    /**
     * Keep limit comes from the SIP call-log size setting, and -1 turns trimming off.
     * getGroupHistory orders rows by ascending _id, so the first count minus limit positions are
     * the oldest. Example: 55 rows and a limit of 50 visit positions 0 to 4; read ones are deleted
     * from message_group_log.
     */
    public synchronized void trimGroupMessages(long groupId) {



        int keepAmount = AppPreferences.getInstance().getSettingsManager().getSipSettings().getCallLogSize();

        if(keepAmount == -1) {
            return;
        }


        // The cursor only covers rows with the MIME types getGroupHistory accepts, so rows of
        // other types neither count toward the limit nor get deleted here.
        Cursor convoCursor = getGroupHistory(groupId);

        if (convoCursor.getCount() > keepAmount) {

        // Ignore the last messages in the conversation

        int leftoverMessages = convoCursor.getCount() - keepAmount;

        // leftoverMessages is positive inside this branch, so the != test ends the loop after
        // exactly that many positions.
        for (int i = 0; leftoverMessages != i; i+=1) {

            convoCursor.moveToPosition(i);


            String historyId = convoCursor.getString(convoCursor.getColumnIndexOrThrow("_id"));

            boolean unread = convoCursor.getInt(convoCursor.getColumnIndexOrThrow("unread_event")) == 1 ? true : false;


            // Unread rows are kept, so a group can stay above the limit until they are read and a
            // later insert trims again.
            if (!unread) {
                dbProvider.getDatabase().delete("message_group_log", "_id = ?", new String[]{historyId});
            }
            // Child rows sharing the uuid are removed for every visited position, including
            // positions whose unread parent row was kept.
            String uuid = convoCursor.getString(convoCursor.getColumnIndexOrThrow("message_uuid"));
            dbProvider.getDatabase().delete("message_child_group_log", "message_uuid = ?", new String[]{uuid});
        }

        }

        // The cursor is closed whether or not trimming ran.
        if(!convoCursor.isClosed()) {
            convoCursor.close();
        }





    }

    /**
     * Same oldest-first trim as trimGroupMessages, but on history_log for one kind.
     * getConversation throws IllegalArgumentException for any kind except CALL_HISTORY and
     * MESSAGE_HISTORY, so only those two may be passed.
     */
    private synchronized void trimConversation(String phoneNumber,HistoryKind historyType) {



        int keepAmount = AppPreferences.getInstance().getSettingsManager().getSipSettings().getCallLogSize();


        if(keepAmount == -1) {
            return;
        }


        // Rows come back in ascending _id order, so the loop below walks the oldest entries first.
        Cursor convoCursor = getConversation(phoneNumber, historyType);

        if (convoCursor.getCount() > keepAmount) {

            // Ignore the last messages in the conversation

            int leftoverMessages = convoCursor.getCount() - keepAmount;

            for (int i = 0; leftoverMessages != i; i+=1) {

                convoCursor.moveToPosition(i);


                String historyId = convoCursor.getString(convoCursor.getColumnIndexOrThrow("_id"));

                // Only an unread_event of exactly 1 counts as unread; any other value allows
                // deletion.
                boolean unread = convoCursor.getInt(convoCursor.getColumnIndexOrThrow("unread_event")) == 1 ? true : false;

                // Unread rows survive the trim, leaving the conversation over the limit until they
                // are read.
                if (!unread) {

                    dbProvider.getDatabase().delete("history_log", "_id = ?", new String[] { historyId });
                }

            }

        }

        if(!convoCursor.isClosed()) {
            convoCursor.close();
        }
    }









    /**
     * Deletes rows whose raw or normalized number matches and whose entry_type comes from
     * entryTypeOf, then clears the notifications for that kind.
     */
    public synchronized void deleteConversation(String phoneNumber,HistoryKind historyType) {



        String entryType = entryTypeOf(historyType);



        // Passing both the raw and normalized number catches rows stored under either formatting
        // of the same number.
        dbProvider.getDatabase().delete("history_log", "(phone_number = ? OR normalized_phone_number = ? ) AND entry_type = ? ", new String[] { phoneNumber, PhoneNumberFormatter.normalize(phoneNumber), entryType });


        NotificationHelper helper = NotificationHelper.getInstance();

        // Notifications are touched only when no PIN is set or a derived key is already available;
        // with a PIN set and no key, they are left in place.
        if (!PinManager.getInstance().isPinSet() || PinManager.getInstance().getDerivedKey() != null) {

            switch (historyType) {
                case CALL_HISTORY:
                    helper.cancelMissedCallNotifications();
                    break;
                case MESSAGE_HISTORY:
                    helper.clearMessageNotifications();
                    break;
                case GROUP:
                    // Group history cancels the notification with the fixed id 10000 instead of
                    // calling a dedicated helper.
                    helper.cancelNotification(10000);
                    break;
            }
        }
    }




    /**
     * Returns one number's calls or messages, oldest first by _id; the trim methods depend on that
     * order. Matching both the raw and normalized number finds entries saved under either
     * formatting.
     */
    public final synchronized net.sqlcipher.Cursor getConversation(String phoneNumber,HistoryKind historyType) {



            String selection;

            String [] arguments;

            switch( historyType) {
                // Call rows need three arguments: the number, its normalized form, and the CALL
                // entry type.
                case CALL_HISTORY: selection = " ( phone_number = ? OR normalized_phone_number = ? ) AND entry_type = ?";{

                    arguments = new String [] { phoneNumber, PhoneNumberFormatter.normalize(phoneNumber), entryTypeOf(historyType) };
                }

                break;
                case MESSAGE_HISTORY:
                    // Besides the number and type filters, message rows must have the
                    // plain-message or waiting-for-decryption MIME type. The two != tests name the
                    // decryption-failed and delete-notification types.
                    selection = " ( phone_number = ? OR normalized_phone_number = ? ) AND entry_type = ? AND message_mime_type != ? AND message_mime_type != ? AND " +
                            " ( message_mime_type = ? OR message_mime_type = ? ) " + "" ;



                    // Fills the first of the two accepted MIME-type placeholders.
                    String mimeType ="application/vnd.privatewave.plain_message";

                    // Argument order must follow the placeholders: number, normalized number,
                    // entry type, the two excluded types, then the two accepted types, seven in
                    // all.
                    arguments = new String[] {
                            phoneNumber, PhoneNumberFormatter.normalize(phoneNumber), entryTypeOf(historyType), "application/vdn.privatewave.decryption_failed_notification",
                            "application/vdn.privatewave.delete_single_message_notification", mimeType, "application/vdn.privatewave.waiting_for_decryption"

                    };
                    break;
                default:
                    // Group history is rejected here; group conversations are read through
                    // getGroupHistory.
                    throw new IllegalArgumentException("Invalid history type " + historyType);


            }

            // A null projection returns every column.
            return dbProvider.getDatabase().query("history_log", null, selection, arguments, null, null, "_id asc");

    }


    /**
     * Looks up one child row by its _id, which holds the value passed as groupId to
     * insertChildMessage.
     */
    public final synchronized net.sqlcipher.Cursor getChildMessage(long childId) {



        return dbProvider.getDatabase().query("message_child_group_log", null, "_id = ? ", new String[] { Long.toString(childId) }, null, null, null);


    }






    /**
     * Returns MESSAGE rows in status 4, oldest timestamp first; resetPendingMessages moves these
     * same rows to status 3.
     */
    public final synchronized net.sqlcipher.Cursor getPendingMessages() {



        return dbProvider.getDatabase().query("history_log", null, "entry_type = ? AND message_status = ?", new String[] {"MESSAGE", Integer.toString(4)}, null, null, "timestamp asc");


    }

    /**
     * Binds the 21 columns by position, so several getters land in columns whose names differ from
     * theirs: getTimestamp fills group_id, getThreadId fills group_name, getDisplayText fills
     * phone_number, isPending fills unread_event, getReceiverId fills message_uuid, getPriority
     * fills message_version and getCreatedAt fills message_sendTimestamp.
     */
    public synchronized long insertGroupMessage(Message2 msg) {



        groupMessageInsertStatement.bindLong(1, msg.getDate().getTime());

        groupMessageInsertStatement.bindString(2, "GROUP_MESSAGE");

        groupMessageInsertStatement.bindLong(3, msg.getTimestamp());

        groupMessageInsertStatement.bindString(4, msg.getThreadId());

        groupMessageInsertStatement.bindString(5, msg.getDisplayText());

        groupMessageInsertStatement.bindLong(6, msg.isPending() ? 1 : 0);

        groupMessageInsertStatement.bindString(7, msg.getReceiverId());

        groupMessageInsertStatement.bindLong(8, msg.getPriority());

        groupMessageInsertStatement.bindLong(9, msg.getStatus());

        groupMessageInsertStatement.bindLong(10, msg.getCreatedAt().getTime());

        groupMessageInsertStatement.bindString(11, msg.getContentType());

        // Null text and a null content id are stored as SQL NULL instead of failing in bindString.
        if (msg.getText() != null) {
            groupMessageInsertStatement.bindString(12, msg.getText());
        } else {
            groupMessageInsertStatement.bindNull(12);
        }

        if (msg.getContentId() == null) {
            groupMessageInsertStatement.bindNull(13);
        } else {
            groupMessageInsertStatement.bindString(13, msg.getContentId());
        }

        // Position 14 is message_att_prog, filled from the retry count; position 15 is
        // message_att_status, fixed at -1; position 16 is message_att_expiration, taken from
        // getSentAt.
        groupMessageInsertStatement.bindLong(14,msg.getRetryCount());

        groupMessageInsertStatement.bindLong(15,-1);

        groupMessageInsertStatement.bindLong(16,msg.getSentAt());


        // Empty as well as null ids become NULL, because TextUtils.isEmpty accepts both. The
        // conversation id goes to reply_to and the sender id to reply_to_message.
        if (TextUtils.isEmpty(msg.getConversationId())) {
            groupMessageInsertStatement.bindNull(17);
        } else {
            groupMessageInsertStatement.bindString(17, msg.getConversationId());
        }

        if (TextUtils.isEmpty(msg.getSenderId())) {
            groupMessageInsertStatement.bindNull(18);
        } else {
            groupMessageInsertStatement.bindString(18,msg.getSenderId());
        }


        // read_timestamp is 0 for status 1 and the insert time for any other status.
        groupMessageInsertStatement.bindLong(19, (msg.getStatus()==1) ? 0 : new Date().getTime());

        // The hidden flag is stored in message_hyperlink as 1 or 0.
        groupMessageInsertStatement.bindLong(20, msg.isHidden() ? 1 : 0);

        groupMessageInsertStatement.bindLong(21, msg.isFavorite() ? 1 : 0);


        // executeInsert returns the new row id, which is written back to the message so callers
        // can address the row later.
        long pollId = groupMessageInsertStatement.executeInsert();

        msg.setId(pollId);

        // getTimestamp is the same value bound to group_id, so the trim runs on this message's own
        // group.
        trimGroupMessages(msg.getTimestamp());



        return pollId;
    }


    /**
     * The contact lookup only decides raw_contact_type, which is 7 when no contact matches;
     * contact_id and raw_contact_id are always stored as -1.
     */
    public synchronized long insertMessage(MessageEntry entry) {


        ContactInfo info = ContactsProvider.findContact(entry.getPhoneNumber());

        int rawContactType = info != null ? info.getType() : 7;

        messageInsertStatement.bindLong(1, entry.getDate().getTime());

        messageInsertStatement.bindString(2, "MESSAGE");

        messageInsertStatement.bindString(3, entry.getPhoneNumber());

        messageInsertStatement.bindString(4, entry.getContactName());

        messageInsertStatement.bindLong(5, -1);

        messageInsertStatement.bindLong(6, -1);

        messageInsertStatement.bindLong(7, rawContactType);

        messageInsertStatement.bindLong(8, entry.isUnread() ? 1 : 0);

        // read_timestamp is 0 for status 1 or 9; any other status, for example 5, gets the current
        // time.
        messageInsertStatement.bindLong(9, (entry.getStatus() != 1) && (entry.getStatus() != 9)  ? new Date().getTime() : 0);

        messageInsertStatement.bindString(10, entry.getUuid());

        messageInsertStatement.bindLong(11, entry.getVersion());

        messageInsertStatement.bindLong(12, entry.getStatus());

        // A missing send timestamp is stored as NULL.
        if (entry.getSendTimestamp() != null) {
            messageInsertStatement.bindLong(13, entry.getSendTimestamp().getTime());
        } else {
            messageInsertStatement.bindNull(13);
        }

        messageInsertStatement.bindString(14, entry.getMimeType());

        // Only a null body becomes NULL; an empty body is stored as an empty string.
        if (entry.getBody() != null) {
            messageInsertStatement.bindString(15, entry.getBody());
        } else {
            messageInsertStatement.bindNull(15);
        }

        if (entry.getAttUuid() == null) {
            messageInsertStatement.bindNull(16);
        } else {
            messageInsertStatement.bindString(16, entry.getAttUuid());
        }

        // Position 17 is message_att_status, stored as -1; position 19 is message_att_prog, taken
        // from the entry.
        messageInsertStatement.bindLong(17,-1);

        messageInsertStatement.bindLong(19, entry.getAttProgress());

        // Reply fields treat empty and null alike and store NULL for both.
        if (TextUtils.isEmpty(entry.getReplyTo())) {
            messageInsertStatement.bindNull(20);
        } else {
            messageInsertStatement.bindString(20, entry.getReplyTo());
        }

        if (TextUtils.isEmpty(entry.getReplyToMessage())) {
            messageInsertStatement.bindNull(21);
        } else {
            messageInsertStatement.bindString(21, entry.getReplyToMessage());
        }

        // Stores the normalized number so number-based queries can match on either form.
        messageInsertStatement.bindString(22,PhoneNumberFormatter.normalize(entry.getPhoneNumber()));

        messageInsertStatement.bindLong(23, entry.isHyperlink() ? 1 : 0);

        messageInsertStatement.bindLong(24, entry.isFavorite() ? 1 : 0);



        // The new row id is written back to the entry before trimming, so callers can use it even
        // if trimming later removes the row.
        long pollId = messageInsertStatement.executeInsert();

        entry.setId(pollId);

        // Trimming runs after the insert, so the new row counts toward the limit. With a limit of
        // 0, every read row is visited, including this one unless it is unread.
        trimConversations( entry.getPhoneNumber());



        return pollId;

    }










    /**
     * Builds raw SQL per kind for rows with unread_event 1, newest timestamp first. Kinds without
     * a case return null instead of a cursor.
     */
    public final synchronized net.sqlcipher.Cursor getUnreadHistory(HistoryKind historyType) {

        net.sqlcipher.Cursor resultCursor = null;
        String queryStr;


        String[] arguments;


        switch (historyType) {

            case CALL_HISTORY: {


                queryStr = "SELECT *  FROM history_log where entry_type = ? AND unread_event == ?" +
                        "   ORDER BY timestamp desc;";



                arguments = new String[]{entryTypeOf(historyType) , Integer.toString(1) };


            }
                break;

            // Message rows are also limited to the plain-message and waiting-for-decryption MIME
            // types, with the same argument order as getConversation.
            case MESSAGE_HISTORY: {


                queryStr = "SELECT *  FROM history_log where entry_type = ? AND message_mime_type != ? AND " +
                        "message_mime_type != ? AND unread_event == ? AND (message_mime_type = ? OR message_mime_type = ?)" +
                        "   ORDER BY timestamp desc;";



                arguments = new String[]{entryTypeOf(historyType) , "application/vdn.privatewave.decryption_failed_notification",
                        "application/vdn.privatewave.delete_single_message_notification", Integer.toString(1),"application/vnd.privatewave.plain_message","application/vdn.privatewave.waiting_for_decryption" };


            }
            break;

            // Group rows come from message_group_log with the same two MIME types; the string "1"
            // binds the same as Integer.toString(1).
            case GROUP: {

                queryStr = "SELECT *  FROM message_group_log where entry_type = ? AND message_mime_type != ? AND " +
                        "message_mime_type != ? AND unread_event = ? AND (message_mime_type =? OR message_mime_type =?) " +
                        "  ORDER BY timestamp desc;";



                arguments = new String[]{entryTypeOf(historyType) ,  "application/vdn.privatewave.decryption_failed_notification",
                        "application/vdn.privatewave.delete_single_message_notification", "1", "application/vnd.privatewave.plain_message", "application/vdn.privatewave.waiting_for_decryption" };

            }
            break;

            default: {
                return null;
            }
        }

                    // Arguments bind in placeholder order, so each case's array must line up with
                    // its query text.
                    resultCursor = dbProvider.getDatabase().rawQuery(queryStr, arguments);


        return  resultCursor;

    }

    /**
     * Like getConversation, limited to rows with unread_event 1 and ordered oldest first by _id;
     * group history throws IllegalArgumentException.
     */
    public final synchronized net.sqlcipher.Cursor getUnreadConversation(String phoneNumber,HistoryKind historyType) {



        String   queryStr;

        String [] arguments;

        switch( historyType) {

            case MESSAGE_HISTORY:

                queryStr = " ( phone_number = ? OR normalized_phone_number = ? ) AND entry_type = ? AND message_mime_type != ? AND message_mime_type != ? AND " +
                        "unread_event = ? AND  ( message_mime_type = ? OR message_mime_type = ? )" ;

                String mimeType ="application/vnd.privatewave.plain_message";

                arguments = new String[] {
                        phoneNumber, PhoneNumberFormatter.normalize(phoneNumber), entryTypeOf(historyType), "application/vdn.privatewave.decryption_failed_notification",
                        "application/vdn.privatewave.delete_single_message_notification", Integer.toString(1), mimeType,"application/vdn.privatewave.waiting_for_decryption"

                };
                break;
            case CALL_HISTORY:
                queryStr = " ( phone_number = ? OR normalized_phone_number = ? ) AND entry_type = ? AND unread_event = ? ";

                arguments = new String [] { phoneNumber, PhoneNumberFormatter.normalize(phoneNumber), entryTypeOf(historyType), Integer.toString(1) };
                break;

            default:
                throw new IllegalArgumentException("Invalid history type " + historyType);


        }


        return dbProvider.getDatabase().query("history_log", null, queryStr, arguments, null, null, "_id asc");

    }


    /**
     * Nulls message_body on history_log rows whose unread_event is 0 and whose body is non-empty.
     * Rows with a NULL body fail the != test in SQL and are left as they are.
     */
    public synchronized void clearUnreadBodies() {



        ContentValues row = new ContentValues();

        row.put("message_body", (String) null);



        dbProvider.getDatabase().update("history_log", row, "unread_event = ? AND message_body != ?", new String[] { Integer.toString(0), "" });


    }




    /**
     * Returns unread rows of one group whose MIME type is one of nine accepted values: plain
     * message and eight group-event types. Fifteen placeholders bind in order: group id, "1",
     * entry type, the nine accepted types, then three excluded types. The waiting-for-decryption
     * type sits in the excluded positions, so such rows are not returned. No ordering is given, so
     * row order is not defined.
     */
    public final synchronized net.sqlcipher.Cursor getUnreadGroupMessages(long grpId) {

        String selection;


        String[] arguments;


        selection = "group_id = ? AND unread_event = ? AND entry_type = ? AND "

                +  " ( message_mime_type = ?"


                +  " OR message_mime_type = ?"

                +  " OR message_mime_type = ?"

                +  " OR message_mime_type = ?"

                +  " OR message_mime_type = ?"

                +  " OR message_mime_type = ?"

                +  " OR message_mime_type = ?"

                +  " OR message_mime_type = ?"

                +  " OR message_mime_type = ?"

                +  " ) AND message_mime_type != ? " +

                "AND message_mime_type != ? " +

                "AND message_mime_type != ? " ;


        arguments = new String [] { String.valueOf(grpId), "1", entryTypeOf(HistoryKind.GROUP) ,
                "application/vnd.privatewave.plain_message"


                ,   "application/vnd.privatewave.message_group_created"

                ,   "application/vnd.privatewave.message_group_added_person"


                ,   "application/vnd.privatewave.message_group_deleted_person"

                ,   "application/vnd.privatewave.message_groupchat_deleted"

                ,   "application/vnd.privatewave.message_group_server_deleted"

                ,   "application/vnd.privatewave.message_group_user_deleted_from_server"

                ,   "application/vnd.privatewave.message_group_Admin_changed"

                ,   "application/vnd.privatewave.message_group_user_left"


                ,  "application/vdn.privatewave.waiting_for_decryption"
                ,"application/vdn.privatewave.decryption_failed_notification"
                ,"application/vdn.privatewave.delete_single_message_notification"


        };






        return dbProvider.getDatabase().query("message_group_log", null, selection, arguments, null, null, null);



    }


    /**
     * Returns GROUP_MESSAGE rows in status 4, plus rows whose _id also appears as the _id of a
     * status-4 child row, oldest timestamp first.
     */
    public final synchronized net.sqlcipher.Cursor getPendingGroupMessages() {




        return dbProvider.getDatabase().query("message_group_log", null, "entry_type = ? AND (message_status = ? OR _id IN (SELECT _id FROM message_child_group_log WHERE message_status = 4))", new String[] {"GROUP_MESSAGE", Integer.toString(4)}, null, null, "timestamp asc");


    }



    /**
     * Matches a child row by its _id, the value bound from groupId in insertChildMessage, and
     * requires status 4.
     */
    public final synchronized net.sqlcipher.Cursor getPendingChildMessages(long pollId) {



        return dbProvider.getDatabase().query("message_child_group_log", null, "_id = ? AND message_status = ? ", new String[] {Long.toString(pollId), Integer.toString(4)}, null, null, null);


    }


    /**
     * Child rows store the value bound first in insertChildMessage, getAddress, in message_uuid,
     * so that is what this looks up.
     */
    public final synchronized net.sqlcipher.Cursor getChildMessageByUuid(String pollUuid) {



        return dbProvider.getDatabase().query("message_child_group_log", null, "message_uuid = ?", new String[] {pollUuid}, null, null, null);


    }


    /**
     * Returns every history_log row sharing the uuid, oldest timestamp first.
     */
    public final synchronized net.sqlcipher.Cursor getHistoryByUuid(String uuid) {



        return dbProvider.getDatabase().query("history_log", null, "message_uuid = ?", new String[] { uuid }, null, null, "timestamp asc");


    }


    /**
     * Groups calls by normalized number and appends SUM(unread_event) as an extra column holding
     * the unread count. Example: three calls from one number, two unread, give one row whose sum
     * is 2. SQLite takes the other columns from one row of the group, which this query does not
     * pick.
     */
    public final synchronized net.sqlcipher.Cursor getCallSummaries() {



        net.sqlcipher.Cursor resultCursor = null;

        String queryStr = "SELECT *,sum(unread_event) FROM history_log where entry_type = ? GROUP BY normalized_phone_number ORDER BY timestamp desc;";

        String  [] arguments = new String[] { entryTypeOf(HistoryKind.CALL_HISTORY) };


        resultCursor = dbProvider.getDatabase().rawQuery(queryStr, arguments);




        return resultCursor;

    }


    /**
     * Same per-number grouping for message rows, limited to the plain-message and
     * waiting-for-decryption MIME types; five arguments bind in placeholder order.
     */
    public final synchronized net.sqlcipher.Cursor getHistorySummaries() {



        net.sqlcipher.Cursor resultCursor = null;

        String queryStr = "SELECT *,sum(unread_event) FROM history_log where entry_type = ? AND message_mime_type != ? AND " +
                "message_mime_type != ? AND (message_mime_type = ? OR message_mime_type = ?) GROUP BY normalized_phone_number  ORDER BY timestamp desc;";

        String mimeType = "application/vnd.privatewave.plain_message";
        String [] arguments = new String[] { entryTypeOf(HistoryKind.MESSAGE_HISTORY),  "application/vdn.privatewave.decryption_failed_notification",
                "application/vdn.privatewave.delete_single_message_notification",  mimeType,"application/vdn.privatewave.waiting_for_decryption" };


        resultCursor = dbProvider.getDatabase().rawQuery(queryStr, arguments);




        return resultCursor;

    }

    /**
     * Returns favorite message rows (message_is_favorite 1) of the two accepted MIME types, newest
     * first.
     */
    public final synchronized net.sqlcipher.Cursor getFavoriteMessages() {



        net.sqlcipher.Cursor resultCursor = null;
        String queryStr;


        String[] arguments;

        queryStr = "SELECT * FROM history_log where entry_type = ? AND message_is_favorite == ? AND " +
                "message_mime_type != ? AND message_mime_type != ? AND" +
                " (message_mime_type = ? OR message_mime_type = ?)" +
                " ORDER BY timestamp desc;";



        arguments = new String[]{entryTypeOf(HistoryKind.MESSAGE_HISTORY) , "1",  "application/vdn.privatewave.decryption_failed_notification",
                "application/vdn.privatewave.delete_single_message_notification", "application/vnd.privatewave.plain_message","application/vdn.privatewave.waiting_for_decryption" };



        resultCursor = dbProvider.getDatabase().rawQuery(queryStr, arguments);




        return resultCursor;

    }


    /**
     * Fourteen placeholders: entry type, "1", three excluded types including
     * waiting-for-decryption, then plain message and eight group-event types. The argument array
     * follows that order, which differs from getUnreadGroupMessages.
     */
    public final synchronized net.sqlcipher.Cursor getFavoriteGroupMessages() {



        net.sqlcipher.Cursor resultCursor = null;
        String queryStr;


        String[] arguments;

        queryStr = "SELECT * FROM message_group_log where entry_type = ? " +
                " AND message_is_favorite == ? " +
                " AND message_mime_type != ? " +
                " AND message_mime_type != ? " +
                " AND message_mime_type != ? " +

                " AND ( message_mime_type = ? " +
                " OR message_mime_type = ? " +
                " OR message_mime_type = ? " +
                " OR message_mime_type = ? " +
                " OR message_mime_type = ? " +
                " OR message_mime_type = ? " +
                " OR message_mime_type = ? " +
                " OR message_mime_type = ? " +
                " OR message_mime_type = ? " +
                " ) ORDER BY timestamp desc;";










        arguments = new String[]{entryTypeOf(HistoryKind.GROUP) , "1",  "application/vdn.privatewave.decryption_failed_notification",
                "application/vdn.privatewave.delete_single_message_notification", "application/vdn.privatewave.waiting_for_decryption", "application/vnd.privatewave.plain_message"

                ,   "application/vnd.privatewave.message_group_created"

                ,   "application/vnd.privatewave.message_group_added_person"


                ,   "application/vnd.privatewave.message_group_deleted_person"
                ,   "application/vnd.privatewave.message_groupchat_deleted"

                ,   "application/vnd.privatewave.message_group_Admin_changed"

                ,   "application/vnd.privatewave.message_group_user_left"

                ,   "application/vnd.privatewave.message_group_user_deleted_from_server"
                ,   "application/vnd.privatewave.message_group_server_deleted"
        };



        resultCursor = dbProvider.getDatabase().rawQuery(queryStr, arguments);




        return resultCursor;

    }


    /**
     * The message body carries the uuid of the entry to mark, lowercased with the default locale,
     * so stored uuids must be lowercase to match. Sets unread_event to 1 and clears read_timestamp
     * to NULL.
     */
    public final synchronized void markEventUnread(SecureMessage msg) {



        String messageUuid = msg.getBody().toLowerCase(Locale.getDefault());

        ContentValues row = new ContentValues();

        row.put("unread_event", 1);

        row.put("read_timestamp", (Long) null);


        int updateCount;

        if(msg.isGroupMessage())
           updateCount = dbProvider.getDatabase().update("message_group_log", row, "message_uuid = ?", new String[] { messageUuid });
        else
           updateCount = dbProvider.getDatabase().update("history_log", row, "message_uuid = ?", new String[] { messageUuid });




        if (updateCount == 0) {
            Log2.logAt(Log2.warningLevel, "Unable to update event status for uuid " + messageUuid);
            return;
        }

    }


    /**
     * Nulls the body of every row sharing the uuid in the chosen table; not synchronized, unlike
     * most writers.
     */
    public void clearMessageBody(String uuid,boolean isGroup) {


        ContentValues row = new ContentValues();

        row.put("message_body", (String) null);

        if (isGroup) {

            dbProvider.getDatabase().update("message_group_log", row, "message_uuid = ?", new String[]{uuid});

        } else {

            dbProvider.getDatabase().update("history_log", row, "message_uuid = ?", new String[]{uuid});

        }
    }


    /**
     * Moves every history_log row in status 4 to status 3; group tables are not touched.
     */
    public synchronized void resetPendingMessages() {



        ContentValues row = new ContentValues();

        row.put("message_status", 3);



        dbProvider.getDatabase().update("history_log", row, "message_status = ?", new String[] { Integer.toString(4) });


    }



    /**
     * Returns group rows sharing the attachment uuid, in no defined order.
     */
    public final synchronized net.sqlcipher.Cursor getGroupAttachments(String att_uuid) {


        return dbProvider.getDatabase().query("message_group_log", null, "message_att_uuid = ? ", new String[] { att_uuid }, null, null, null);


    }



    /**
     * Returns history rows whose message_att_uuid is a non-empty string; rows with a NULL value
     * fail the != test in SQL and are left out too.
     */
    public final synchronized net.sqlcipher.Cursor getLatestMessages() {



        return dbProvider.getDatabase().query("history_log", null, "message_att_uuid != ? ", new String[] { "" }, null, null, null);


    }


    /**
     * Same attachment filter applied to message_group_log.
     */
    public final synchronized net.sqlcipher.Cursor getLatestGroupMessages() {



        return dbProvider.getDatabase().query("message_group_log", null, "message_att_uuid != ? ", new String[] { "" }, null, null, null);


    }


    public final synchronized net.sqlcipher.Cursor getEntriesByKey(String att_uuid) {


        return dbProvider.getDatabase().query("history_log", null, "message_att_uuid = ? ", new String[] { att_uuid }, null, null, null);


    }


    /**
     * Looks up one group row by _id; the ordering only matters if ids repeat.
     */
    public final synchronized net.sqlcipher.Cursor getGroupMessageById(long grpId) {


        return dbProvider.getDatabase().query("message_group_log", null, "_id = ?", new String[] {String.valueOf(grpId)},null,null,"timestamp asc");


    }

    public final synchronized net.sqlcipher.Cursor getGroupMessageByUuid(String uuid) {


        return dbProvider.getDatabase().query("message_group_log", null, "message_uuid = ?", new String[] {uuid},null,null,"timestamp asc");


    }


    /**
     * One summary row per group_id with SUM(unread_event) appended, newest first. Thirteen
     * placeholders: entry type, three excluded types including waiting-for-decryption, then nine
     * accepted types.
     */
    public final synchronized net.sqlcipher.Cursor getGroupSummaries() {



        net.sqlcipher.Cursor resultCursor = null;

        String queryStr = "SELECT *,sum(unread_event) FROM message_group_log where entry_type = ? "
                + " AND message_mime_type != ? "
                + " AND message_mime_type != ? "
                + " AND message_mime_type != ? "

                + " AND ( message_mime_type = ? "

                + " OR message_mime_type = ? "

                + " OR message_mime_type = ? "

                + " OR message_mime_type = ? "

                + " OR message_mime_type = ? "

                + " OR message_mime_type = ? "

                + " OR message_mime_type = ? "

                + " OR message_mime_type = ? "
                + " OR message_mime_type = ? "

                + " ) GROUP BY group_id "
                + " ORDER BY timestamp desc;";

        String [] arguments = new String[] { entryTypeOf(HistoryKind.GROUP),  "application/vdn.privatewave.decryption_failed_notification",
                "application/vdn.privatewave.delete_single_message_notification", "application/vdn.privatewave.waiting_for_decryption",
                "application/vnd.privatewave.plain_message"

                , "application/vnd.privatewave.message_group_created"
                , "application/vnd.privatewave.message_group_added_person"
                , "application/vnd.privatewave.message_group_deleted_person"
                , "application/vnd.privatewave.message_groupchat_deleted"
                , "application/vnd.privatewave.message_group_Admin_changed"
                , "application/vnd.privatewave.message_group_user_left"
                , "application/vnd.privatewave.message_group_user_deleted_from_server"
                , "application/vnd.privatewave.message_group_server_deleted"




        };


        resultCursor = dbProvider.getDatabase().rawQuery(queryStr, arguments);




        return resultCursor;

    }


    /**
     * Returns one group's history, oldest first by _id, which trimGroupMessages relies on. Twelve
     * placeholders: group id, entry type, the excluded waiting-for-decryption type, then plain
     * message and eight group-event types.
     */
    public final synchronized net.sqlcipher.Cursor getGroupHistory(long grpId) {


        String queryStr;


        queryStr = "group_id = ? AND entry_type = ? AND " +
                "message_mime_type != ? AND"

                +  "  ( message_mime_type = ?"


                +  " OR message_mime_type = ?"

                +  " OR message_mime_type = ?"

                +  " OR message_mime_type = ?"

                + " OR message_mime_type = ?"

                + " OR message_mime_type = ?"

                + " OR message_mime_type = ?"

                + " OR message_mime_type = ?"

                + " OR message_mime_type = ?"


                + " )";



        String [] arguments = new String[]{String.valueOf(grpId), entryTypeOf(HistoryKind.GROUP), "application/vdn.privatewave.waiting_for_decryption", "application/vnd.privatewave.plain_message"

                ,   "application/vnd.privatewave.message_group_created"

                ,   "application/vnd.privatewave.message_group_added_person"


                ,   "application/vnd.privatewave.message_group_deleted_person"
                ,   "application/vnd.privatewave.message_groupchat_deleted"
                ,   "application/vnd.privatewave.message_group_Admin_changed"


                ,   "application/vnd.privatewave.message_group_user_deleted_from_server"
                ,   "application/vnd.privatewave.message_group_server_deleted"
                ,   "application/vnd.privatewave.message_group_user_left"



        };




        return dbProvider.getDatabase().query("message_group_log", null, queryStr, arguments, null, null, "_id asc");


    }



    public final synchronized void deleteHistoryByUuid(String uuid) {


        dbProvider.getDatabase().delete("history_log", "message_uuid = ?", new String[] { uuid });


    }



    public final synchronized void deleteGroupMessageByUuid(String uuid) {


        dbProvider.getDatabase().delete("message_group_log", "message_uuid = ?", new String[] { uuid });


    }





    /**
     * Removes whole rows, not just attachment columns, for every entry sharing the attachment
     * uuid.
     */
    public synchronized void deleteAttachment(String att_uuid,boolean group) {


        if (group) {
            dbProvider.getDatabase().delete("message_group_log", "message_att_uuid = ?", new String[]{att_uuid});
        } else {
            dbProvider.getDatabase().delete("history_log", "message_att_uuid = ?", new String[]{att_uuid});
        }

    }


    /**
     * Sets the attachment status to 5 and its progress to 0 on every row sharing the attachment
     * uuid, in the table chosen by the flag.
     */
    public synchronized void resetAttachmentState(String att_uuid,boolean group) {

        ContentValues values = new ContentValues();

        String tableName = group ? "message_group_log" : "history_log";



        values.put("message_att_status", 5);

        values.put("message_att_prog", 0);


        dbProvider.getDatabase().update(tableName, values, "message_att_uuid = ?", new String[]{att_uuid});

    }



    /**
     * Works on message_group_log, not history_log. Both puts use the same key, and ContentValues
     * keeps the last one, so matching rows receive status 6. Rows already in status 1 are skipped.
     */
    public synchronized void markMessageFailed(String uuid) {

        ContentValues values = new ContentValues();

        values.put("message_status", 3);

        values.put("message_status", 6);



        // Any exception from the update is caught and logged with the same message as a zero-row
        // update, so callers never see a failure.
        try {
            int updateCount = dbProvider.getDatabase().update("message_group_log", values, "message_uuid = ? AND message_status != ?", new String[]{uuid, Integer.toString(1)});


            if (updateCount == 0) {
                Log2.logAt(Log2.warningLevel, "Unable to update message status for uuid " + uuid);
            }
        }catch (Exception ex){
            Log2.logAt(Log2.warningLevel, "Unable to update message status for uuid " + uuid);
        }






    }


    /**
     * Statuses 8 and 9 also clear the favorite flag on the row.
     */
    public synchronized void updateGroupStatus(int status, long id) {

        ContentValues values = new ContentValues();

        values.put("message_status", status);

        if(status == 9 || status == 8)
        values.put("message_is_favorite", 0);

        int updateCount;



        updateCount = dbProvider.getDatabase().update("message_group_log", values, "_id = ? ", new String[] { String.valueOf(id) });


        if (updateCount == 0) {
            Log2.logAt(Log2.warningLevel, "Unable to update message status with id " + id);
            return;
        }


    }


    /**
     * Replaces the body of one group row by _id; a miss is logged together with the new body text.
     */
    public synchronized void updateGroupMessageBody(long id, String newMessageBody) {



        ContentValues row = new ContentValues();

        row.put("message_body", newMessageBody);

        int updateCount = dbProvider.getDatabase().update("message_group_log", row, "_id = ? ", new String[] { Long.toString(id) });


        if (updateCount == 0) {
            Log2.logAt(Log2.warningLevel, "MS_GR Unable to update message body with id " + id +" and new body: "+newMessageBody);
            return;
        }


    }



    /**
     * Unlike markMessageFailed, this sets status 6 even on rows already in status 1.
     */
    public synchronized void markGroupMessageFailed(String uuid) {



        ContentValues values = new ContentValues();

        values.put("message_status", 6);



        int updateCount = dbProvider.getDatabase().update("message_group_log", values, "message_uuid = ? ", new String[]{uuid});



        if (updateCount == 0) {
            Log2.logAt(Log2.warningLevel, "Unable to update message status for uuid " + uuid);
            return;
        }




    }


    /**
     * Sets the status and stamps a time column chosen by it: 6 or 3 write message_queuedTimestamp,
     * 7 writes message_receivedTimestamp, 5 writes message_readTimestamp. An errorCode of -1 means
     * none is stored, and statuses 8 and 9 also clear the favorite flag.
     */
    public synchronized void updateHistoryStatus(int status, int errorCode, String uuid) {

        ContentValues values = new ContentValues();

        values.put("message_status", status);

        if (status == 6 || status == 3) {
            values.put("message_queuedTimestamp", new Date().getTime());
        } else if (status == 7) {
            values.put("message_receivedTimestamp", new Date().getTime());
        } else if (status == 5) {
            values.put("message_readTimestamp", new Date().getTime());

        }

        if (errorCode != -1) {
            values.put("message_errorCode", errorCode);

        }

        if(status == 9 || status == 8)
        values.put("message_is_favorite", 0);

        // If any row with this uuid is already in status 8 or 9, the method returns without
        // writing, so those statuses are never overwritten.
        Cursor cursor = dbProvider.getDatabase().query("history_log", new String[]{"message_status"}, "message_uuid = ? AND (message_status = ? OR message_status = ?)", new String[]{uuid, Integer.toString(8), Integer.toString(9)}, null, null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.close();
                return;
            }
            cursor.close();
        }

        int updateCount;

        // Status 9 is applied to every matching row; any other status skips rows in status 1.
        // Example: setting 7 on a row in status 1 changes nothing and logs a warning.
        if (status == 9)
            updateCount = dbProvider.getDatabase().update("history_log", values, "message_uuid = ?", new String[]{uuid});
        else
            updateCount = dbProvider.getDatabase().update("history_log", values, "message_uuid = ? AND message_status != ?", new String[] { uuid, Integer.toString(1) });

        if (updateCount == 0) {
            Log2.logAt(Log2.warningLevel, "Unable to update message status for uuid " + uuid);
            return;
        }


    }




    /**
     * Same status, timestamp and error-code handling as updateHistoryStatus, on
     * message_child_group_log. It never touches the favorite flag, and the status-1 guard applies
     * to every status, including 9.
     */
    public synchronized void updateChildMessageStatus(int status, int errorCode, String uuid) {

        ContentValues values = new ContentValues();

        values.put("message_status", status);

        if (status == 6 || status == 3) {
            values.put("message_queuedTimestamp", new Date().getTime());
        } else if (status == 7) {
            values.put("message_receivedTimestamp", new Date().getTime());
        } else if (status == 5) {
            values.put("message_readTimestamp", new Date().getTime());

        }

        if (errorCode != -1) {
            values.put("message_errorCode", errorCode);

        }


        Cursor cursor = dbProvider.getDatabase().query("message_child_group_log", new String[]{"message_status"}, "message_uuid = ? AND (message_status = ? OR message_status = ?)", new String[]{uuid, Integer.toString(8), Integer.toString(9)}, null, null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.close();
                return;
            }
            cursor.close();
        }

        int updateCount = dbProvider.getDatabase().update("message_child_group_log", values, "message_uuid = ? AND message_status != ?", new String[]{uuid, Integer.toString(1)});


        if (updateCount == 0) {
            Log2.logAt(Log2.warningLevel, "MS_GR Unable to update message status with uuid " + uuid +" message_status : "+status);
            return;
        }


    }


    public synchronized void updateChildMessageStatusByUuid(int status, String uuid) {
        // Passing -1 leaves message_errorCode unchanged.
        updateChildMessageStatus(status, -1, uuid);
    }



    /**
     * Binds 13 columns in statement order. The contact ids and type come from
     * AndroidContact.fromNumber, and unread_event comes from isUnseen.
     */
    public synchronized void insertCall(CallEntry entry) {


        AndroidContact callerInfo = AndroidContact.fromNumber(entry.getPhoneNumber());


        callInsertStatement.bindLong(1, entry.getDate().getTime());

        callInsertStatement.bindString(2, "CALL");

        callInsertStatement.bindString(3, entry.getPhoneNumber());

        callInsertStatement.bindString(4, entry.getContactName());

        callInsertStatement.bindLong(5, callerInfo.getContactId());

        callInsertStatement.bindLong(6, callerInfo.getRawContactId());

        callInsertStatement.bindLong(7, callerInfo.getType());

        callInsertStatement.bindLong(8, entry.isUnseen() ? 1 : 0);

        // read_timestamp is 0 for call type 3 and the insert time for any other type.
        callInsertStatement.bindLong(9, (entry.getCallType() == 3) ? 0 : new Date().getTime());

        callInsertStatement.bindLong(10, entry.getCallType());

        callInsertStatement.bindLong(11, entry.getDuration());

        callInsertStatement.bindLong(12, entry.getReturnCode());

        callInsertStatement.bindString(13,PhoneNumberFormatter.normalize(entry.getPhoneNumber()));



        // The new row id is discarded; callers get no handle to the inserted call.
        callInsertStatement.executeInsert();


        // Trimming runs after the insert, so the new call counts toward the limit.
        trimConversations(entry.getPhoneNumber());



    }





    /**
     * Overwrites body, reply fields, MIME type and send time on every group row sharing the
     * message uuid, and returns how many rows changed. Not synchronized.
     */
    public int updateGroupMessage(SecureMessage msg) {


        ContentValues values = new ContentValues();


        values.put("message_body", msg.getPayload().getBody());

        values.put("reply_to_message",msg.getReplyToMessage());

        values.put("reply_to",msg.getReplyTo());

        values.put("message_mime_type",msg.getMimeType());

        values.put("message_sendTimestamp",msg.getSentDate().getTime());

        return dbProvider.getDatabase().update("message_group_log", values, "message_uuid = ?",new String[]{msg.getUuid()});

    }


    /**
     * Forces the MIME type to the plain-message type regardless of the message's own type, and
     * leaves reply_to unchanged. Returns the number of rows changed.
     */
    public int updateHistoryMessage(SecureMessage msg) {


        ContentValues values = new ContentValues();


        values.put("message_body", msg.getPayload().getBody());

        values.put("reply_to_message",msg.getReplyToMessage());

        values.put("message_mime_type","application/vnd.privatewave.plain_message");

        values.put("message_sendTimestamp",msg.getSentDate().getTime());



return dbProvider.getDatabase().update("history_log", values, "message_uuid = ?",new String[]{msg.getUuid()});

    }


    public synchronized long insertChildMessage(PendingMessage childMessage, long groupId) {

        // Resolves a contact name from the display text and falls back to the raw text when the
        // lookup yields null or empty.
        String displayText = ContactsProvider.findDisplayName(childMessage.getDisplayText());

        if(TextUtils.isEmpty(displayText))
            displayText =  childMessage.getDisplayText();

        // Binds by position into the child statement: the address fills message_uuid, groupId
        // fills _id, getRemoteId fills group_id, getThreadId fills group_name, the display text
        // fills phone_number, priority fills message_version and kind fills message_status.
        childMessageInsertStatement.bindString(1, childMessage.getAddress());

        childMessageInsertStatement.bindLong(2, groupId);

        childMessageInsertStatement.bindLong(3, childMessage.getRemoteId());

        childMessageInsertStatement.bindString(4, childMessage.getThreadId());

        childMessageInsertStatement.bindString(5, childMessage.getDisplayText());

        childMessageInsertStatement.bindString(6, displayText);

        childMessageInsertStatement.bindLong(7, childMessage.getPriority());

        childMessageInsertStatement.bindLong(8, childMessage.getKind());

        if (childMessage.getSentAt() != null) {
            childMessageInsertStatement.bindLong(9, childMessage.getSentAt().getTime());
        } else {
            childMessageInsertStatement.bindNull(9);
        }

        childMessageInsertStatement.bindString(10, childMessage.getContentType());

        // Position 15 is message_att_uuid, filled from the token or NULL.
        if (childMessage.getToken() == null) {
            childMessageInsertStatement.bindNull(15);
        } else {
            childMessageInsertStatement.bindString(15, childMessage.getToken());
        }


        // Positions 17 and 18 are message_att_status and message_att_expiration, filled from
        // attempts and expiresAt.
        childMessageInsertStatement.bindLong(17,childMessage.getAttempts());

        childMessageInsertStatement.bindLong(18,childMessage.getExpiresAt());



        long pollId = childMessageInsertStatement.executeInsert();

        return pollId;

    }


    /**
     * Writes message_version on every history_log row sharing the uuid; a miss is only logged. Not
     * synchronized.
     */
    public void updateHistoryVersion(int msgVersion, String messageUuid) {

        ContentValues values = new ContentValues();

        values.put("message_version", msgVersion);

        int updateCount = dbProvider.getDatabase().update("history_log", values, "message_uuid = ?", new String[]{messageUuid});


        if (updateCount == 0) {
            Log2.logAt(Log2.warningLevel, "Unable to update message apiVersion for uuid " + messageUuid);
            return;
        }





    }

    /**
     * Replaces the body on every history_log row sharing the uuid; a miss is logged together with
     * the body text.
     */
    public synchronized void updateHistoryBody(String messageUuid, String body) {



        ContentValues values = new ContentValues();

        values.put("message_body", body);

        int updateCount = dbProvider.getDatabase().update("history_log", values, "message_uuid = ?", new String[]{messageUuid});


        if (updateCount == 0) {
            Log2.logAt(Log2.warningLevel, "MS_GR Unable to update message body with uuid " + messageUuid +" and new body: "+body);
            return;
        }






    }



        /**
         * Sets attachment progress on one history_log row by _id; a miss is silent.
         */
        public synchronized void updateHistoryAttProgress(int progress, long id) {

            ContentValues values = new ContentValues();

            values.put("message_att_prog", progress);

            dbProvider.getDatabase().update("history_log", values, "_id = ?", new String[] { String.valueOf(id) });

        }



    /**
     * Matches on message_att_uuid, so every history row sharing the attachment gets the same
     * progress.
     */
    public synchronized void updateHistoryAttProgressByUuid(int progress, String uuid) {

        ContentValues values = new ContentValues();

        values.put("message_att_prog", progress);

        dbProvider.getDatabase().update("history_log", values, "message_att_uuid = ?", new String[] { uuid });

    }


    /**
     * Sets attachment progress on one group row by _id.
     */
    public synchronized void updateGroupAttProgress(int progress, long id) {

        ContentValues values = new ContentValues();

        values.put("message_att_prog", progress);

        dbProvider.getDatabase().update("message_group_log", values, "_id = ?", new String[] { String.valueOf(id) });

    }



    /**
     * Updates progress on every group row sharing the attachment uuid.
     */
    public synchronized void updateGroupAttProgressByUuid(int progress, String uuid) {

        ContentValues values = new ContentValues();

        values.put("message_att_prog", progress);

        dbProvider.getDatabase().update("message_group_log", values, "message_att_uuid = ?", new String[] { uuid });

    }

    /**
     * Marks every CALL row in history_log as read and stamps it with the current time. Message
     * rows are untouched, and an empty call log only logs a warning. Not synchronized.
     */
    public void resetQueuedMessages() {



        String selection = "entry_type = ?";

        String[] selectionArgs = new String[]{"CALL"};



        ContentValues replacementValues = new ContentValues();

        replacementValues.put("unread_event", 0);

        replacementValues.put("read_timestamp", new Date().getTime());





        int updatedDbRows = dbProvider.getDatabase().update("history_log", replacementValues, selection, selectionArgs);

        if (updatedDbRows == 0) {
            Log2.logAt(Log2.warningLevel, "Unable to setAllMissedCallAsRead");
        }


    }


    /**
     * Maps a kind to the entry_type stored in the tables: CALL, MESSAGE or GROUP_MESSAGE. Any
     * other kind yields an empty string, which matches no stored type.
     */
    private static String entryTypeOf( HistoryKind historyKind) {


        String entryType = "";


        switch(historyKind) {


            case CALL_HISTORY:

                entryType = "CALL";
                break;

            case MESSAGE_HISTORY:

                entryType = "MESSAGE";
                break;
            case GROUP:
                entryType = "GROUP_MESSAGE";
                break;

        }

        return entryType;
    }

    /**
     * Deletes one history_log row by _id; a missing id is silent.
     */
    public synchronized void deleteHistory(long id) {

        dbProvider.getDatabase().delete("history_log", "_id = ?", new String[] { Long.toString(id) });

    }

    /**
     * Also deletes the child row whose _id equals this id, the value insertChildMessage stores
     * from its groupId argument.
     */
    public synchronized void deleteGroupEntry(long id) {

        dbProvider.getDatabase().delete("message_group_log", "_id = ?", new String[] { Long.toString(id) });
        dbProvider.getDatabase().delete("message_child_group_log", "_id = ?", new String[] { Long.toString(id) });

    }


    /**
     * Call and message history delete only rows of their own entry type, while group history
     * empties both group tables completely.
     */
    public synchronized void clearHistory(HistoryKind type) {


        String entryType = entryTypeOf(type);

        switch (type) {
            case CALL_HISTORY:
            case MESSAGE_HISTORY: {
                dbProvider.getDatabase().delete("history_log", "entry_type = ? ", new String[]{entryType});

            }
            break;

            case GROUP: {
                dbProvider.getDatabase().delete("message_group_log", null, null);
                dbProvider.getDatabase().delete("message_child_group_log", null, null);
            }
            break;
        }

    }


    /**
     * Empties all three tables, leaving any notifications in place.
     */
    public synchronized void clearAll() {


        dbProvider.getDatabase().delete("history_log", null, null);
        dbProvider.getDatabase().delete("message_group_log", null, null);
        dbProvider.getDatabase().delete("message_child_group_log", null, null);




    }

    /**
     * Compiles the four insert statements against the supplied database. Each statement's
     * placeholder count matches its column list (13, 24, 21 and 18), and the insert methods bind
     * by that column order, so adding or reordering a column means changing both places.
     */
    @Override
    public final void onDatabaseReady(SQLiteDatabase db) {
        Log2.logAt(Log2.debugLevel, "HistoryLogDB onDbConnectionOpen");


        callInsertStatement = db.compileStatement("insert into history_log(timestamp,entry_type,phone_number,contact_name,contact_id,raw_contact_id,raw_contact_type,unread_event,read_timestamp,call_type,call_duration,call_return_code,normalized_phone_number) values (?,?,?,?,?,?,?,?,?,?,?,?,?);");



        messageInsertStatement =  db.compileStatement("insert into history_log(timestamp,entry_type,phone_number,contact_name,contact_id,raw_contact_id,raw_contact_type,unread_event,read_timestamp,message_uuid,message_version,message_status,message_sendTimestamp,message_mime_type,message_body,message_att_uuid,message_att_status,message_att_expiration,message_att_prog,reply_to,reply_to_message,normalized_phone_number,message_hyperlink,message_is_favorite) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);");

        groupMessageInsertStatement = db.compileStatement("insert into message_group_log(timestamp,entry_type,group_id,group_name,phone_number,unread_event,message_uuid,message_version,message_status,message_sendTimestamp,message_mime_type,message_body,message_att_uuid,message_att_prog,message_att_status,message_att_expiration,reply_to,reply_to_message,read_timestamp,message_hyperlink,message_is_favorite) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);");

        childMessageInsertStatement = db.compileStatement("insert into message_child_group_log(message_uuid,_id,group_id,group_name,phone_number,contact_name,message_version,message_status,message_sendTimestamp,message_mime_type,message_queuedTimestamp,message_receivedTimestamp,message_readTimestamp,message_errorCode,message_att_uuid,message_att_prog,message_att_status,message_att_expiration) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);");


    }



}
