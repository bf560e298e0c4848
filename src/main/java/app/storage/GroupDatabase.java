/*
 * Stores group conversations in the groups table of the shared HistoryDatabase connection, one row
 * per Conversation keyed by its timestamp used as _id. Reads rebuild a Conversation from the row.
 * Membership changes (add, remove, set admin) parse the stored contacts JSON into a string list,
 * edit it in memory and write the whole list back. Phone numbers are compared both raw and through
 * PhoneNumberFormatter.normalize, so different spellings of one number match. The prepared insert
 * exists only after onDatabaseReady has run, and every data method is synchronized on the
 * instance, so these read-modify-write steps do not interleave through one instance.
 */
package app.storage;

import android.content.ContentValues;
import android.database.Cursor;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.ListIterator;

import app.core.NetworkUtils;
import app.log.Log2;
import app.model.Conversation;

import phone.PhoneNumberFormatter;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

import org.json.JSONArray;

import pin.KeyException;
import pin.PinException;
import pin.ProtocolException;

public final class GroupDatabase implements DatabaseListener {
    /**
     * Compiled insert or replace for groups. It stays null until onDatabaseReady runs, and
     * insertGroup needs it set.
     */
    private SQLiteStatement                 insertStatement;
    /**
     * Obtained at construction. Its getDatabase() supplies the connection for every query, update
     * and delete in this class.
     */
    private final HistoryDatabase           dbHolder     = HistoryDatabase.registerListener(this);
    /**
     * Shared Jackson mapper that turns contacts JSON arrays into ArrayList<String> through the
     * small type token classes.
     */
    private final ObjectMapper              objectMapper = new ObjectMapper();

    /**
     * The body is empty, so the checked exceptions declared here can only come from the field
     * initializer that calls HistoryDatabase.registerListener.
     */
    GroupDatabase() throws KeyException, ProtocolException, PinException {
    }

    /**
     * Compiles the insert or replace statement against the given connection. Its column order is
     * the bind order that insertGroup relies on.
     */
    @Override
    public final void onDatabaseReady(SQLiteDatabase sQLiteDatabase) {
        Log2.logAt(Log2.debugLevel, "GroupDB onDbConnectionOpen");
        this.insertStatement = sQLiteDatabase.compileStatement("insert or replace into groups(_id,name,contacts,admin,isAdmin,contacts_not_supported,contacts_revoked,isActive) values(?,?,?,?,?,?,?,?);");
    }

