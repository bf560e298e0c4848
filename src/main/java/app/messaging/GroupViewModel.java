/*
 * Filters group data for one groupId, which setGroupId must set before getGroupMembers is
 * observed. The static filters return their input only when it belongs to this group, and null
 * otherwise.
 */
package app.messaging;

import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.LiveData;

import app.callback2.GroupChatManager;
import app.model.Event;
import app.model.PendingMessage;
import app.ui.listeners.SecurityResultCallback;

import java.util.ArrayList;

public final class GroupViewModel extends ViewModel {
    private long groupId;

    public static ArrayList filterGroupList(GroupViewModel groupViewModel, ArrayList arrayList) {
        // A null or empty list yields null. Only the first Event's serial is checked: a list whose
        // first serial equals groupId is returned whole, even if later items differ.
        if (arrayList != null && arrayList.size() > 0) {
            if (groupViewModel.groupId == ((Event) arrayList.get(0)).getSerial()) {
                return arrayList;
            }
        }
        return null;
    }

    public static PendingMessage filterGroup(GroupViewModel groupViewModel, PendingMessage pendingMessage) {
        if (pendingMessage == null || pendingMessage.getLocalId() != groupViewModel.groupId) {
            return null;
        }
        return pendingMessage;
    }

    public final LiveData getGroupMembers() {
        // Queued contacts for groupId, mapped through SecurityResultCallback.
        return Transformations.map(GroupChatManager.getInstance().getQueuedContacts(this.groupId), new SecurityResultCallback(this, 4)::apply);
    }

    public final void setGroupId(long groupId) {
        this.groupId = groupId;
    }
}
