/*
 * Coordinates group chat work around a lazily created singleton that holds LiveData streams for UI
 * observers. Member changes, admin changes, deletion and leaving are stored through
 * GroupRepository and announced to other members as SecureMessage control messages, each with its
 * own group MIME type. Participant, admin and name lists arrive as JSON arrays, and Jackson parses
 * them into string lists before they are compared. Database reads for members, messages and queued
 * contacts run in AsyncTask subclasses on the thread pool and post into the manager's shared
 * LiveData fields. Control messages go through the serial executor instead, so they are handed to
 * MessageHandler one at a time in submission order.
 */
package app.callback2;

import android.database.Cursor;
import android.os.AsyncTask;
import android.text.TextUtils;

import androidx.lifecycle.MutableLiveData;

import app.alarm.AlarmScheduler;
import app.chat.menu.GroupListener;
import app.chat.menu.GroupResponseHandler;
import app.config.SipAccountSettings;
import app.contacthistory.ui.HistoryCache;
import app.contacts.ContactsProvider;
import app.core.ActionType;
import app.core.EventLiveData;
import app.core.NetworkUtils;
import app.dialog.NotificationHelper;
import app.messaging2.MessageHandler;
import app.messaging2.SecureMessage;
import app.model.Account;
import app.model.Conversation;
import app.model.Event;
import app.model.Message2;
import app.model.Thread;
import app.model.Token;
import phone.PhoneNumberFormatter;
import app.events.ServerEvent;
import app.crash.SipSettingsHelper;
import app.storage.DatabaseManager;
import app.storage.GroupRepository;
import app.storage.UnreadEventsStore;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garvirio.android.PrivateDroidApplication;
import com.garvirio.android.contacts.PhoneNumberInfo;
import com.garvirio.beta.R;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import zorg.platform.android.AndroidContact;

public final class GroupChatManager implements GroupListener {

    /**
     * Static because the static accessors and the static nested tasks read it, but only the
     * constructor assigns it, so it stays null until getInstance has been called once.
     */
    private static HistoryCache database;
    /**
     * Assigned in the constructor and used by saveGroup and fetchGroup; the other methods fetch
     * GroupRepository.getInstance() directly.
     */
    private static GroupRepository groupCache;

    /**
     * Created on the first getInstance call and returned unchanged afterwards.
     */
    private static GroupChatManager instance;
    /**
     * One-off group outcomes: the updated group from onPersonsAdded, Thread(2, names) when chosen
     * contacts are already members, and Thread(3, "") when an add request reports status -1 or
     * 600.
     */
    private final EventLiveData<Thread> groupEvents;
    /**
     * Receives the tokens built by postGroupEvent for add-contact and create-group results.
     */
    private final EventLiveData<Token> contactEvents;
    /**
     * Receives ServerEvents from handleGroupResponse for the setAdmin, set and allowedUsers/get
     * actions.
     */
    private final EventLiveData<ServerEvent> requestEvents;
    /**
     * Each loader call posts into this single shared instance, so a later load for another group
     * replaces what observers of an earlier group see; the fields below work the same way.
     */
    private final MutableLiveData<ArrayList<Account>> membersLiveData;
    private final MutableLiveData<ArrayList<Event>> queuedContactsLiveData;
    private final MutableLiveData<ArrayList<Conversation>> groupsLiveData;
    private final MutableLiveData<ArrayList<Message2>> messagesLiveData;
    /**
     * One mapper, reused by the instance methods to turn JSON array text into string lists.
     */
    private final ObjectMapper mapper;

    /**
     * This accessor and the static ones below only return the matching HistoryCache stream, and
     * they throw NullPointerException if getInstance has never run.
     */
    public static EventLiveData getGroupAlerts() {
        return database.getRowStatusChanges();
    }

    public static EventLiveData getGroupStatuses() {
        return database.getDeliveryEvents();
    }

    public static EventLiveData getContactUpdates() {
        return database.getEntries();
    }

    public static EventLiveData getGroupRequests() {
        return database.getReceiptUuids();
    }

