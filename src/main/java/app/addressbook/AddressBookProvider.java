package app.addressbook;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.ContactsContract;

import com.garvirio.android.PrivateDroidApplication;

import app.log.Log2;

/**
 * Queries the device address book: contacts by name, and a contact by its lookup key.
 * Rows have the columns "_id", "lookup_key" and "name".
 */
public final class AddressBookProvider {

    private static final String[] COLUMNS = {"_id", "lookup_key", "name"};
    private static final String[] PROJECTION = {
            ContactsContract.Contacts._ID, ContactsContract.Contacts.LOOKUP_KEY, ContactsContract.Contacts.DISPLAY_NAME};

    private static AddressBookProvider instance;

    public static synchronized AddressBookProvider getInstance() {
        if (instance == null) {
            instance = new AddressBookProvider();
        }
        return instance;
    }

    public Cursor queryContacts(String query, boolean withPhoneNumber) {
        StringBuilder selection = new StringBuilder();
        String[] args = null;
        if (withPhoneNumber) {
            selection.append(ContactsContract.Contacts.HAS_PHONE_NUMBER).append(" > 0");
        }
        if (query != null) {
            if (selection.length() > 0) {
                selection.append(" AND ");
            }
            selection.append(ContactsContract.Contacts.DISPLAY_NAME).append(" LIKE ?");
            args = new String[]{"%" + query + "%"};
        }
        return copy(selection.length() > 0 ? selection.toString() : null, args);
    }

    public Cursor queryByLookupKey(String lookupKey) {
        return copy(ContactsContract.Contacts.LOOKUP_KEY + " = ?", new String[]{lookupKey});
    }

    private static Cursor copy(String selection, String[] args) {
        MatrixCursor result = new MatrixCursor(COLUMNS);
        ContentResolver resolver = PrivateDroidApplication.getContext().getContentResolver();
        try (Cursor c = resolver.query(ContactsContract.Contacts.CONTENT_URI, PROJECTION, selection, args,
                ContactsContract.Contacts.DISPLAY_NAME + " ASC")) {
            while (c != null && c.moveToNext()) {
                result.addRow(new Object[]{c.getLong(0), c.getString(1), c.getString(2)});
            }
        } catch (SecurityException e) {
            Log2.logAt(Log2.warningLevel, "No android.permission-group.CONTACTS");
        }
        return result;
    }
}
