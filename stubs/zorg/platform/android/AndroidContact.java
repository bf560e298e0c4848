/* Stand-in for zorg (the maker's ZRTP/SRTP library, not to be had), written from its callers: the Android address
 * book's entry for a phone number (ContactsContract.PhoneLookup), empty when there is none or no permission. */
package zorg.platform.android;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

public final class AndroidContact {
    private final String number;
    private long contactId;
    private int rawContactId;
    private String displayName = "";
    private String lookupKey;
    private int type;
    private boolean exists;

    private AndroidContact(String number) {
        this.number = number;
    }

    public static AndroidContact fromNumber(String number) {
        AndroidContact contact = new AndroidContact(number);
        if (number == null || number.isEmpty()) {
            return contact;
        }
        ContentResolver resolver = AndroidPlatform.getInstance().getContext().getContentResolver();
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        String[] columns = {ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME,
                ContactsContract.PhoneLookup.LOOKUP_KEY, ContactsContract.PhoneLookup.TYPE};
        try (Cursor cursor = resolver.query(uri, columns, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                contact.exists = true;
                contact.contactId = cursor.getLong(0);
                contact.displayName = cursor.getString(1);
                contact.lookupKey = cursor.getString(2);
                contact.type = cursor.getInt(3);
            }
        } catch (SecurityException | IllegalArgumentException e) {
            return contact;
        }
        if (contact.exists) {
            try (Cursor cursor = resolver.query(ContactsContract.RawContacts.CONTENT_URI,
                    new String[]{ContactsContract.RawContacts._ID}, ContactsContract.RawContacts.CONTACT_ID + "=?",
                    new String[]{Long.toString(contact.contactId)}, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    contact.rawContactId = cursor.getInt(0);
                }
            } catch (SecurityException | IllegalArgumentException e) {
                contact.rawContactId = 0;
            }
        }
        return contact;
    }

    public boolean exists() {
        return exists;
    }

    public String getDisplayName() {
        return displayName;
    }

    /** The phone type (ContactsContract.CommonDataKinds.Phone.TYPE_*), 0 when not in the address book. */
    public int getType() {
        return type;
    }

    public String getLookupKey() {
        return lookupKey;
    }

    public long getContactId() {
        return contactId;
    }

    public int getRawContactId() {
        return rawContactId;
    }

    public String getPhoneNumber() {
        return number;
    }
}
