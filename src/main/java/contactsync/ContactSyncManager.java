package contactsync;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;

import androidx.core.content.ContextCompat;

import app.contacts.ContactsRepository;
import app.crash.SipSettingsHelper;
import app.log.Log2;

import com.garvirio.android.PrivateDroidApplication;

/** Keeps the app's contacts in step with the phone's address book: reloads them whenever the address book changes. */
public final class ContactSyncManager {
    private static ContactSyncManager instance;
    private ContentObserver observer;

    private ContactSyncManager() {
    }

    public static synchronized ContactSyncManager getInstance() {
        if (instance == null) {
            instance = new ContactSyncManager();
        }
        return instance;
    }

    public final synchronized void initialize() {
        if (observer != null) {
            return;
        }
        if (SipSettingsHelper.isRemoteAddressBook() || SipSettingsHelper.isContactsSyncDisabled()) {
            Log2.logAt(Log2.infoLevel, "CONTACT_SYNC address book not synchronized");
            return;
        }
        Context context = PrivateDroidApplication.getContext();
        if (ContextCompat.checkSelfPermission(context, "android.permission.READ_CONTACTS") != PackageManager.PERMISSION_GRANTED) {
            Log2.logAt(Log2.infoLevel, "CONTACT_SYNC no contacts permission");
            return;
        }
        observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                Log2.logAt(Log2.debugLevel, "CONTACT_SYNC address book changed");
                ContactsRepository.getInstance().reload();
            }
        };
        context.getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, observer);
    }
}
