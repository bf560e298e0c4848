package app.messaging;

import androidx.lifecycle.j0;
import androidx.lifecycle.k0_2;
import androidx.lifecycle.s_2;

import app.callback2.GroupChatManager;
import app.model.Event;
import app.model.PendingMessage;
import app.ui.listeners.SecurityResultCallback;

import java.util.ArrayList;

public final class GroupViewModel extends k0_2 {
    private long groupId;

    public static ArrayList filterGroupList(GroupViewModel groupViewModel, ArrayList arrayList) {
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

    public final s_2 getGroupMembers() {
        return j0.a(GroupChatManager.getInstance().getQueuedContacts(this.groupId), new SecurityResultCallback(this, 4));
    }

    public final void setGroupId(long groupId) {
        this.groupId = groupId;
    }
}
