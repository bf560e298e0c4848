package testing;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.ContactsContract;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * The phone's address book for tests: a content provider on "com.android.contacts" over an in-memory table of
 * phone numbers, answering the contacts, phones, phone-lookup and raw-contacts queries the app makes.
 * {@link #install()} registers it, grants the contacts permissions and makes the app's contact caches
 * (ContactsRepository, ContactSyncManager) start over; {@link #add} adds a contact as the system would.
 */
public final class AddressBook extends ContentProvider {
    private SQLiteDatabase db;

    public static AddressBook install() throws Exception {
        for (String singleton : new String[] {"app.contacts.ContactsRepository", "contactsync.ContactSyncManager"}) {
            Field instance = Class.forName(singleton).getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS);
        return Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
    }

    /** Adds a contact with one or more mobile numbers; returns its lookup key. */
    public String add(String name, String... numbers) {
        long contactId = 1 + count("SELECT count(DISTINCT contact_id) FROM phones");
        String lookup = "lookup" + contactId;
        for (String number : numbers) {
            ContentValues row = new ContentValues();
            row.put("contact_id", contactId);
            row.put("lookup", lookup);
            row.put("display_name", name);
            row.put("data1", number);
            row.put("data2", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
            db.insert("phones", null, row);
        }
        getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
        return lookup;
    }

    private long count(String sql) {
        try (Cursor c = db.rawQuery(sql, null)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY, contact_id INTEGER, lookup TEXT, display_name TEXT,"
                + " data1 TEXT, data2 INTEGER, has_phone_number INTEGER DEFAULT 1)");
        db.execSQL("CREATE VIEW contacts AS SELECT contact_id AS _id, lookup, display_name, has_phone_number,"
                + " display_name AS sort_key FROM phones GROUP BY contact_id");
        db.execSQL("CREATE VIEW phone_view AS SELECT *, display_name AS sort_key, contact_id AS raw_contact_id"
                + " FROM phones");
        db.execSQL("CREATE VIEW raw_contacts AS SELECT contact_id AS _id, contact_id FROM phones GROUP BY contact_id");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        String path = uri.getPath();
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        if (path.endsWith("/photo")) {
            return new MatrixCursor(projection);
        } else if (path.startsWith("/phone_lookup/")) {
            builder.setTables("(SELECT contact_id AS _id, display_name, lookup, data2 AS type, data1 AS number FROM phones)");
            builder.appendWhere("number = ");
            builder.appendWhereEscapeString(uri.getLastPathSegment());
        } else if (path.startsWith("/data/phones")) {
            builder.setTables("phone_view");
        } else if (path.startsWith("/contacts")) {
            builder.setTables("contacts");
            if (path.startsWith("/contacts/lookup/")) {
                builder.appendWhere("lookup = ");
                builder.appendWhereEscapeString(uri.getPathSegments().get(2));
            }
        } else if (path.startsWith("/raw_contacts")) {
            builder.setTables("raw_contacts");
        } else {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return builder.query(db, projection, selection, args, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("contacts are added with add()");
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        int n = db.delete("phones", selection, args);
        getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
        return n;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }
}
