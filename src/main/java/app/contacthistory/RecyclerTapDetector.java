package app.contacthistory;

import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.contacthistory.ui.ContactHistoryAdapter;
import app.groupchat.GroupChatAdapter;
import app.groupchat.GroupMemberAdapter;

import z0.r_2;

public final class RecyclerTapDetector extends r_2 {
    private final RecyclerView recyclerView;

    public RecyclerTapDetector(final RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    @Override
    public final r_2.a_2 a(final MotionEvent motionEvent) {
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