    public static EventLiveData getGroupUpdates() {
        return database.getStatusUpdates();
    }

    public static EventLiveData getPendingGroups() {
        return database.getRowIds();
    }

    public static EventLiveData getGroupCounts() {
        return database.getConversationEvents();
    }

    /**
     * Unlike the accessors above, this returns a MutableLiveData.
     */
    public static MutableLiveData getAllGroups() {
        return database.getGroupMessages();
    }

    /**
     * Private so that getInstance is the only way in; it also fills the two static fields the
     * static members depend on.
     */
    private GroupChatManager() {
        database = HistoryCache.getInstance();
        groupCache = GroupRepository.getInstance();
        groupsLiveData = new MutableLiveData<>();
        membersLiveData = new MutableLiveData<>();
        messagesLiveData = new MutableLiveData<>();
        requestEvents = new EventLiveData<>();
        queuedContactsLiveData = new MutableLiveData<>();
        groupEvents = new EventLiveData<>();
        contactEvents = new EventLiveData<>();
        mapper = new ObjectMapper();
    }

    /**
     * Wraps one message in a list and passes the message's own timestamp as the id that
     * MessageSendTask uses for unread-event and notification cleanup.
     */
    public static void sendSingleMessage(Message2 message2) {
        ArrayList<Message2> listMessages = new ArrayList<>();
        listMessages.add(message2);
        new MessageSendTask(listMessages, message2.getTimestamp()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static GroupChatManager getInstance() {
        if (instance == null) {
            instance = new GroupChatManager();
        }
        return instance;
    }

    /**
     * First stores the updated group, posting it to groupEvents only when updateGroup reports
     * success. It then announces just the names not already in the group's current list.
     */
    public final void onPersonsAdded(Conversation group, JSONArray namesArray) {
        if (GroupRepository.getInstance().updateGroup(group)) {
            groupEvents.postEvent(new Thread(group));
        }
        final StringBuilder bodyMessage = new StringBuilder();
        try {
            // On a parse failure the announcement is skipped, but the repository update above has
            // already happened.
            ArrayList<String> arrayList = mapper.readValue(namesArray.toString(), new IncomingNamesTypeRef());
            ArrayList<String> arrayList2 = mapper.readValue(group.getAttachments().toString(), new CurrentNamesTypeRef());
            // Commas follow list position, not appended names. For incoming ["a","b","c"] with
            // current ["b"] the body is "a,c"; for incoming ["a","b"] with current ["b"] it is
            // "a,".
            for (int i = 0; i < arrayList.size(); i++) {
                if (!arrayList2.contains(arrayList.get(i))) {
                    bodyMessage.append(arrayList.get(i));
                    if (i != arrayList.size() - 1) {
                        bodyMessage.append(",");
                    }
                }
            }
            // A message is built only if at least one incoming name is new.
            if (!TextUtils.isEmpty(bodyMessage)) {
                final SecureMessage message = new SecureMessage(2);
                message.setSender(SipAccountSettings.getUserName());
                // As in every control message here, the recipient is the whole participants JSON
                // array as text, and the group's timestamp serves as its uuid.
                message.setRecipient(group.getParticipants().toString());
                message.setGroupUuid(group.getTimestamp());
                message.setGroupName(group.getTitle());
                message.setOutgoing(false);
                message.setMimeType("application/vnd.privatewave.message_group_added_person");
                message.setBody(bodyMessage.toString());
                GroupChatManager.sendMessage(message);
            }
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing for a null thread. With isActive set the group is only deactivated; otherwise
     * the group row and its history entries are removed. The deletion notice is sent in both
     * cases.
     */
    public final void deleteGroup(final Conversation thread, final boolean isActive) {
        if (thread != null) {
            if (isActive) {
                GroupRepository.getInstance().deactivateGroup(thread.getTimestamp());
            } else {
                GroupRepository.getInstance().removeGroup(thread.getTimestamp());
                HistoryCache.getInstance().deleteEntryById(thread.getTimestamp());
            }
            final SecureMessage message = new SecureMessage(2);
            message.setSender(SipAccountSettings.getUserName());
            message.setRecipient(thread.getParticipants().toString());
            message.setGroupUuid(thread.getTimestamp());
            message.setGroupName(thread.getTitle());
            message.setOutgoing(false);
            message.setMimeType("application/vnd.privatewave.message_groupchat_deleted");
            GroupChatManager.sendMessage(message);
        }
    }

    /**
     * Returns the long result of insertGroup unchanged.
     */
    public final long saveGroup(Conversation group) {
        return groupCache.insertGroup(group);
    }

    /**
     * Stores the list through saveGroups and publishes that same list to groupsLiveData observers.
     */
    public final void removeGroups(ArrayList<Conversation> groups) {
        GroupRepository.getInstance().saveGroups(groups);
        groupsLiveData.postValue(groups);
    }

    /**
     * fetchGroup sends a fetch request and returns the cached group. Each chosen number is checked
     * against the participants, both as written and normalized. If any are already members, their
     * names ("Ann," for one match) are posted as Thread(2, names) and nothing is sent. Otherwise
     * an add request is sent carrying all the numbers.
     */
    public final void addContactsToGroup(ArrayList<PhoneNumberInfo> arrayList, long j) {
        final Conversation thread = fetchGroup(j);
        if (thread != null) {
            ArrayList<String> participants = null;
            try {
                // If parsing fails, participants stays null, the duplicate check finds nothing,
                // and every contact is sent to the server.
                participants = mapper.readValue(thread.getParticipants().toString(), new ParticipantsTypeRef());
            } catch (JsonProcessingException e) {
                e.printStackTrace();
            }
            String str = "";
            for (final PhoneNumberInfo phoneNumberInfo : arrayList) {
                final String str2 = phoneNumberInfo.number;
                // Entries with an empty number are skipped in this check, but the loop below still
                // puts them into the request.
                if (!android.text.TextUtils.isEmpty(str2) && participants != null) {
                    for (final String str3 : participants) {
                        if (str3.equals(str2) || PhoneNumberFormatter.normalize(str3).equals(PhoneNumberFormatter.normalize(str2))) {
                            // A name is appended once for every participant entry it matches, so
                            // duplicate participant entries repeat it.
                            str = str.concat(phoneNumberInfo.name).concat(",");
                        }
                    }
                }
            }
            if (!android.text.TextUtils.isEmpty(str)) {
                Thread thread2 = new Thread(2, str);
                groupEvents.postEvent(thread2);
            } else {
                final JSONObject jSONObject = new JSONObject();
                final JSONArray jSONArray = new JSONArray();
                for (final PhoneNumberInfo phoneNumberInfo2 : arrayList) {
                    jSONArray.put(phoneNumberInfo2.number);
                }
                try {
                    jSONObject.put("contacts", jSONArray);
                    // The id is put as a long here, whereas fetchGroup sends it as a string.
                    jSONObject.put("id", j);
                    new GroupResponseHandler(this).addGroup(jSONObject.toString());
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        }
    }

    /**
     * Counts the user as a member when the own number appears either raw or normalized. A null
     * group or a participants list that cannot be parsed gives false.
     */
    public final boolean isUserInGroup(Conversation arg2) {
        if (arg2 != null) {
            try {
                ArrayList<String> arrayList = mapper.readValue(arg2.getParticipants().toString(), new MemberIdsTypeRef());
                return arrayList.contains(NetworkUtils.getOwnNumber()) || arrayList.contains(PhoneNumberFormatter.normalize(NetworkUtils.getOwnNumber()));
            } catch (JsonProcessingException e) {
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }

    /**
     * Issues a getGroup request and then returns whatever groupCache holds at that moment. The
     * same cached lookup is the fallback if building or sending the request throws.
     */
    public final Conversation fetchGroup(long arg6) {
        final JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put("id", String.valueOf(arg6));
            new GroupResponseHandler(this).getGroup(jSONObject.toString());
            return groupCache.getGroup(arg6);
        } catch (Exception e) {
            e.printStackTrace();
            return groupCache.getGroup(arg6);
        }
    }

    /**
     * With a null group nothing is loaded, and the LiveData is returned with whatever it last
     * held.
     */
    public final MutableLiveData<ArrayList<Account>> getGroupMembers(Conversation arg2) {
        if (arg2 != null) {
            new LoadMembersTask(arg2, this.membersLiveData).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        return this.membersLiveData;
    }

    /**
     * Requests all groups from the server and returns the shared groups LiveData; getConversations
     * returns the same object without sending a request.
     */
    public final MutableLiveData<ArrayList<Conversation>> getGroups() {
        new GroupResponseHandler(this).getAllGroups();
        return this.groupsLiveData;
    }

    public final MutableLiveData<ArrayList<Conversation>> getConversations() {
        return this.groupsLiveData;
    }

    /**
     * Starts a background load of the group's status rows and returns the shared LiveData it will
     * post into.
     */
    public final MutableLiveData<ArrayList<Event>> getQueuedContacts(long arg4) {
        new LoadQueuedContactsTask(arg4, this.queuedContactsLiveData).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return this.queuedContactsLiveData;
    }

    /**
     * Starts a background load of the group's messages and returns the shared LiveData;
     * GroupDeleteTask also calls this to refresh after a deletion.
     */
    public final MutableLiveData<ArrayList<Message2>> getMessages(long arg4) {
        new LoadMessagesTask(arg4, this.messagesLiveData).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return this.messagesLiveData;
    }

    /**
     * Stores the whole admin array, but the notice body carries only its first entry. Nothing
     * happens if the array is null or empty, if the first entry is empty, or if the group is null.
     */
    public final void onAdminsChanged(Conversation group, final JSONArray arrayNames) {
        try {
            if (arrayNames != null && arrayNames.length() > 0) {
                final String user = arrayNames.get(0).toString();
                if (!android.text.TextUtils.isEmpty(user) && group != null) {
                    GroupRepository.getInstance().setAdmin(group.getTimestamp(), arrayNames);
                    final SecureMessage message = new SecureMessage(2);
                    message.setSender(SipAccountSettings.getUserName());
                    message.setRecipient(group.getParticipants().toString());
                    message.setGroupUuid(group.getTimestamp());
                    message.setGroupName(group.getTitle());
                    message.setOutgoing(false);
                    message.setMimeType("application/vnd.privatewave.message_group_Admin_changed");
                    message.setBody(user);
                    GroupChatManager.sendMessage(message);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only status codes -1 and 600 are acted on, and any other code is ignored. A failed add goes
     * to groupEvents as Thread(3, ""), while the other three actions go to requestEvents as a
     * ServerEvent carrying the action and the code.
     */
    public final void handleGroupResponse(int statusCode, String action) {
        if (statusCode == -1 || statusCode == 600) {
            switch (action) {
                case "msgGroups/add": {
                    groupEvents.postEvent(new Thread(3, ""));
                    break;
                }
                case "msgGroups/setAdmin": {
                    ServerEvent response = new ServerEvent(action, statusCode);
                    requestEvents.postEvent(response);
                    break;
                }
                case "msgGroups/set": {
                    ServerEvent response2 = new ServerEvent(action, statusCode);
                    requestEvents.postEvent(response2);
                    break;
                }
                case "allowedUsers/get": {
                    ServerEvent response3 = new ServerEvent(action, statusCode);
                    requestEvents.postEvent(response3);
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Requires a non-null group, because it dereferences the group without a check. The group is
     * deactivated locally before the "user left" notice is queued.
     */
    public final void leaveGroup(final Conversation group) {
        GroupRepository.getInstance().deactivateGroup(group.getTimestamp());
        final SecureMessage message = new SecureMessage(2);
        message.setSender(SipAccountSettings.getUserName());
        message.setRecipient(group.getParticipants().toString());
        message.setGroupUuid(group.getTimestamp());
        message.setGroupName(group.getTitle());
        message.setOutgoing(false);
        message.setMimeType("application/vnd.privatewave.message_group_user_left");
        GroupChatManager.sendMessage(message);
    }

    /**
     * Action types other than the two handled here leave the token null, and the null is still
     * posted, so observers must accept null.
     */
    public final void postGroupEvent(final ActionType actionType, final int statusCode, final String s, final long l) {
        Token token = null;

        if (actionType.equals(ActionType.ADD_GROUP_CONTACT)) {
            token = new Token(statusCode, s, l);
        } else if (actionType.equals(ActionType.CREATE_NEW_GROUP)) {
            token = new Token(statusCode, s);
        }
        contactEvents.postEvent(token);
    }

    /**
     * Updates the stored contacts with the given array and announces only the first removed name.
     * With a null group nothing happens; with an empty array only the repository update runs.
     */
    public final void onMembersRemoved(Conversation group, final JSONArray jsonArray) {
        if (group != null) {
            GroupRepository.getInstance().updateContacts(group.getTimestamp(), jsonArray);
            try {
                final ArrayList<String> participants = mapper.readValue(jsonArray.toString(), new RemovedNamesTypeRef());
                if (participants != null && participants.size() > 0) {
                    final SecureMessage message = new SecureMessage(2);
                    message.setSender(SipAccountSettings.getUserName());
                    message.setRecipient(group.getParticipants().toString());
                    message.setGroupUuid(group.getTimestamp());
                    message.setGroupName(group.getTitle());
                    message.setOutgoing(false);
                    message.setMimeType("application/vnd.privatewave.message_group_deleted_person");
                    message.setBody(participants.get(0));
                    GroupChatManager.sendMessage(message);
                }
            } catch (JsonProcessingException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Uses the serial executor, so control messages are passed to MessageHandler one after another
     * in call order.
     */
    public static void sendMessage(SecureMessage arg2) {
        new MessagePostTask(arg2).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * Runs on the thread pool, unlike sendMessage, so several of these batches may run at the same
     * time.
     */
    public static void sendMessages(ArrayList<Message2> arg3, long arg4) {
        new MessageSendTask(arg3, arg4).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Runs GroupDeleteTask, which removes the history entries and then refreshes the messages
     * LiveData if anything was deleted.
     */
    public static void deleteGroupLocally(long arg3) {
        new GroupDeleteTask(arg3).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public final EventLiveData<Thread> getGroupEvents() {
        return groupEvents;
    }

    public final EventLiveData<Token> getContactEvents() {
        return contactEvents;
    }

    public final EventLiveData<ServerEvent> getRequestEvents() {
        return requestEvents;
    }

    /**
     * Hands a single control message to MessageHandler on a background thread.
     */
    private static final class MessagePostTask extends AsyncTask<Void, Void, Void> {

        private final SecureMessage message;

        MessagePostTask(SecureMessage message) {
            this.message = message;
        }

        @Override
        protected Void doInBackground(Void... params) {
            MessageHandler.getInstance().sendOutgoingMessage(this.message);
            return null;
        }
    }

    /**
     * For each pending message it registers an alarm. For pending group messages it also sends a
     * read notification and clears the pending flag once HistoryCache has the entry. Afterwards it
     * drops the group's unread event and cancels its notification.
     */
    private static final class MessageSendTask extends AsyncTask<Void, Void, Void> {

        private final long groupId;
        private final ArrayList<Message2> messages;

        MessageSendTask(ArrayList<Message2> arrayList, long j) {
            this.messages = arrayList;
            this.groupId = j;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // With a null or empty list only the notification is cancelled; the unread event is
            // left in place.
            if (this.messages != null && this.messages.size() > 0) {
                for (Message2 message2 : messages) {
                    if (message2.isPending()) {
                        AlarmScheduler.registerMessageAlarm(PrivateDroidApplication.getContext(), message2.getReceiverId(), message2.getTimestamp());
                    }
                    if (message2.isGroupMessage() && message2.isPending()) {
                        // The text is compared with the localized decryption-failure string, so
                        // messages showing that placeholder get no read notification.
                        if (message2.getText() != null && !message2.getText().equals(PrivateDroidApplication.getContext().getString(R.string.MESSAGE_BODY_DECRYPTION_FAILED))) {
                            final SecureMessage securemessage = SecureMessage.fromStored(message2);
                            MessageHandler.getInstance().sendReadNotification(securemessage);
                        }
                        if (HistoryCache.getInstance().hasEntry(message2.getId())) {
                            message2.clearPending();
                        }
                    }
                }
                UnreadEventsStore.getInstance().removeUnreadGroupEvent(this.groupId);
            }
            NotificationHelper.getInstance().cancelGroupNotification(this.groupId);
            return null;
        }

        /**
         * Adds nothing to the superclass behaviour.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Deletes a group's history entries in the background and returns whether any deletion
     * happened.
     */
    private static final class GroupDeleteTask extends AsyncTask<Void, Void, Boolean> {

        private final long groupId;

        GroupDeleteTask(long arg1) {
            this.groupId = arg1;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean converstationDeleted = GroupChatManager.database.deleteEntryById(this.groupId);
            if (converstationDeleted) {
                Conversation group = GroupRepository.getInstance().getGroup(this.groupId);
                // The group row is removed only when its history was deleted, the group still
                // exists, and isRead() is false.
                if (group != null && !group.isRead()) {
                    GroupRepository.getInstance().removeGroup(group.getTimestamp());
                }
            }
            return converstationDeleted;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                // Reloads the messages so that observers of messagesLiveData see the cleared
                // history.
                GroupChatManager.getInstance().getMessages(groupId);
            }
        }
    }

    /**
     * Builds one Account per participant, holding a title, the number, an owner flag and an admin
     * flag, and posts the list to the LiveData it was given.
     */
    private static final class LoadMembersTask extends AsyncTask<Void, Void, ArrayList<Account>> {

        private final MutableLiveData<ArrayList<Account>> resultLiveData;
        ObjectMapper mapper;
        private final Conversation group;

        LoadMembersTask(Conversation thread, MutableLiveData<ArrayList<Account>> contactsResult) {
            this.group = thread;
            this.resultLiveData = contactsResult;
            this.mapper = new ObjectMapper();
        }

        @Override
        protected ArrayList<Account> doInBackground(Void... params) {

            final ArrayList<Account> accounts = new ArrayList<>();

            // A null group or participants list yields an empty list. A parse failure of either
            // array also leaves it empty, because both are read before the loop starts.
            if (group != null && group.getParticipants() != null) {
                try {
                    final ArrayList<String> participants = mapper.readValue(group.getParticipants().toString(), new GroupMembersTypeRef());
                    final ArrayList<String> admins = mapper.readValue(group.getReactions().toString(), new GroupAdminsTypeRef());
                    final String phoneNumber = SipAccountSettings.getVirtualPhoneNumber();
                    for (final String participant : participants) {
                        // Only the participant side is normalized. The group subtitle is compared
                        // once raw and once against the normalized participant, and the admin
                        // check below works the same way.
                        final boolean isOwner = participant.equals(group.getSubtitle()) || PhoneNumberFormatter.normalize(participant).equals(group.getSubtitle());
                        String title;
                        // The own virtual number is matched without regard to case and gets the
                        // localized "you" label. Any other number takes its contact name, falling
                        // back to the raw number when the name is empty.
                        if (participant.equalsIgnoreCase(phoneNumber)) {
                            title = PrivateDroidApplication.getContext().getString(R.string.GROUP_CHAT_YOU_LABEL);
                        } else {
                            title = ContactsProvider.findDisplayName(participant);
                            if (TextUtils.isEmpty(title)) {
                                title = participant;
                            }
                        }
                        boolean isAdmin = false;
                        for (String admin : admins) {
                            if (admin.equals(participant) || PhoneNumberFormatter.normalize(participant).equals(admin)) {
                                isAdmin = true;
                                break;
                            }
                        }
                        accounts.add(new Account(title, participant, isOwner, isAdmin));
                    }
                } catch (JsonProcessingException e) {
                    e.printStackTrace();
                }

            }
            return accounts;
        }

        @Override
        protected void onPostExecute(ArrayList<Account> accounts) {
            // doInBackground never returns null, so a list, possibly empty, is always posted.
            if (accounts != null) {
                this.resultLiveData.postValue(accounts);
            }
            super.onPostExecute(accounts);
        }
    }

    /**
     * Turns every row returned by queryByRowId for the group into a Message2 and posts the list.
     */
    private static final class LoadMessagesTask extends AsyncTask<Void, Void, ArrayList<Message2>> {

        private final long groupId;
        private final MutableLiveData<ArrayList<Message2>> resultLiveData;

        LoadMessagesTask(long j, MutableLiveData<ArrayList<Message2>> liveData) {
            this.groupId = j;
            this.resultLiveData = liveData;
        }

        @Override
        protected ArrayList<Message2> doInBackground(Void... params) {
            final ArrayList<Message2> temp = new ArrayList<>();
            final Cursor cursor = GroupChatManager.database.queryByRowId(this.groupId);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    final Date timestamp = new Date(cursor.getLong(cursor.getColumnIndexOrThrow("timestamp")));
                    final long groupId = cursor.getLong(cursor.getColumnIndexOrThrow("group_id"));
                    final long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                    final String groupName = cursor.getString(cursor.getColumnIndexOrThrow("group_name"));
                    final String uuid = cursor.getString(cursor.getColumnIndexOrThrow("message_uuid"));
                    final String groupSubtitle = cursor.getString(cursor.getColumnIndexOrThrow("phone_number"));
                    final int status = cursor.getInt(cursor.getColumnIndexOrThrow("message_status"));
                    final long queuedAt = cursor.getLong(cursor.getColumnIndexOrThrow("message_sendTimestamp"));
                    final long readAt = cursor.getLong(cursor.getColumnIndexOrThrow("read_timestamp"));
                    // The unread flag is stored as a number, and only the value 1 counts as true.
                    final boolean unread = cursor.getLong(cursor.getColumnIndexOrThrow("unread_event")) == 1;
                    final int type = cursor.getInt(cursor.getColumnIndexOrThrow("message_version"));
                    final String text = cursor.getString(cursor.getColumnIndexOrThrow("message_body"));
                    final String contentType = cursor.getString(cursor.getColumnIndexOrThrow("message_mime_type"));
                    final String replyToMessage = cursor.getString(cursor.getColumnIndexOrThrow("reply_to_message"));
                    final String replySubtitle = cursor.getString(cursor.getColumnIndexOrThrow("reply_to"));

                    String attachmentUuid = null;
                    int retryCount = 0;

                    // The progress column is read only when an attachment uuid exists, and its
                    // value becomes the retry count; otherwise the count stays 0.
                    if (!cursor.isNull(cursor.getColumnIndexOrThrow("message_att_uuid"))) {
                        attachmentUuid = cursor.getString(cursor.getColumnIndexOrThrow("message_att_uuid"));
                        if(!cursor.isNull(cursor.getColumnIndexOrThrow("message_att_prog"))) {
                            retryCount = cursor.getInt(cursor.getColumnIndexOrThrow("message_att_prog"));
                        }
                    }

                    final Message2 message2 = new Message2(timestamp, groupId,
                            groupName, uuid,
                            groupSubtitle, status,
                            new Date(queuedAt),
                            unread, type,
                            text, contentType,
                            attachmentUuid,
                            replySubtitle,
                            replyToMessage);
                    message2.setId(id);
                    message2.setRetryCount(retryCount);
                    // Adds the configured hours in milliseconds to the message time; 24 hours adds
                    // 86,400,000 ms. The L suffixes keep the product in long arithmetic.
                    long sentAt = timestamp.getTime() + (SipSettingsHelper.getAttachmentExpirationHours() * 60L * 60L * 1000L);
                    message2.setSentAt(sentAt);
                    // The reply columns are also copied into the sender id and the conversation
                    // id.
                    message2.setSenderId(replyToMessage);
                    message2.setConversationId(replySubtitle);
                    // A stored read time of 0 is treated as "not read", and readAt is left unset.
                    if (readAt != 0) {
                        message2.setReadAt(new Date(readAt));
                    }
                    // Columns stored as 1 map to true here; any other value maps to false.
                    final boolean isHyperlink = cursor.getInt(cursor.getColumnIndexOrThrow("message_hyperlink")) == 1;
                    message2.setHidden(isHyperlink);
                    final boolean isFavorite = cursor.getInt(cursor.getColumnIndexOrThrow("message_is_favorite")) == 1;
                    message2.setFavorite(isFavorite);

                    temp.add(message2);
                }
                cursor.close();
            }
            return temp;
        }

        @Override
        protected void onPostExecute(ArrayList<Message2> messages) {
            if (messages != null) {
                this.resultLiveData.postValue(messages);
            }
            super.onPostExecute(messages);
        }
    }

    /**
     * Produces one Event per status row of the group, with its queued, received and read times and
     * a display title resolved from the number.
     */
    private static final class LoadQueuedContactsTask extends AsyncTask<Void, Void, ArrayList<Event>> {

        private final long groupId;
        private final MutableLiveData<ArrayList<Event>> resultLiveData;

        LoadQueuedContactsTask(long arg1, MutableLiveData<ArrayList<Event>> result) {
            this.groupId = arg1;
            this.resultLiveData = result;
        }

        @Override
        protected ArrayList<Event> doInBackground(Void... params) {
            final Cursor cursor = GroupChatManager.database.queryStatusByRowId(this.groupId);
            final ArrayList<Event> calls = new ArrayList<>();

            try {
                Event event;
                // A null or empty cursor yields an empty list.
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    do {
                        Date queuedAt = null;
                        // Null timestamp columns leave the matching date null instead of creating
                        // a date for 0.
                        if (!cursor.isNull(cursor.getColumnIndexOrThrow("message_queuedTimestamp"))) {
                            queuedAt = new Date(cursor.getLong(cursor.getColumnIndexOrThrow("message_queuedTimestamp")));
                        }

                        Date receivedAt = null;
                        if (!cursor.isNull(cursor.getColumnIndexOrThrow("message_receivedTimestamp"))) {
                            receivedAt = new Date(cursor.getLong(cursor.getColumnIndexOrThrow("message_receivedTimestamp")));
                        }

                        Date readAt = null;
                        if (!cursor.isNull(cursor.getColumnIndexOrThrow("message_readTimestamp"))) {
                            readAt = new Date(cursor.getLong(cursor.getColumnIndexOrThrow("message_readTimestamp")));
                        }

                        event = new Event();
                        event.setSerial(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
                        // Queued time becomes startedAt, read time becomes endedAt, and received
                        // time becomes createdAt.
                        event.setStartedAt(queuedAt);
                        event.setEndedAt(readAt);
                        event.setCreatedAt(receivedAt);
                        event.setSubtitle(cursor.getString(cursor.getColumnIndexOrThrow("phone_number")));
                        String title;
                        // Names come from the app database when the remote address book setting is
                        // on, and from the device contacts otherwise.
                        if (SipSettingsHelper.isRemoteAddressBook()) {
                            title = DatabaseManager.getInstance().findNameByPhone(event.getSubtitle());
                        } else {
                            title = AndroidContact.fromNumber(event.getSubtitle()).getDisplayName();
                        }
                        // If the lookup returns null, the resulting exception is swallowed by the
                        // catch below, and the rows built so far are returned.
                        if (title.isEmpty()) {
                            title = event.getSubtitle();
                        }
                        event.setTitle(title);
                        calls.add(event);
                    } while (cursor.moveToNext());
                }

            } catch (Exception e) {
                //ignore

            } finally {
                // Closes the cursor whether the loop finished or stopped on an exception.
                if(cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
            return calls;
        }

        @Override
        protected void onPostExecute(ArrayList<Event> queuedContacts) {
            // calls is never null, so the list, possibly empty or partial, is always posted.
            if (queuedContacts != null) {
                this.resultLiveData.postValue(queuedContacts);
            }
            super.onPostExecute(queuedContacts);
        }
    }

}
