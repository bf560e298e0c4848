package app.viewmodel;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.garvirio.android.activity.GroupChatActivity;
import com.garvirio.android.contacts.PhoneNumberInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.contacts.ContactSearchCursorProvider;
import app.contacts.ContactsProvider;
import app.contacts.CursorProvider;
import app.contacts.FavoritesCursorProvider;
import app.contacts.FavoritesDb;
import app.contacts.RemoteContactsCursorProvider;
import app.core.ActionType;
import app.crash.SipSettingsHelper;
import app.log.Log2;
import app.model.Conversation;
import app.threads.AppThreads;
import records.BasicRecord;
import records.KeyRecord;
import records.LevelRecord;
import records.PairRecord;
import records.Record;

// The contact picker's lists, one per mode: 0 known contacts, 1 favourites, 3 all phone contacts (invite),
// 4 the remote address book; and the contact the user picks.
public final class ContactPickerViewModel extends ViewModel {
    private ActionType actionType = ActionType.MAKE_CALL;
    private boolean singleContact;
    private final HashMap<Integer, MutableLiveData<ArrayList<Record>>> lists = new HashMap<>();
    private final HashMap<Integer, String> filters = new HashMap<>();
    private final MutableLiveData<Record> contactList = new MutableLiveData<>();
    private final ArrayList<Record> selection = new ArrayList<>();
    private final MutableLiveData<ArrayList<Record>> contactSelected = new MutableLiveData<>();
    private final MutableLiveData<Map<Class, Bundle>> groupResult = new MutableLiveData<>();
    private final MutableLiveData<Boolean> session = new MutableLiveData<>();
    private int pendingRequests;

    public void setArguments(Bundle arguments) {
        if (arguments != null) {
            if (arguments.getSerializable("actionType") != null) {
                actionType = (ActionType) arguments.getSerializable("actionType");
            }
            singleContact = arguments.getBoolean("fromShortcut", false);
        }
    }

    public ActionType getActionType() {
        return actionType;
    }

    // With a remote address book the picker lists its contacts and the groups.
    public boolean isGroupEnabled() {
        return SipSettingsHelper.isRemoteAddressBook();
    }

    // Opened from a shortcut: one contact is picked and called.
    public boolean isSingleContact() {
        return singleContact;
    }

    public LiveData<ArrayList<Record>> loadContacts(int mode, String filter) {
        filters.put(mode, filter);
        load(mode);
        return listOf(mode);
    }

    public void refreshContacts(int mode) {
        load(mode);
    }

    // The search text of a tab; its list is queried again.
    public void setSearchFilter(int tab, String filter) {
        int mode = actionType == ActionType.INVITE ? 3 : isGroupEnabled() ? 4 : tab;
        filters.put(mode, filter == null || filter.isEmpty() ? null : filter);
        if (lists.containsKey(mode)) {
            load(mode);
        }
    }

    // Queries every shown list again; true while a query is still running.
    public synchronized boolean hasPendingRequests() {
        for (Integer mode : lists.keySet()) {
            load(mode);
        }
        return pendingRequests > 0;
    }

    public void onContactSelected(Record record) {
        if (record instanceof Conversation) {
            Conversation group = (Conversation) record;
            Bundle bundle = new Bundle();
            bundle.putLong("id", group.getTimestamp());
            bundle.putString("name", group.getTitle());
            bundle.putBoolean("FINISH_ACTIVITY", true);
            HashMap<Class, Bundle> target = new HashMap<>();
            target.put(GroupChatActivity.class, bundle);
            groupResult.setValue(target);
            return;
        }
        if (!selection.remove(record)) {
            selection.add(record);
        }
        contactSelected.setValue(new ArrayList<>(selection));
        contactList.setValue(record);
    }

    public void resetSelection() {
        selection.clear();
        contactSelected.setValue(new ArrayList<>());
    }

