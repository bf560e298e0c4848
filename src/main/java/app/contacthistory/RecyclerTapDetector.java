/*
 * Tells the selection library which item lies under a touch point by finding the child view at the
 * event's coordinates and asking its view holder for selection details.
 */
package app.contacthistory;

import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.contacthistory.ui.ContactHistoryAdapter;
import app.groupchat.GroupChatAdapter;
import app.groupchat.GroupMemberAdapter;

import androidx.recyclerview.selection.ItemDetailsLookup;

public final class RecyclerTapDetector extends ItemDetailsLookup {
    private final RecyclerView recyclerView;

    public RecyclerTapDetector(final RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    /**
     * Three holder types are supported and checked in order: history rows, group chat messages and
     * group member rows, and each builds its own details. Touches on empty space or on any other
     * holder type return null, which the selection library takes as no item under the touch.
     */
    @Override
    public final ItemDetailsLookup.ItemDetails getItemDetails(final MotionEvent motionEvent) {
        final View view = this.recyclerView.findChildViewUnder(motionEvent.getX(), motionEvent.getY());
        if (view != null) {
            final RecyclerView.ViewHolder holder = this.recyclerView.getChildViewHolder(view);
            if (holder instanceof ContactHistoryAdapter.ViewHolder) {
                return ((ContactHistoryAdapter.ViewHolder) holder).createItemInfo();
            }
            if (holder instanceof GroupChatAdapter.MessageViewHolder) {
                return ((GroupChatAdapter.MessageViewHolder) holder).getSelectionInfo();
            }
            if (holder instanceof GroupMemberAdapter.MemberViewHolder) {
                return ((GroupMemberAdapter.MemberViewHolder) holder).getAttachment();
            }
        }
        return null;
    }
}
