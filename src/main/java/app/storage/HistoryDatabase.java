package app.storage;

import com.garvirio.android.PrivateDroidApplication;

import java.io.File;
import java.util.ArrayList;

import app.log.Log2;
import net.sqlcipher.database.SQLiteDatabase;
import pin.KeyException;
import pin.PinException;
import pin.ProtocolException;

// The one encrypted database of history, groups, files, keys and the remote address book.
public final class HistoryDatabase {
    private static final String FILE_NAME = "history.db";
    private static final String[] SCHEMA = {
        "create table if not exists history_log(_id integer primary key autoincrement, timestamp integer, entry_type text, phone_number text, normalized_phone_number text, contact_name text, contact_id integer, raw_contact_id integer, raw_contact_type text, unread_event integer default 0, read_timestamp integer, call_type integer, call_duration integer, call_return_code integer, message_uuid text, message_version integer, message_status integer, message_sendTimestamp integer, message_queuedTimestamp integer, message_receivedTimestamp integer, message_readTimestamp integer, message_errorCode integer, message_mime_type text, message_body text, message_att_uuid text, message_att_status integer, message_att_expiration integer, message_att_prog integer, reply_to text, reply_to_message text, message_hyperlink integer default 0, message_is_favorite integer default 0);",
        "create table if not exists message_group_log(_id integer primary key autoincrement, timestamp integer, entry_type text, group_id integer, group_name text, phone_number text, unread_event integer default 0, read_timestamp integer, message_uuid text, message_version integer, message_status integer, message_sendTimestamp integer, message_mime_type text, message_body text, message_att_uuid text, message_att_prog integer, message_att_status integer, message_att_expiration integer, reply_to text, reply_to_message text, message_hyperlink integer default 0, message_is_favorite integer default 0);",
        "create table if not exists message_child_group_log(_id integer, message_uuid text, group_id integer, group_name text, phone_number text, contact_name text, message_version integer, message_status integer, message_sendTimestamp integer, message_mime_type text, message_queuedTimestamp integer, message_receivedTimestamp integer, message_readTimestamp integer, message_errorCode integer, message_att_uuid text, message_att_prog integer, message_att_status integer, message_att_expiration integer);",
        "create table if not exists groups(_id integer primary key, name text, contacts text, admin text, isAdmin integer, contacts_not_supported text, contacts_revoked text, isActive integer);",
        "create table if not exists address_book(_id integer primary key autoincrement, full_name text, phone_number text);",
        "create table if not exists file_log(_id integer primary key autoincrement, timestamp integer, phone_number text, mine integer, file_prefix text, display_name text, file_size integer, preview_size integer, bytes_transferred integer, preview_transferred integer, nonce text, mime_type text, downloaded_file_path text, file_status integer, file_expiration integer, sender_key text, group_id integer, normalized_phone_number text);",
        "create table if not exists sodium_key(_id integer primary key autoincrement, phone_number text, validity_start integer, validity_end integer, key_id text, key_type text, encoded_key text, status text);"
    };

    private static HistoryDatabase instance;
    private final ArrayList<DatabaseListener> listeners = new ArrayList<>();
    private SQLiteDatabase database;

    private HistoryDatabase() {
    }

    // Opens the database with the PIN-bound password (throws PinException while locked) and hands it to the listener.
    static synchronized HistoryDatabase registerListener(DatabaseListener listener) throws KeyException, ProtocolException, PinException {
        if (instance == null) {
            instance = new HistoryDatabase();
            PinManager.getInstance().setDbHelper(instance);
        }
        instance.open();
        for (int i = instance.listeners.size() - 1; i >= 0; i--) {
            if (instance.listeners.get(i).getClass() == listener.getClass()) {
                instance.listeners.remove(i);
            }
        }
        instance.listeners.add(listener);
        listener.onDatabaseReady(instance.database);
        return instance;
    }

    private void open() throws KeyException, ProtocolException, PinException {
        PinManager pinManager = PinManager.getInstance();
        String password = pinManager.hasPin() ? pinManager.derivePassword() : pinManager.getStoredSecret();
        if (database != null) {
            return;
        }
        File file = PrivateDroidApplication.getContext().getDatabasePath(FILE_NAME);
        file.getParentFile().mkdirs();
        database = SQLiteDatabase.openOrCreateDatabase(file, password, null);
        for (String statement : SCHEMA) {
            database.execSQL(statement);
        }
        Log2.logAt(Log2.infoLevel, "**** DB **** - opened");
    }

    public SQLiteDatabase getDatabase() {
        return database;
    }

    // Re-keys the open database with a new password and lets every listener compile its statements again.
    synchronized void reopen(String password) {
        if (database == null) {
            return;
        }
        database.execSQL("PRAGMA rekey = '" + password + "';");
        for (DatabaseListener listener : listeners) {
            listener.onDatabaseReady(database);
        }
    }
}
