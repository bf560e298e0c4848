/*
 * Drives a group thread screen for one threadId. initialize loads the conversation and binds
 * GroupChatManager and AttachmentStore, and the other methods assume it has run. Outgoing group
 * messages and per-recipient deletion notices are built as SecureMessage objects and sent through
 * GroupChatManager, both only while a conversation is cached. Updates arrive as LiveData from
 * GroupRepository and GroupChatManager. The static filters pass an item on only when its timestamp
 * equals threadId, and setConversation also refreshes the cached conversation. deleteMessage and
 * removeMessages are gated on the PIN state, while deleteMessages and deleteConversation are
 * reached through DeleteMessagesCallable and DispatchCallable.
 */
package app.messaging;

import android.database.Cursor;
import android.text.TextUtils;
import android.util.Pair;

import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import app.attachments.AttachmentStore;
import app.callback2.GroupChatManager;
import app.config.ConfigStore;
import app.config.SipAccountSettings;
import app.context.AppPreferences;
import app.contacthistory.ui.HistoryCache;
import app.contacthistory.ui.HistoryEntry;
import app.core.EventLiveData;
import app.dialog.NotificationHelper;
import app.listeners.IndexedResultHandler;
import app.messaging2.SecureMessage;
import app.model.Account;
import app.model.Conversation;
import app.model.Message2;
import app.storage.GroupRepository;
import app.thumbnail.ThumbnailCache;
import pin.PinManager;

import java.util.ArrayList;
import java.util.Iterator;

public final class ThreadViewModel extends ViewModel {
    /**
     * The cached group. It stays null until initialize or setConversation sets it, and while it is
     * null, sendMessage and deleteMessages send nothing.
     */
    private Conversation conversation;
    private AttachmentStore attachmentStore;
    private GroupChatManager repository;
    private long threadId;
    private String subject;

    // Drops a trailing U+20EC mark.
    public static String stripTrailingMark(String text) {
        if (text.endsWith("\u20ec")) {
            return text.substring(0, text.length() - 1);
        }
        return text;
    }

    /**
     * Deletes by entry id while HistoryCache reports it is not initialised, and by row id once it
     * is; both use threadId.
     */
    public static void deleteConversation(ThreadViewModel viewModel) {
        HistoryCache historyCache = HistoryCache.getInstance();
        historyCache.getClass();
        if (!HistoryCache.isInitialised()) {
            HistoryCache.getInstance().deleteEntryById(viewModel.threadId);
        } else {
            HistoryCache.getInstance().deleteByRowId(viewModel.threadId);
        }
    }

    public static HistoryEntry filterMessage(ThreadViewModel viewModel, HistoryEntry historyEntry) {
        // Keeps only type-3 entries for this thread whose content type is a plain message or a
        // waiting-for-decryption message, or that are group events. Anything else, including null,
        // maps to null.
        if (historyEntry != null && historyEntry.getType() == 3) {
            Message2 message = (Message2) historyEntry;
            if (message.getTimestamp() == viewModel.threadId) {
                String content = message.getContentType();
                if (content.equals("application/vnd.privatewave.plain_message") || content.equals("application/vdn.privatewave.waiting_for_decryption") || message.isGroupEvent()) {
                    return historyEntry;
                }
                return null;
            }
            return null;
        }
        return null;
    }