    public ArrayList<PhoneNumberInfo> getPhoneNumbers(Record record) {
        ArrayList<PhoneNumberInfo> numbers = new ArrayList<>();
        if (record instanceof PairRecord) {
            numbers.add(new PhoneNumberInfo(((PairRecord) record).getKey()));
        } else if (record instanceof LevelRecord) {
            PhoneNumberInfo info = FavoritesDb.getInstance().getPhoneNumberInfo(((LevelRecord) record).getLevel());
            if (info != null) {
                numbers.add(info);
            }
        } else if (record instanceof KeyRecord) {
            numbers.addAll(new ContactsProvider().getPhoneNumberInfos(((KeyRecord) record).getKey()));
        } else if (record instanceof BasicRecord) {
            numbers.addAll(new ContactsProvider().getPhoneNumberInfos(((BasicRecord) record).getKey()));
        }
        return numbers;
    }

    public LiveData<Record> getContactList() {
        return contactList;
    }

    public LiveData<ArrayList<Record>> getContactSelected() {
        return contactSelected;
    }

    public LiveData<Map<Class, Bundle>> getGroupResult() {
        return groupResult;
    }

    // True while the lists are being queried.
    public LiveData<Boolean> getSession() {
        return session;
    }

    private synchronized MutableLiveData<ArrayList<Record>> listOf(int mode) {
        MutableLiveData<ArrayList<Record>> list = lists.get(mode);
        if (list == null) {
            list = new MutableLiveData<>();
            lists.put(mode, list);
        }
        return list;
    }

    private synchronized void setPending(int delta) {
        pendingRequests += delta;
        session.postValue(pendingRequests > 0);
    }

    private void load(int mode) {
        MutableLiveData<ArrayList<Record>> list = listOf(mode);
        String filter = filters.get(mode);
        setPending(1);
        AppThreads.getInstance().execute(() -> {
            try {
                list.postValue(query(mode, filter));
            } catch (Exception e) {
                Log2.logError("ContactPicker: contacts of mode " + mode + " not read", e);
            } finally {
                setPending(-1);
            }
        });
    }

    private static ArrayList<Record> query(int mode, String filter) {
        CursorProvider provider;
        switch (mode) {
            case 1:
                provider = new FavoritesCursorProvider();
                break;
            case 3:
                provider = new ContactsProvider();
                break;
            case 4:
                provider = new RemoteContactsCursorProvider();
                break;
            default:
                provider = new ContactSearchCursorProvider();
        }
        ArrayList<Record> records = new ArrayList<>();
        Cursor cursor = provider.query(filter);
        if (cursor == null) {
            return records;
        }
        try {
            while (cursor.moveToNext()) {
                records.add(toRecord(mode, cursor));
            }
        } finally {
            cursor.close();
        }
        return records;
    }

    private static Record toRecord(int mode, Cursor cursor) {
        switch (mode) {
            case 1: {
                LevelRecord favourite = new LevelRecord();
                favourite.setLevel(cursor.getInt(cursor.getColumnIndexOrThrow("raw_id")));
                favourite.setNote(cursor.getString(cursor.getColumnIndexOrThrow("lookup_key")));
                favourite.setValue(cursor.getString(cursor.getColumnIndexOrThrow("display_name")));
                return favourite;
            }
            case 3: {
                BasicRecord contact = new BasicRecord();
                contact.setKey(cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.LOOKUP_KEY)));
                contact.setValue(cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME)));
                return contact;
            }
            case 4: {
                PairRecord remote = new PairRecord();
                remote.setKey(cursor.getString(cursor.getColumnIndexOrThrow("phone_number")));
                remote.setValue(cursor.getString(cursor.getColumnIndexOrThrow("full_name")));
                return remote;
            }
            default: {
                KeyRecord known = new KeyRecord();
                known.setKey(cursor.getString(cursor.getColumnIndexOrThrow("lookup_key")));
                known.setValue(cursor.getString(cursor.getColumnIndexOrThrow("name")));
                return known;
            }
        }
    }
}