    /**
     * Removes one member. Only the first element of jSONArray is used, and it is dropped wherever
     * a stored entry equals it or normalizes to it. Returns false on unreadable JSON, an empty
     * array or an unknown group, and otherwise whether the update matched a row. Example: removing
     * "A" from ["A","B"] stores ["B"], and if "A" is the local user's own number, isActive is also
     * set false.
     */
    final synchronized boolean updateContacts(long j, JSONArray jSONArray) {
        boolean z;
        ContentValues contentValues = new ContentValues();
        ArrayList arrayList = null;
        try {
            // A parse failure leaves arrayList null, which the check below turns into a false
            // return.
            arrayList = this.objectMapper.readValue(jSONArray.toString(), new RemovedContactsType());
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
        Conversation groupById = getGroupById(j);
        if (groupById == null || arrayList == null || arrayList.size() <= 0) {
            return false;
        }
        String str = (String) arrayList.get(0);
        String localUserId = NetworkUtils.getOwnNumber();
        // The own number is matched raw or after normalization, so removing oneself in either form
        // marks the group inactive.
        if (localUserId.equals(str) || str.equals(PhoneNumberFormatter.normalize(localUserId))) {
            contentValues.put("isActive", Boolean.FALSE);
        }
        try {
            ArrayList arrayList2 = this.objectMapper.readValue(groupById.getParticipants().toString(), new RemainingContactsType());
            // Removal goes through ListIterator.remove, so every matching entry, duplicates
            // included, is dropped in one pass without a ConcurrentModificationException.
            for (ListIterator listIterator = arrayList2.listIterator(); listIterator.hasNext(); ) {
                String str2 = (String) listIterator.next();
                if (str2.equals(str) || str.equals(PhoneNumberFormatter.normalize(str2))) {
                    listIterator.remove();
                }
            }
            // The remaining list replaces the contacts column. Other columns are untouched unless
            // isActive was set above.
            contentValues.put("contacts", new JSONArray(arrayList2).toString());
            if (this.dbHolder.getDatabase().update("groups", contentValues, "_id = ?", new String[]{String.valueOf(j)}) > 0) {
                z = true;
            } else {
                z = false;
            }
            return z;
        } catch (JsonProcessingException e2) {
            e2.printStackTrace();
            return false;
        }
    }

    /**
     * Loads one row by _id and copies its columns into a new Conversation. The mapping is name to
     * title, contacts to participants, contacts_not_supported to attachments, contacts_revoked to
     * reactions and admin to subtitle. The isAdmin and isActive columns become the admin and read
     * flags, with 1 meaning true. Any exception, such as unparsable JSON in a contacts column, is
     * printed and yields null.
     */
    final synchronized Conversation getGroupById(long j) {
        Conversation conversation;
        try {
            Cursor query = this.dbHolder.getDatabase().query("groups", null, "_id = ?", new String[]{String.valueOf(j)}, null, null, null);
            try {
                // a missing row makes the reads below throw, which ends in null
                query.moveToFirst();
                conversation = new Conversation();
                conversation.setTimestamp(query.getLong(query.getColumnIndexOrThrow("_id")));
                conversation.setTitle(query.getString(query.getColumnIndexOrThrow("name")));
                conversation.setParticipants(new JSONArray(query.getString(query.getColumnIndexOrThrow("contacts"))));
                conversation.setAttachments(new JSONArray(query.getString(query.getColumnIndexOrThrow("contacts_not_supported"))));
                conversation.setReactions(new JSONArray(query.getString(query.getColumnIndexOrThrow("contacts_revoked"))));
                boolean z = true;
                if (query.getInt(query.getColumnIndexOrThrow("isAdmin")) != 1) {
                    z = false;
                }
                conversation.setAdmin(z);
                conversation.setSubtitle(query.getString(query.getColumnIndexOrThrow("admin")));
                conversation.setRead(query.getInt(query.getColumnIndexOrThrow("isActive")) == 1);
                if (!query.isClosed()) {
                    query.close();
                }
            } catch (Throwable th) {
                if (query != null) {
                    try {
                        query.close();
                    } catch (Throwable th2) {
                        th.addSuppressed(th2);
                    }
                }
                throw th;
            }
        } catch (Exception e) {
            e.printStackTrace();
            conversation = null;
        }
        return conversation;
    }

    /**
     * Returns groups whose name contains str, or all groups when str is null or empty. If reading
     * a row throws an Exception, the rows collected so far are returned instead of an error.
     */
    final synchronized ArrayList<Conversation> searchGroups(String str) {
        ArrayList<Conversation> arrayList;
        arrayList = new ArrayList<>();
        SQLiteDatabase database = this.dbHolder.getDatabase();
        // The selection and its argument are null together for a blank query, because each ?
        // placeholder needs one bound argument. Example: str "ab" becomes the LIKE argument
        // "%ab%".
        Cursor query = database.query("groups", null, (str == null || "".equals(str)) ? null : "name like ?", (str == null || "".equals(str)) ? null : new String[]{"%" + str + "%"}, null, null, null);
        if (query != null) {
            try {
                if (query.moveToFirst()) {
                    do {
                        Conversation conversation = new Conversation();
                        conversation.setTimestamp(query.getLong(query.getColumnIndexOrThrow("_id")));
                        conversation.setTitle(query.getString(query.getColumnIndexOrThrow("name")));
                        conversation.setParticipants(new JSONArray(query.getString(query.getColumnIndexOrThrow("contacts"))));
                        conversation.setAttachments(new JSONArray(query.getString(query.getColumnIndexOrThrow("contacts_not_supported"))));
                        conversation.setReactions(new JSONArray(query.getString(query.getColumnIndexOrThrow("contacts_revoked"))));
                        boolean z = true;
                        conversation.setAdmin(query.getInt(query.getColumnIndexOrThrow("isAdmin")) == 1);
                        conversation.setSubtitle(query.getString(query.getColumnIndexOrThrow("admin")));
                        if (query.getInt(query.getColumnIndexOrThrow("isActive")) != 1) {
                            z = false;
                        }
                        conversation.setRead(z);
                        // Only rows with isActive 1 and an _id other than -1 are kept, so
                        // deactivated groups are left out of search results.
                        if (conversation.isRead() && conversation.getTimestamp() != -1) {
                            arrayList.add(conversation);
                        }
                    } while (query.moveToNext());
                }
            } catch (Exception unused) {
                if (!query.isClosed()) {
                    query.close();
                }
                return arrayList;
            } catch (Throwable th) {
                if (!query.isClosed()) {
                    query.close();
                }
                throw th;
            }
        }
        if (query != null && !query.isClosed()) {
            query.close();
        }
        return arrayList;
    }

    /**
     * Binds a Conversation in the column order fixed by onDatabaseReady and returns the rowid from
     * executeInsert. Because the statement is insert or replace, an existing row with the same _id
     * (the timestamp) is replaced rather than duplicated. It dereferences insertStatement, so
     * onDatabaseReady must have run first.
     */
    final synchronized long insertGroup(Conversation conversation) {
        this.insertStatement.bindLong(1, conversation.getTimestamp());
        this.insertStatement.bindString(2, conversation.getTitle());
        this.insertStatement.bindString(3, conversation.getParticipants().toString());
        this.insertStatement.bindString(4, conversation.getSubtitle());
        // The isAdmin column is filled from isPinned(), the same source updateGroup uses.
        this.insertStatement.bindLong(5, conversation.isPinned() ? 1L : 0L);
        this.insertStatement.bindString(6, conversation.getAttachments().toString());
        this.insertStatement.bindString(7, conversation.getReactions().toString());
        // isActive is stored as 1 or 0 from the read flag, matching how getGroupById decodes it.
        this.insertStatement.bindLong(8, !conversation.isRead() ? 0L : 1L);
        return this.insertStatement.executeInsert();
    }

    /**
     * Sets isActive false on one row and returns true only if a row with that _id existed.
     * Deactivated rows drop out of searchGroups, but getGroupById still loads them.
     */
    final synchronized boolean deactivateGroup(long j) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("isActive", Boolean.FALSE);
        return this.dbHolder.getDatabase().update("groups", contentValues, "_id = ? ", new String[]{Long.toString(j)}) > 0;
    }

