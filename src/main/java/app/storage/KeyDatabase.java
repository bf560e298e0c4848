/*
 * Keeps keys in the sodium_key table of the shared HistoryDatabase connection, one row per key.
 * Each row holds the owner number, validity window, id, type, encoded value and status. The local
 * user's keys are stored under the fixed phone_number value "OWN_KEY", and other parties' keys
 * under their own number, so queries split own and foreign keys by that column plus key_type.
 * Lookups return raw cursors, newest validity_start first where no key id narrows them, and the
 * caller must close them. saveKey uses a statement compiled in onDatabaseReady, so that callback
 * must have run first.
 */
package app.storage;

import java.util.logging.Level;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

import app.keymanager.KeyEntry;
import app.keymanager.KeyNames;
import app.log.Log2;

import pin.KeyException;
import pin.PinException;
import pin.ProtocolException;

public final class KeyDatabase implements DatabaseListener {
    /**
     * A plain insert rather than insert or replace, so each saveKey adds a row. It stays null
     * until onDatabaseReady.
     */
    private SQLiteStatement insertStatement;
    private final HistoryDatabase dbHolder;

    /**
     * Registers this instance as a database listener and keeps the returned holder for all
     * queries.
     */
    public KeyDatabase() throws KeyException, ProtocolException, PinException {
        dbHolder = HistoryDatabase.registerListener(this);
    }

    /**
     * Compiles the insert whose column order fixes the bind positions used in saveKey.
     */
    @Override
    public final void onDatabaseReady(SQLiteDatabase sQLiteDatabase) {
        Log2.logAt(Log2.debugLevel, "KeyDB onDbConnectionOpen");
        this.insertStatement = sQLiteDatabase.compileStatement("insert into sodium_key(phone_number,validity_start,validity_end,key_id,key_type,encoded_key,status) values (?,?,?,?,?,?,?);");
    }

    /**
     * Deletes every key, own and foreign alike.
     */
    public final void clearSodiumKeys() {
        if (dbHolder.getDatabase().delete("sodium_key", null, null) >= 0) {
            Log2.logAt(Level.INFO, "KMG_TAG  sodiumKeyDatabase clean ");
        }
    }

    /**
     * Deletes every own row with that key id, whatever its key_type, so private and public rows
     * sharing the id go together. The log line is written even when nothing matched.
     */
    public final void deleteOwnKeys(String keyId) {
        dbHolder.getDatabase().delete("sodium_key", "phone_number= ? AND key_id= ?", new String[]{"OWN_KEY", keyId});
        Log2.logAt(Level.INFO, "KMG_TAG  old own  keypairs deleted");
    }

    /**
     * No key_type filter applies here. With a key id, it deletes that number's rows with that id,
     * and with a null key id, it deletes every row for the number. It logs only when at least one
     * row was removed.
     */
    public final void deletePublicKey(String str, String str2) {
        boolean z;
        if (str2 != null) {
            if (dbHolder.getDatabase().delete("sodium_key", "phone_number= ? AND key_id = ?", new String[]{str, str2}) > 0) {
                z = true;
            } else {
                z = false;
            }
        } else if (dbHolder.getDatabase().delete("sodium_key", "phone_number= ?", new String[]{str}) > 0) {
            z = true;
        } else {
            z = false;
        }
        if (z) {
            Log2.logAt(Level.INFO, "KMG_TAG public key deleted with callerID " + str + " keyID " + str2);
        }
    }

    /**
     * With a key id, returns the own private rows having that id. With null, returns all own
     * private rows, newest validity_start first. The key id and row count are logged.
     */
    public final Cursor getPrivateKeyCursor(String str) {
        Cursor cursor;
        StringBuilder builder = new StringBuilder("Searching a Private Key with keyId : ").append(str);
        if (str != null) {
            cursor = dbHolder.getDatabase().query("sodium_key", null, "phone_number= ? AND key_type = ? AND key_id = ?", new String[]{"OWN_KEY", "PRIVATE", str}, null, null, null);
        } else {
            cursor = dbHolder.getDatabase().query("sodium_key", null, "phone_number= ? AND key_type = ?", new String[]{"OWN_KEY", "PRIVATE"}, null, null, "validity_start desc");
        }
        builder.append(" Cursor size : ").append(cursor.getCount());
        Log2.logAt(Log2.debugLevel, "KMG_TAG " + ((Object) builder));
        return cursor;
    }

    /**
     * Returns every public row for the number, newest validity_start first, so the first row is
     * the most recent. The log always shows keyId as null because no id is taken.
     */
    public final Cursor getPublicKeyCursor(String str) {
        StringBuilder builder = new StringBuilder().append("Searching a Public Key for ").append(str).append(" and keyId ").append((String) null);
        Cursor query = dbHolder.getDatabase().query("sodium_key", null, "phone_number= ? AND key_type = ?", new String[]{str, "PUBLIC"}, null, null, "validity_start desc");
        builder.append(" Cursor size ").append(query.getCount());
        Log2.logAt(Log2.debugLevel, "KMG_TAG " + ((Object) builder));
        return query;
    }

    /**
     * Returns the same rows in the same order as getPrivateKeyCursor(null), without logging.
     */
    public final Cursor getOwnPrivateKeysCursor() {
        return dbHolder.getDatabase().query("sodium_key", null, "phone_number= ? AND key_type = ?", new String[]{"OWN_KEY", "PRIVATE"}, null, null, "validity_start desc");
    }

    /**
     * Appends one row. A missing key id or encoded key is stored as SQL NULL, and type and status
     * are stored as names from KeyNames.
     */
    public final void saveKey(KeyEntry keyEntry) {
        Log2.logAt(Log2.debugLevel, new StringBuilder("KMG_TAG  Saving on DB key ").append(keyEntry.toString()).toString());
        this.insertStatement.bindString(1, keyEntry.getPhoneNumber());
        // A null date is stored as Long.MAX_VALUE, which sorts ahead of every real time in the
        // descending lookups above.
        this.insertStatement.bindLong(2, keyEntry.getValidityStart() == null ? Long.MAX_VALUE : keyEntry.getValidityStart().getTime());
        this.insertStatement.bindLong(3, keyEntry.getValidityEnd() == null ? Long.MAX_VALUE : keyEntry.getValidityEnd().getTime());
        String keyId = keyEntry.getKeyId();
        if (keyId != null) {
            this.insertStatement.bindString(4, keyId);
        } else {
            this.insertStatement.bindNull(4);
        }
        this.insertStatement.bindString(5, KeyNames.typeName(keyEntry.getKeyType()));
        String encodedKey = keyEntry.getEncodedKey();
        if (encodedKey != null) {
            this.insertStatement.bindString(6, encodedKey);
        } else {
            this.insertStatement.bindNull(6);
        }
        this.insertStatement.bindString(7, KeyNames.statusName(keyEntry.getStatus()));
        // The returned rowid is used only for the log line.
        long executeInsert = this.insertStatement.executeInsert();
        Log2.logAt(Log2.debugLevel, "KMG_TAG " + keyEntry + " saved with id " + executeInsert);
    }
}
