package app.contacts;

import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

import app.crash.SipSettingsHelper;
import app.threads.AppThreads;
import contacts.ContactsListener;
import records.LevelRecord;
import records.PairRecord;
import records.Record;

/**
 * The contacts of the address book the app uses: the device's (one LevelRecord a contact with a phone number:
 * name, contact id, lookup key) or the remote one (one PairRecord a contact: number, name).
 * Loads them off the main thread and publishes each load; ContactSyncManager reloads them when the address book changes.
 */
public final class ContactsRepository {

    /** A finished load of the contacts. */
    public static final class ContactsUpdate {
        private final ArrayList<Record> contacts;

        ContactsUpdate(ArrayList<Record> contacts) {
            this.contacts = contacts;
        }

        public ArrayList<Record> getContacts() {
            return contacts;
        }
    }

    private static ContactsRepository instance;

    private final MutableLiveData<ContactsUpdate> updates = new MutableLiveData<>();
    private final CopyOnWriteArrayList<ContactsListener> listeners = new CopyOnWriteArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile ArrayList<Record> contacts;

    public static synchronized ContactsRepository getInstance() {
        if (instance == null) {
            instance = new ContactsRepository();
        }
        return instance;
    }

    /** The finished loads; asking for them loads the contacts when none are cached. */
    public LiveData<ContactsUpdate> getUpdates() {
        if (contacts == null) {
            refresh();
        }
        return updates;
    }

    public void refresh() {
        AppThreads.getInstance().execute(() -> {
            ArrayList<Record> loaded = load();
            contacts = loaded;
            mainHandler.post(() -> {
                updates.setValue(new ContactsUpdate(loaded));
                for (ContactsListener listener : listeners) {
                    listener.onContactsLoaded();
                }
            });
        });
    }

    /** The address book changed: listeners hear of it and the contacts are loaded again. */
    public void reload() {
        clearCache();
        for (ContactsListener listener : listeners) {
            listener.onContactsChanged();
        }
        refresh();
    }

    public void clearCache() {
        contacts = null;
    }

    public void addListener(ContactsListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(ContactsListener listener) {
        listeners.remove(listener);
    }

    private static ArrayList<Record> load() {
        ArrayList<Record> result = new ArrayList<>();
        boolean remote = SipSettingsHelper.isRemoteAddressBook();
        CursorProvider provider = remote ? new RemoteContactsCursorProvider() : new ContactsProvider();
        try (Cursor cursor = provider.query(null)) {
            while (cursor != null && cursor.moveToNext()) {
                if (remote) {
                    PairRecord record = new PairRecord();
                    record.setKey(cursor.getString(cursor.getColumnIndexOrThrow("phone_number")));
                    record.setValue(cursor.getString(cursor.getColumnIndexOrThrow("full_name")));
                    result.add(record);
                } else {
                    LevelRecord record = new LevelRecord();
                    record.setLevel(cursor.getInt(cursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID)));
                    record.setNote(cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.LOOKUP_KEY)));
                    record.setValue(cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME)));
                    result.add(record);
                }
            }
        }
        return result;
    }
}