    /**
     * Merges the added contacts into the stored list, with existing entries first, and marks the
     * group active again. Returns false for unparsable JSON or an unknown group, and otherwise
     * whether a row was updated. Example: stored ["A","B"] plus added ["B","C"] stores
     * ["A","B","C"].
     */
    final synchronized boolean addContacts(long j, JSONArray jSONArray) {
        ContentValues contentValues = new ContentValues();
        try {
            ArrayList arrayList = this.objectMapper.readValue(jSONArray.toString(), new AddedContactsType());
            Conversation groupById = getGroupById(j);
            if (groupById == null) {
                return false;
            }
            ArrayList arrayList2 = this.objectMapper.readValue(groupById.getParticipants().toString(), new ExistingContactsType());
            arrayList2.addAll(arrayList);
            ArrayList arrayList3 = new ArrayList();
            Iterator it2 = arrayList2.iterator();
            while (it2.hasNext()) {
                String str = (String) it2.next();
                // The check runs against the output list, so a repeat inside the added array is
                // also dropped. For each number, the first spelling seen is the one kept.
                if (!arrayList3.contains(str) && !arrayList3.contains(PhoneNumberFormatter.normalize(str))) {
                    arrayList3.add(str);
                }
            }
            contentValues.put("contacts", new JSONArray(arrayList3).toString());
            // Adding members sets isActive back to 1, undoing an earlier deactivation.
            contentValues.put("isActive", 1);
            if (this.dbHolder.getDatabase().update("groups", contentValues, "_id = ? ", new String[]{Long.toString(j)}) > 0) {
                return true;
            }
            return false;
        } catch (JsonProcessingException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Overwrites every column except _id from the Conversation, finding the row by its timestamp.
     * A false result means no row had that _id, which GroupRepository uses to fall back to
     * insertGroup.
     */
    final synchronized boolean updateGroup(Conversation conversation) {
        ContentValues contentValues;
        contentValues = new ContentValues();
        contentValues.put("name", conversation.getTitle());
        contentValues.put("contacts", conversation.getParticipants().toString());
        contentValues.put("isAdmin", Integer.valueOf(conversation.isPinned() ? 1 : 0));
        contentValues.put("admin", conversation.getSubtitle());
        contentValues.put("contacts_not_supported", conversation.getAttachments().toString());
        contentValues.put("contacts_revoked", conversation.getReactions().toString());
        contentValues.put("isActive", Integer.valueOf(conversation.isRead() ? 1 : 0));
        return this.dbHolder.getDatabase().update("groups", contentValues, "_id = ? ", new String[]{Long.toString(conversation.getTimestamp())}) > 0;
    }

    /**
     * Makes the first element of jSONArray the group's admin, but only if that number is already a
     * participant, matched raw or normalized. isAdmin becomes 1 when the new admin is the local
     * user's own number in either form, and 0 otherwise. Returns false for a non-member, an
     * unknown group or bad JSON.
     */
    final synchronized boolean setAdmin(long j, JSONArray jSONArray) {
        ContentValues contentValues = new ContentValues();
        try {
            String str = (String) this.objectMapper.readValue(jSONArray.toString(), new NewAdminListType()).get(0);
            Conversation adminGroup = getGroupById(j);
            if (adminGroup == null) {
                return false;
            }
            ArrayList arrayList = this.objectMapper.readValue(adminGroup.getParticipants().toString(), new AdminGroupContactsType());
            if (!arrayList.contains(str) && !arrayList.contains(PhoneNumberFormatter.normalize(str))) {
                return false;
            }
            if (str.equals(NetworkUtils.getOwnNumber()) || str.equals(PhoneNumberFormatter.normalize(NetworkUtils.getOwnNumber()))) {
                contentValues.put("isAdmin", (Integer) 1);
            } else {
                contentValues.put("isAdmin", (Integer) 0);
            }
            contentValues.put("admin", str);
            if (this.dbHolder.getDatabase().update("groups", contentValues, "_id = ? ", new String[]{Long.toString(j)}) > 0) {
                return true;
            }
            return false;
        } catch (JsonProcessingException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Deletes every row in groups, active or not.
     */
    public final synchronized void clearGroups() {
        this.dbHolder.getDatabase().delete("groups", null, null);
    }

    /**
     * Returns true only when a row with that _id was removed.
     */
    final synchronized boolean deleteGroup(long j) {
        return this.dbHolder.getDatabase().delete("groups", "_id = ?", new String[]{String.valueOf(j)}) > 0;
    }
}
