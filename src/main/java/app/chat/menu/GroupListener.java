package app.chat.menu;

import app.core.ActionType;
import app.model.Conversation;

import java.util.ArrayList;

import org.json.JSONArray;

public interface GroupListener {
    void onPersonsAdded(Conversation group, JSONArray names);

    void onAdminsChanged(Conversation group, JSONArray admins);

    long saveGroup(Conversation group);

    void removeGroups(ArrayList<Conversation> groups);

    void postGroupEvent(ActionType action, int statusCode, String groupId, long contactId);

    void onMembersRemoved(Conversation group, JSONArray members);

    void deleteGroup(Conversation group, boolean isActive);

    void leaveGroup(Conversation group);

    void handleGroupResponse(int statusCode, String action);
}
