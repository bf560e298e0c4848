/*
 * Backs a screen about one conversation chosen by id. initialize binds the shared GroupChatManager
 * and ThumbnailCache instances and loads the conversation, and every other instance method relies
 * on that having happened. Read paths expose the cached conversation and LiveData streams from
 * GroupRepository, filtered so that only updates whose timestamp equals contactId replace the
 * cached contact. Write paths build a small JSON payload with a contacts array and the id, then
 * hand it to a new GroupResponseHandler; they differ only in what goes in the array and in the
 * action code. JSON failures are caught inside, so callers never see them.
 */
package app.messaging;

import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import kotlin.jvm.functions.Function1;

import app.callback2.GroupChatManager;
import app.chat.menu.GroupResponseHandler;
import app.core.NetworkUtils;
import app.listeners.MultiResultHandler;
import app.model.Account;
import app.model.Conversation;
import phone.PhoneNumberFormatter;
import app.storage.GroupRepository;
import app.thumbnail.ThumbnailCache;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ContactViewModel extends ViewModel {
    private Conversation contact;
    private ThumbnailCache contactStore;
    /**
     * Id of the conversation, and also the value a Conversation's timestamp must equal for
     * setContact to accept it.
     */
    private long contactId;
    private GroupChatManager repository;
    private int selectedTab;

    /**
     * Serves as a LiveData map function. It keeps and returns the conversation only when its
     * timestamp equals contactId, so updates for other conversations map to null and leave contact
     * unchanged. Null input also yields null.
     */
    public static Conversation setContact(ContactViewModel contactViewModel, Conversation conversation) {
        if (conversation != null) {
            if (contactViewModel.contactId != conversation.getTimestamp()) {
                return null;
            }
            contactViewModel.contact = conversation;
            return conversation;
        }
        contactViewModel.getClass();
        return null;
    }

    public static MutableLiveData loadContactMessages(ContactViewModel contactViewModel, Conversation conversation) {
        return contactViewModel.repository.getGroupMembers(conversation);
    }

    public final boolean isSelfContact() {
        GroupChatManager groupChatManager = this.repository;
        Conversation conversation = this.contact;
        groupChatManager.getClass();
        // True when the subtitle matches the own number either as formatted by
        // PhoneNumberFormatter or as returned raw, so both stored forms count. False while no
        // contact is loaded.
        return conversation != null && (conversation.getSubtitle().equals(PhoneNumberFormatter.format(NetworkUtils.getOwnNumber())) || conversation.getSubtitle().equals(NetworkUtils.getOwnNumber()));
    }

    public final void shareContact(Account account) {
        GroupChatManager groupChatManager = this.repository;
        long contactId = this.contactId;
        groupChatManager.getClass();
        // The payload is {"contacts": [account domain], "id": contactId}. Any exception from
        // building or sending it is printed and not rethrown.
        JSONObject jSONObject = new JSONObject();
        JSONArray jSONArray = new JSONArray();
        jSONArray.put(account.getDomain());
        try {
            jSONObject.put("contacts", jSONArray);
            jSONObject.put("id", contactId);
            new GroupResponseHandler(groupChatManager).setGroupAdmin(jSONObject.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final boolean isBlocked() {
        Conversation conversation = this.contact;
        // False until a contact is loaded; after that it reports the conversation's isRead flag.
        if (conversation != null) {
            return conversation.isRead();
        }
        return false;
    }

    public final void respondToInvite(boolean accepted) {
        GroupChatManager groupChatManager = this.repository;
        long contactId = this.contactId;
        groupChatManager.getClass();
        Conversation conversationGroup = GroupRepository.getInstance().getGroup(contactId);
        JSONArray jSONArray = new JSONArray();
        JSONObject jSONObject = new JSONObject();
        try {
            jSONArray.put(0, NetworkUtils.getOwnNumber());
            jSONObject.accumulate("contacts", jSONArray);
            jSONObject.put("id", contactId);
            // The own number goes in the contacts array. The action code is 2 when accepted and 3
            // otherwise, and exceptions are discarded without logging.
            new GroupResponseHandler(groupChatManager).exitGroup(conversationGroup, jSONObject.toString(), accepted ? 2 : 3);
        } catch (Exception e) {
        }
    }

    public final void reportContact() {
        GroupChatManager groupChatManager = this.repository;
        long contactId = this.contactId;
        groupChatManager.getClass();
        Conversation conversationGroup = GroupRepository.getInstance().getGroup(contactId);
        // Nothing is sent if GroupRepository has no such group. Otherwise the contacts array stays
        // empty and action code 4 is used.
        if (conversationGroup != null) {
            JSONArray jSONArray = new JSONArray();
            JSONObject jSONObject = new JSONObject();
            try {
                jSONObject.accumulate("contacts", jSONArray);
                jSONObject.put("id", contactId);
                new GroupResponseHandler(groupChatManager).exitGroup(conversationGroup, jSONObject.toString(), 4);
            } catch (Exception e) {
            }
        }
    }

    public final LiveData getContactDetails() {
        this.repository.getClass();
        // Each changed group passes through MultiResultHandler, and the result is cast to
        // Conversation. switchMap then replaces it with that conversation's member LiveData,
        // dropping the previous source on each new emission.
        return Transformations.switchMap(Transformations.map(GroupRepository.getInstance().getChangedGroups(), new MultiResultHandler(this, 6)::apply), (Function1) c -> loadContactMessages(this, (Conversation) c));
    }

    public final LiveData getContactStatus() {
        this.repository.getClass();
        // Removed groups go through setContact, so observers get the removed conversation only
        // when it is this one, and null for any other.
        return Transformations.map(GroupRepository.getInstance().getRemovedGroups(), c -> setContact(this, c));
    }

    /**
     * Must run before any other instance method, since repository and contactStore start out null.
     */
    public final void initialize(long contactId) {
        this.repository = GroupChatManager.getInstance();
        this.contactStore = ThumbnailCache.getInstance();
        this.contactId = contactId;
        this.contact = this.repository.fetchGroup(contactId);
    }

    public final void sendNote(String note) {
        GroupChatManager groupChatManager = this.repository;
        long contactId = this.contactId;
        groupChatManager.getClass();
        JSONArray jSONArray = new JSONArray();
        JSONObject jSONObject = new JSONObject();
        Conversation conversationGroup = GroupRepository.getInstance().getGroup(contactId);
        try {
            // The note text travels in the contacts array with action code 1, on the same
            // exitGroup path as invite responses.
            jSONArray.put(0, note);
            jSONObject.accumulate("contacts", jSONArray);
            jSONObject.put("id", contactId);
            new GroupResponseHandler(groupChatManager).exitGroup(conversationGroup, jSONObject.toString(), 1);
        } catch (Exception e) {
        }
    }

    public final void setSelectedTab(int tab) {
        this.selectedTab = tab;
    }

    public final boolean isContactable() {
        // Membership check of the cached contact, delegated to the repository; contact may still
        // be null here.
        return this.repository.isUserInGroup(this.contact);
    }

    public final int getSelectedTab() {
        return this.selectedTab;
    }

    public final Conversation getContact() {
        return this.contact;
    }

    public final long getContactId() {
        return this.contactId;
    }

    public final MutableLiveData getContactThread() {
        return this.contactStore.loadGroupFilesFiltered(this.contactId);
    }
}
