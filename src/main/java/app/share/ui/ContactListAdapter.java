package app.share.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.callback2.GroupChatManager;
import app.chat.menu.GroupResponseHandler;
import app.contacts.ContactsProvider;
import app.contacts.PhoneContact;
import app.core.ActionType;
import app.core.StringHolder;
import app.model.Conversation;
import app.storage.GroupRepository;
import app.threads.AppThreads;
import app.upload.AttachmentSendTask;
import app.upload.MessageUploadTask;

import com.garvirio.android.PrivateDroidApplication;
import com.garvirio.android.contacts.PhoneNumberInfo;
import com.garvirio.beta.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import records.KeyRecord;
import records.Record;

// View model of the multi-select contact screen: share, forward, create a group, add group members.
public final class ContactListAdapter extends ViewModel {
    private final MutableLiveData<ArrayList<Record>> contacts = new MutableLiveData<>();
    private final MutableLiveData<Boolean> selectionEvents = new MutableLiveData<>();
    private final MutableLiveData<Boolean> pendingEvents = new MutableLiveData<>();
    private final MutableLiveData<ActionType> resultEvents = new MutableLiveData<>();
    private final MutableLiveData<StringHolder> networkEvents = new MutableLiveData<>();
    private final ArrayList<Record> allContacts = new ArrayList<>();
    private final HashMap<String, ArrayList<PhoneNumberInfo>> selectedNumbers = new HashMap<>();
    private final ArrayList<Conversation> selectedGroups = new ArrayList<>();
    private ActionType actionType;
    private String sharedText;
    private final ArrayList<Uri> sharedUris = new ArrayList<>();
    private String messageUuid;
    private long messageGroupId = -1;
    private long groupId = -1;
    private String groupTitle;
    private int maxGroupSize;
    private boolean contactsLoaded;
    private boolean loading;
    private String filter;

