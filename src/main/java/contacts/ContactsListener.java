package contacts;

import app.contactstatus.ContactEntry;
import app.contactstatus.ContactUpdate;

public interface ContactsListener {
    void onContactsLoaded();

    void onContactsChanged();

    void onContactsUpdated(ContactUpdate update);

    void onContactChanged(ContactEntry entry);
}
