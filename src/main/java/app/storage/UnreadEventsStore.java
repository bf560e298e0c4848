package app.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garvirio.android.PrivateDroidApplication;

import java.util.ArrayList;

import app.events.UnreadContactEvent;
import app.events.UnreadGroupEvent;

// Plain backup of the unread counters, read for the notifications while the history database is locked.
// Event type 1 = missed calls ("CALL"), 2 = messages ("MESSAGE").
public final class UnreadEventsStore {
    private static UnreadEventsStore instance;
    private final SQLiteDatabase database;

    private UnreadEventsStore() {
        database = new SQLiteOpenHelper(PrivateDroidApplication.getContext(), "unreadEvents.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("create table unread_events(phone_number text not null, type text not null, count integer, primary key(phone_number, type));");
                db.execSQL("create table unread_group_events(group_id integer primary key, group_name text, count integer);");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                db.execSQL("drop table if exists unread_events");
                db.execSQL("drop table if exists unread_group_events");
                onCreate(db);
            }
        }.getWritableDatabase();
    }

    public static synchronized UnreadEventsStore getInstance() {
        if (instance == null) {
            instance = new UnreadEventsStore();
        }
        return instance;
    }

    private static String typeName(int type) {
        return type == 1 ? "CALL" : "MESSAGE";
    }

    public synchronized ArrayList<UnreadContactEvent> getUnreadEvents(int type) {
        ArrayList<UnreadContactEvent> events = new ArrayList<>();
        Cursor cursor = database.query("unread_events", null, "type = ? AND count > 0", new String[] {typeName(type)}, null, null, null);
        try {
            while (cursor.moveToNext()) {
                events.add(new UnreadContactEvent(cursor.getInt(cursor.getColumnIndexOrThrow("count")),
                        cursor.getString(cursor.getColumnIndexOrThrow("phone_number")), typeName(type)));
            }
        } finally {
            cursor.close();
        }
        return events;
    }

    public synchronized int getUnreadCount(String phoneNumber, int type) {
        Cursor cursor = database.query("unread_events", new String[] {"count"}, "phone_number = ? AND type = ?", new String[] {phoneNumber, typeName(type)}, null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    public synchronized void saveUnreadEvent(UnreadContactEvent event) {
        ContentValues values = new ContentValues();
        values.put("phone_number", event.getPhoneNumber());
        values.put("type", event.getType());
        values.put("count", event.getCount());
        database.insertWithOnConflict("unread_events", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public synchronized void removeUnreadEvent(String phoneNumber, int type) {
        database.delete("unread_events", "phone_number = ? AND type = ?", new String[] {phoneNumber, typeName(type)});
    }

    public synchronized void clearUnreadEventsByType(int type) {
        database.delete("unread_events", "type = ?", new String[] {typeName(type)});
    }

    public synchronized ArrayList<UnreadGroupEvent> getUnreadGroupEvents() {
        ArrayList<UnreadGroupEvent> events = new ArrayList<>();
        Cursor cursor = database.query("unread_group_events", null, "count > 0", null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                events.add(new UnreadGroupEvent(cursor.getInt(cursor.getColumnIndexOrThrow("count")),
                        cursor.getLong(cursor.getColumnIndexOrThrow("group_id")), cursor.getString(cursor.getColumnIndexOrThrow("group_name"))));
            }
        } finally {
            cursor.close();
        }
        return events;
    }

    public synchronized int getUnreadGroupCount(long groupId) {
        Cursor cursor = database.query("unread_group_events", new String[] {"count"}, "group_id = ?", new String[] {String.valueOf(groupId)}, null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    public synchronized void saveUnreadGroupEvent(UnreadGroupEvent event) {
        ContentValues values = new ContentValues();
        values.put("group_id", event.getGroupId());
        values.put("group_name", event.getGroupName());
        values.put("count", event.getCount());
        database.insertWithOnConflict("unread_group_events", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public synchronized void removeUnreadGroupEvent(long groupId) {
        database.delete("unread_group_events", "group_id = ?", new String[] {String.valueOf(groupId)});
    }

    public synchronized void clearUnreadGroupEvents() {
        database.delete("unread_group_events", null, null);
    }

    public synchronized void clearAll() {
        database.delete("unread_events", null, null);
        database.delete("unread_group_events", null, null);
    }
}