    public void init(Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            actionType = ActionType.SHARE;
            if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
                ArrayList<Parcelable> streams = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                if (streams != null) {
                    for (Parcelable stream : streams) {
                        sharedUris.add((Uri) stream);
                    }
                }
            } else if (intent.getParcelableExtra(Intent.EXTRA_STREAM) != null) {
                sharedUris.add((Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM));
            }
            sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
            return;
        }
        actionType = (ActionType) intent.getSerializableExtra("actionType");
        messageUuid = intent.getStringExtra("UUID");
        messageGroupId = intent.getLongExtra("MESSAGE_GROUP_ID_KEY", -1L);
        groupId = intent.getLongExtra("id", -1L);
        groupTitle = intent.getStringExtra("name");
        maxGroupSize = intent.getIntExtra("allowUsers", 0);
    }

    public MutableLiveData<ArrayList<Record>> getContacts() {
        return contacts;
    }

    public MutableLiveData<Boolean> getSelectionEvents() {
        return selectionEvents;
    }

    public MutableLiveData<Boolean> getPendingEvents() {
        return pendingEvents;
    }

    public MutableLiveData<ActionType> getResultEvents() {
        return resultEvents;
    }

    public MutableLiveData<StringHolder> getNetworkEvents() {
        return networkEvents;
    }

    public ActionType getActionType() {
        return actionType;
    }

    public boolean isTextShare() {
        return sharedUris.isEmpty();
    }

    public String getSharedText() {
        return sharedText;
    }

    public ArrayList<Uri> getSharedUris() {
        return sharedUris;
    }

    public long getGroupId() {
        return groupId;
    }

    public String getGroupTitle() {
        return groupTitle;
    }

    public int getMaxGroupSize() {
        return maxGroupSize;
    }

    public int getRemainingSlots() {
        int members = 0;
        Conversation group = groupId == -1 ? null : GroupRepository.getInstance().getGroup(groupId);
        if (group != null && group.getParticipants() != null) {
            members = group.getParticipants().length();
        }
        return Math.max(0, maxGroupSize - members - getSelectedNumbers().size());
    }

    public boolean isContactsLoaded() {
        return contactsLoaded;
    }

    public synchronized boolean loadContacts() {
        if (loading) {
            return false;
        }
        loading = true;
        AppThreads.getInstance().execute(() -> {
            ArrayList<Record> records = new ArrayList<>();
            ArrayList<String> keys = new ArrayList<>();
            for (PhoneContact contact : ContactsProvider.loadAllContacts(PrivateDroidApplication.getContext())) {
                if (contact.getLookupKey() != null && !keys.contains(contact.getLookupKey())) {
                    keys.add(contact.getLookupKey());
                    KeyRecord record = new KeyRecord();
                    record.setKey(contact.getLookupKey());
                    record.setValue(contact.getDisplayName());
                    records.add(record);
                }
            }
            if (actionType == ActionType.FORWARD_MESSAGE || actionType == ActionType.SHARE) {
                ArrayList<Conversation> groups = GroupRepository.getInstance().searchGroups(null);
                if (groups != null) {
                    records.addAll(groups);
                }
            }
            synchronized (this) {
                allContacts.clear();
                allContacts.addAll(records);
                contactsLoaded = true;
                loading = false;
            }
            filterContacts(filter);
            selectionEvents.postValue(true);
        });
        return true;
    }

    public void filterContacts(String text) {
        filter = text;
        ArrayList<Record> filtered = new ArrayList<>();
        synchronized (this) {
            for (Record record : allContacts) {
                if (TextUtils.isEmpty(text) || (record.getValue() != null
                        && record.getValue().toLowerCase(Locale.getDefault()).contains(text.toLowerCase(Locale.getDefault())))) {
                    filtered.add(record);
                }
            }
        }
        contacts.postValue(filtered);
    }

    public boolean selectNumber(String key, PhoneNumberInfo number, boolean selected) {
        ArrayList<PhoneNumberInfo> numbers = selectedNumbers.get(key);
        if (!selected) {
            if (numbers != null && numbers.remove(number) && numbers.isEmpty()) {
                selectedNumbers.remove(key);
            }
            return true;
        }
        if (getSelectedNumbers().contains(number) || isGroupAction() && maxGroupSize != 0 && getRemainingSlots() == 0) {
            return false;
        }
        if (numbers == null) {
            numbers = new ArrayList<>();
            selectedNumbers.put(key, numbers);
        }
        numbers.add(number);
        return true;
    }

    public void selectConversation(Conversation conversation, boolean selected) {
        selectedGroups.remove(conversation);
        if (selected) {
            selectedGroups.add(conversation);
        }
    }

    public String removeNumber(String number) {
        for (Iterator<Map.Entry<String, ArrayList<PhoneNumberInfo>>> it = selectedNumbers.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, ArrayList<PhoneNumberInfo>> entry = it.next();
            for (PhoneNumberInfo info : entry.getValue()) {
                if (info.number.equals(number)) {
                    entry.getValue().remove(info);
                    if (entry.getValue().isEmpty()) {
                        it.remove();
                        return entry.getKey();
                    }
                    return null;
                }
            }
        }
        return null;
    }

    public ArrayList<PhoneNumberInfo> getSelectedNumbers() {
        ArrayList<PhoneNumberInfo> numbers = new ArrayList<>();
        for (ArrayList<PhoneNumberInfo> list : selectedNumbers.values()) {
            numbers.addAll(list);
        }
        return numbers;
    }

    public int getSelectedCount() {
        return getSelectedNumbers().size() + selectedGroups.size();
    }

    public boolean submitSelection(String text, ArrayList<Uri> uris) {
        ArrayList<PhoneNumberInfo> numbers = getSelectedNumbers();
        ArrayList<Conversation> groups = new ArrayList<>(selectedGroups);
        if (actionType == ActionType.CREATE_NEW_GROUP) {
            if (maxGroupSize != 0 && numbers.size() > maxGroupSize - 1) {
                return false;
            }
            JSONArray members = new JSONArray();
            for (PhoneNumberInfo info : numbers) {
                members.put(info.number);
            }
            try {
                new GroupResponseHandler(GroupChatManager.getInstance())
                        .setGroup(new JSONObject().put("name", groupTitle).put("contacts", members).toString());
            } catch (Exception e) {
                networkEvents.postValue(new StringHolder(e.getMessage()));
            }
        } else if (actionType == ActionType.ADD_GROUP_CONTACT) {
            if (maxGroupSize != 0 && getRemainingSlots() < 0) {
                return false;
            }
            GroupChatManager.getInstance().addContactsToGroup(numbers, groupId);
        } else if (actionType == ActionType.FORWARD_MESSAGE) {
            Bundle bundle = new Bundle();
            bundle.putString("UUID", messageUuid);
            bundle.putLong("MESSAGE_GROUP_ID_KEY", messageGroupId);
            pendingEvents.postValue(true);
            AppThreads.getInstance().submit(new MessageUploadTask(bundle, groups, numbers, this));
        } else if (actionType == ActionType.SHARE) {
            pendingEvents.postValue(true);
            if (uris == null || uris.isEmpty()) {
                AppThreads.getInstance().submit(new AttachmentSendTask(groups, numbers, text, this));
            } else {
                for (Uri uri : uris) {
                    AppThreads.getInstance().submit(new AttachmentSendTask(groups, numbers, uri, this));
                }
            }
        }
        return true;
    }

    private boolean isGroupAction() {
        return actionType == ActionType.CREATE_NEW_GROUP || actionType == ActionType.ADD_GROUP_CONTACT;
    }

    private void sent() {
        pendingEvents.postValue(false);
        resultEvents.postValue(actionType);
    }

    private void failed(String message) {
        pendingEvents.postValue(false);
        networkEvents.postValue(new StringHolder(message));
    }

    public void onSentToContact(PhoneNumberInfo contact) {
        sent();
    }

    public void onSentToGroup(Conversation group) {
        sent();
    }

    public void onSentToMultiple() {
        sent();
    }

    public void onFileSentToContact(PhoneNumberInfo contact) {
        sent();
    }

    public void onFileSentToGroup(Conversation group) {
        sent();
    }

    public void onFileSentToMany() {
        sent();
    }

    public void onMessageSentToContact(PhoneNumberInfo contact) {
        sent();
    }

    public void onMessageSentToGroup(Conversation group) {
        sent();
    }

    public void onMessageSentToMany() {
        sent();
    }

    public void onFileSendError(StringHolder error) {
        failed(error.getValue());
    }

    public void onFileReadFailed() {
        failed(PrivateDroidApplication.getContext().getString(R.string.FILE_UPLOAD_ERROR));
    }

    public void onFileSendFailed() {
        failed(PrivateDroidApplication.getContext().getString(R.string.FILE_UPLOAD_ERROR));
    }
}