    // Sends a deletion notice to every recipient of each message, then updates the message status.
    public static void deleteMessages(ThreadViewModel viewModel, ArrayList messages) {
        // Every item must be a Message2. Any other HistoryEntry type makes the cast throw, which
        // stops the whole loop.
        Iterator it = messages.iterator();
        while (it.hasNext()) {
            HistoryEntry next = (HistoryEntry) it.next();
            Message2 message = (Message2) next;
            String receiverId = message.getReceiverId();
            String contentId = message.getContentId();
            ArrayList pairs = new ArrayList();
            HistoryCache instance = HistoryCache.getInstance();
            instance.getClass();
            Cursor cursor = null;
            // Looks up the row for the receiver, then reads one (phone_number, message_uuid) pair
            // per status row.
            long rowId = HistoryCache.findRowId(receiverId);
            try {
                cursor = HistoryCache.getInstance().queryStatusByRowId(rowId);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        pairs.add(new Pair(cursor.getString(cursor.getColumnIndexOrThrow("phone_number")), cursor.getString(cursor.getColumnIndexOrThrow("message_uuid"))));
                    }
                }
            } catch (Exception e) {
                // a failed query keeps the pairs read so far
            } finally {
                // Closing the cursor in finally keeps it from leaking when reading a column
                // throws.
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
            Iterator it2 = pairs.iterator();
            while (it2.hasNext()) {
                Pair pair = (Pair) it2.next();
                // Pairs with an empty phone or uuid are skipped. Each notice carries, as its body,
                // the uuid of that recipient's copy.
                if (!TextUtils.isEmpty((CharSequence) pair.first) && !TextUtils.isEmpty((CharSequence) pair.second)) {
                    String phoneNumber = (String) pair.first;
                    String messageUuid = (String) pair.second;
                    if (viewModel.conversation != null) {
                        SecureMessage secureMessage = new SecureMessage(2);
                        AppPreferences.getInstance().getSettingsManager().getConfig().getSipAccount().getClass();
                        secureMessage.setSender(SipAccountSettings.getUserName());
                        secureMessage.setRecipient(phoneNumber);
                        secureMessage.setGroupUuid(viewModel.threadId);
                        secureMessage.setGroupName(viewModel.conversation.getTitle());
                        secureMessage.setBody(messageUuid);
                        secureMessage.setOutgoing(false);
                        AppPreferences.getInstance().getSettingsManager().getConfigStore().getClass();
                        // The sequence is one past the value ConfigStore returns for 1; for
                        // example, 41 when it returns 40.
                        secureMessage.setSequence(ConfigStore.getSequenceNumber(1) + 1);
                        secureMessage.setMimeType("application/vdn.privatewave.delete_single_message_notification");
                        secureMessage.markAsTech();
                        viewModel.repository.getClass();
                        GroupChatManager.sendMessage(secureMessage);
                    }
                }
            }
            // Runs for each message even when no notice was sent, for example when conversation is
            // null or no status rows exist.
            HistoryCache.getInstance().updateStatusAndSync(receiverId, contentId, true, false);
        }
    }

    /**
     * Map function for observeConversation. It adopts a conversation only when its timestamp
     * equals threadId and requests that conversation's members; any other conversation maps to
     * null.
     */
    public static Conversation setConversation(ThreadViewModel viewModel, Conversation conversation) {
        if (conversation != null && conversation.getTimestamp() == viewModel.threadId) {
            viewModel.conversation = conversation;
            viewModel.getParticipants();
            return conversation;
        }
        return null;
    }

    public final void initialize(long threadId, String subject) {
        this.threadId = threadId;
        this.subject = subject;
        GroupChatManager instance = GroupChatManager.getInstance();
        this.repository = instance;
        // fetchGroup may return null, in which case conversation stays null until an accepted
        // update arrives.
        this.conversation = instance.fetchGroup(this.threadId);
        this.attachmentStore = AttachmentStore.getInstance();
    }

    public final void clearMessages() {
        // Requests the messages and the group again; the returned values are not kept.
        this.repository.getMessages(this.threadId);
        this.repository.fetchGroup(this.threadId);
    }

    public final void sendMessage(String body, String quotedText, String quotedId) {
        if (this.conversation != null) {
            SecureMessage secureMessage = new SecureMessage(2);
            AppPreferences.getInstance().getSettingsManager().getConfig().getSipAccount().getClass();
            secureMessage.setSender(SipAccountSettings.getUserName());
            // The recipient is the string form of the participants collection.
            secureMessage.setRecipient(this.conversation.getParticipants().toString());
            secureMessage.setGroupUuid(this.threadId);
            secureMessage.setGroupName(this.conversation.getTitle());
            secureMessage.setBody(body);
            secureMessage.setOutgoing(false);
            if (!TextUtils.isEmpty(quotedText)) {
                // Quotes longer than 50 characters are cut to 50 plus "...", so a 60-character
                // quote becomes 53. No reply fields are set for an empty quote.
                if (!TextUtils.isEmpty(quotedText) && quotedText.length() > 50) {
                    quotedText = quotedText.substring(0, 50) + "...";
                }
                secureMessage.setReplyToMessage(quotedText);
                secureMessage.setReplyTo(quotedId);
            }
            this.repository.getClass();
            GroupChatManager.sendMessage(secureMessage);
        }
    }

    public final void deleteMessage(Message2 message2) {
        // Runs only when no PIN is set or the PIN is unlocked. Otherwise the call does nothing and
        // reports nothing.
        if (!PinManager.getInstance().isPinSet() || PinManager.getInstance().isUnlocked()) {
            this.repository.getClass();
            GroupChatManager.sendSingleMessage(message2);
        }
    }

    public final void removeMessages(ArrayList<Message2> arrayList) {
        // Same PIN gate as deleteMessage; the batch is sent together with threadId.
        if (!PinManager.getInstance().isPinSet() || PinManager.getInstance().isUnlocked()) {
            GroupChatManager groupChatManager = this.repository;
            long threadId = this.threadId;
            groupChatManager.getClass();
            GroupChatManager.sendMessages(arrayList, threadId);
        }
    }

    public final void saveMessages(ArrayList<HistoryEntry> arrayList) {
        this.attachmentStore.getClass();
        AttachmentStore.saveAll(arrayList);
    }

    public final void markRead() {
        GroupChatManager groupChatManager = this.repository;
        long threadId = this.threadId;
        groupChatManager.getClass();
        // Deletes the group locally, then cancels the call notification.
        GroupChatManager.deleteGroupLocally(threadId);
        NotificationHelper.getInstance().cancelCallNotification();
    }

    public final void clearNotifications() {
        ThumbnailCache.getInstance().cleanupGroup(this.threadId);
    }

    /**
     * This call, like the other EventLiveData getters here, passes no threadId to
     * GroupChatManager.
     */
    public final EventLiveData getOutbox() {
        this.repository.getClass();
        return GroupChatManager.getPendingGroups();
    }

    public final EventLiveData getInbox() {
        this.repository.getClass();
        return GroupChatManager.getGroupUpdates();
    }

    /**
     * Returns a new member LiveData for the cached conversation. setConversation calls this on
     * every accepted update and discards the result.
     */
    public final MutableLiveData<ArrayList<Account>> getParticipants() {
        return this.repository.getGroupMembers(this.conversation);
    }

    public final long getThreadId() {
        return this.threadId;
    }

    public final EventLiveData getScheduledMessages() {
        this.repository.getClass();
        return GroupChatManager.getGroupRequests();
    }

    public final EventLiveData getStarredMessages() {
        this.repository.getClass();
        return GroupChatManager.getGroupCounts();
    }

    public final MutableLiveData getThread() {
        return this.repository.getMessages(this.threadId);
    }

    public final String getSubject() {
        return this.subject;
    }

    public final LiveData observeConversation() {
        this.repository.getClass();
        // Changed groups are mapped through setConversation, so observers get null for other
        // threads.
        return Transformations.map(GroupRepository.getInstance().getChangedGroups(), c -> setConversation(this, c));
    }

    public final EventLiveData getPendingMessages() {
        this.repository.getClass();
        return GroupChatManager.getGroupStatuses();
    }

    public final EventLiveData getFailedMessages() {
        this.repository.getClass();
        return GroupChatManager.getGroupAlerts();
    }

    public final LiveData observeDrafts() {
        this.repository.getClass();
        // Contact updates mapped through IndexedResultHandler.
        return Transformations.map(GroupChatManager.getContactUpdates(), new IndexedResultHandler(this, 7)::apply);
    }
}
