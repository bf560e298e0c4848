/*
 * Sits between callers and GroupDatabase. It holds one lazily created instance and exposes three
 * EventLiveData streams for created, removed and changed groups. Until initialize() has built the
 * database, each database-backed method does nothing and returns null, false or -1. Mutations go
 * to GroupDatabase first, and then the given Conversation or a fresh re-read of the group is set
 * on the matching stream. getGroup itself also sets the changed stream on every call, so some
 * operations set that stream twice.
 */
package app.storage;

import java.util.ArrayList;

import app.core.EventLiveData;
import app.model.Conversation;

import org.json.JSONArray;

public final class GroupRepository {

    private static GroupRepository instance;

    /**
     * Receives a group after removeGroup deletes it, and is exposed as getRemovedGroups.
     */
    private final EventLiveData<Conversation> summary     = new EventLiveData<>();
    /**
     * Receives the Conversation given to insertGroup, set before the row is written.
     */
    private final EventLiveData<Conversation> createGroup = new EventLiveData<>();
    /**
     * Changed-groups stream. It is set by every getGroup lookup as well as after successful
     * updates.
     */
    private final EventLiveData<Conversation> conversations   = new EventLiveData<>();
    /**
     * Null until initialize() succeeds, and every database-backed method checks it first.
     */
    private       GroupDatabase                            groupDatabase;

    private GroupRepository() {
    }

    public static GroupRepository getInstance() {
        GroupRepository groupRepository = instance;
        if (groupRepository == null) {
            groupRepository = new GroupRepository();
            instance = groupRepository;
        }
        return groupRepository;
    }

    public final void clear() {
        GroupDatabase groupDatabase = this.groupDatabase;
        if (groupDatabase != null) {
            groupDatabase.clearGroups();
        }
    }

    /**
     * Reads the group before deleting it, so the removed stream can receive its last stored state.
     * A missing group is not deleted at all. The getGroup read also sets the changed stream.
     */
    public final void removeGroup(long conversationId) {
        GroupDatabase groupDatabase = this.groupDatabase;
        if (groupDatabase != null) {
            Conversation conversation = getGroup(conversationId);
            if (conversation != null && groupDatabase.deleteGroup(conversationId)) {
                summary.setValue(conversation);
            }
        }
    }

    /**
     * Only the first element of jSONArray is removed. On success, the re-read group is set on the
     * changed stream.
     */
    public final void updateContacts(long groupId, JSONArray jSONArray) {
        GroupDatabase groupDatabase = this.groupDatabase;
        if (groupDatabase != null && groupDatabase.updateContacts(groupId, jSONArray)) {
            conversations.setValue(getGroup(groupId));
        }
    }

    public final void deactivateGroup(long conversationId) {
        GroupDatabase groupDatabase = this.groupDatabase;
        if (groupDatabase != null && groupDatabase.deactivateGroup(conversationId)) {
            conversations.setValue(getGroup(conversationId));
        }
    }

    /**
     * Also sets the changed stream, even to null when no row matches.
     */
    public final Conversation getGroup(long id) {
        GroupDatabase groupDatabase = this.groupDatabase;
        if (groupDatabase != null) {
            Conversation group = groupDatabase.getGroupById(id);
            conversations.setValue(group);
            return group;
        }
        return null;
    }

    public final EventLiveData<Conversation> getCreatedGroups() {
        return createGroup;
    }

    public final EventLiveData<Conversation> getRemovedGroups() {
        return summary;
    }

    public final EventLiveData<Conversation> getChangedGroups() {
        return conversations;
    }

    public final ArrayList<Conversation> searchGroups(String str) {
        GroupDatabase groupDatabase = this.groupDatabase;
        if (groupDatabase != null) {
            return groupDatabase.searchGroups(str);
        }
        return null;
    }

    /**
     * Repeated calls build the database only once. A constructor exception is printed and leaves
     * groupDatabase null, so the repository stays inert.
     */
    public final void initialize() {
        try {
            if (this.groupDatabase == null) {
                this.groupDatabase = new GroupDatabase();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tries updateGroup first and calls insertGroup only when no row with that _id exists. The
     * given Conversation is then set on the changed stream either way.
     */
    public final void saveGroup(Conversation conversation) {
        GroupDatabase groupDatabase = this.groupDatabase;
        if (groupDatabase != null) {
            if (!groupDatabase.updateGroup(conversation)) {
                this.groupDatabase.insertGroup(conversation);
            }
            conversations.setValue(conversation);
        }
    }

    /**
     * Does the same update-or-insert as saveGroup for each item, but sets no stream.
     */
    public final void saveGroups(ArrayList<Conversation> pConversations) {
        GroupDatabase groupDatabase = this.groupDatabase;
        if (groupDatabase != null) {
            for (Object conversation : pConversations) {
                Conversation conckey = (Conversation) conversation;
                if (!this.groupDatabase.updateGroup(conckey)) {
                    this.groupDatabase.insertGroup(conckey);
                }
            }
        }
    }

    /**
     * Sets the created stream before the insert runs. Returns the rowid, or -1 when the repository
     * is not initialized.
     */
    public final long insertGroup(Conversation conversation) {
        GroupDatabase groupDatabase = this.groupDatabase;
        if (groupDatabase != null) {
            createGroup.setValue(conversation);
            return groupDatabase.insertGroup(conversation);
        }
        return -1;
    }

    /**
     * On success, the group is re-read and set on the changed stream.
     */
    public final boolean setAdmin(long j, JSONArray jSONArray) {
        GroupDatabase groupDatabase = this.groupDatabase;
        boolean value = groupDatabase == null ? false : groupDatabase.setAdmin(j, jSONArray);
        if (value) {
            conversations.setValue(getGroup(j));
        }
        return value;
    }

    /**
     * Sets the changed stream with the caller's object before writing, whether or not a row is
     * then updated.
     */
    public final boolean updateGroup(Conversation conversation) {
        GroupDatabase groupDatabase = this.groupDatabase;
        if (groupDatabase != null) {
            conversations.setValue(conversation);
            return groupDatabase.updateGroup(conversation);
        }
        return false;
    }

    /**
     * On success, the merged group is re-read and set on the changed stream.
     */
    public final boolean addContacts(long j, JSONArray jSONArray) {
        GroupDatabase groupDatabase = this.groupDatabase;
        boolean addContacts = groupDatabase == null ? false : this.groupDatabase.addContacts(j, jSONArray);
        if (addContacts) {
            conversations.setValue(getGroup(j));
        }
        return addContacts;
    }
}
