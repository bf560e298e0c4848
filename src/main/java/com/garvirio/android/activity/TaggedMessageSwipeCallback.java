/*
 * Lets the user swipe a group chat message left to quote it as a reply. A finished swipe fills the
 * tagged-message bar with the quoted body and sender name, and stores the sender's id in the name
 * view's tag. While a row is being swiped, the theme background color and an icon are drawn behind
 * it. Group event messages cannot be swiped, and items are never moved.
 */
package com.garvirio.android.activity;

import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.contacthistory.ui.HistoryEntry;
import app.core.NetworkUtils;
import app.core.ThemeUtils;
import app.model.Message2;
import app.upload.TransferDatabase;

import com.garvirio.android.PrivateDroidApplication;
import com.garvirio.beta.R;

/**
 * swipe callback di listener associato alla reyclerview;
 */

final class TaggedMessageSwipeCallback extends ItemTouchHelper.SimpleCallback {

    private final ColorDrawable background;
    final GroupChatActivity activity;
    final Drawable icon;

    TaggedMessageSwipeCallback(GroupChatActivity activity, Drawable drawable) {

        // No drag directions and left swipe only.
        super(0, ItemTouchHelper.LEFT);

        this.activity = activity;

        this.icon = drawable;

        this.background = new ColorDrawable(activity.getResources()
                .getColor(ThemeUtils.resolveAttribute(activity.getApplicationContext(), R.attr.primary_color_background)));
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

        final int position = viewHolder.getAdapterPosition();

        activity.findViewById(R.id.tagged_message_container_ll).setVisibility(View.VISIBLE);

        TextView replyMessageTextView = (TextView) activity.findViewById(R.id.tagged_message_body);
        TextView replyMessageContactName = (TextView) activity.findViewById(R.id.tagged_message_contact_name);

        final HistoryEntry entry = activity.chatAdapter
                .getItem(position);
        // Every swipeable item is cast to Message2; getSwipeDirs makes the same assumption.
        final Message2 message = (Message2) entry;

        String replyBody, receiverUuid;
        Cursor cursor = null;

        // A message with content uses the transfer record's display name as the quoted text; a
        // missing row or any failed query gives an empty quote, and the cursor is closed in every
        // case.
        if (message.getContentId() != null) {
            try {
                cursor = TransferDatabase.getInstance().queryByKey(message.getContentId());
                if (cursor != null && cursor.moveToFirst()) {
                    if (cursor.moveToFirst()) {
                        replyBody = cursor.getString(cursor.getColumnIndexOrThrow("display_name"));
                    } else {
                        replyBody = "";
                    }
                } else {
                    replyBody = "";
                }
            } catch (Exception e) {
                replyBody = "";
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        } else {
            replyBody = message.getText();
        }
        // Received messages take the sender from the message display text and the user's own
        // messages use the local number; that id is then turned into a display name for the bar.
        if (entry.isReceived()) {
            receiverUuid = message.getDisplayText();
        } else {
            receiverUuid = NetworkUtils.getOwnNumber();
        }
        replyMessageTextView.setText(replyBody);
        String groupName = activity.chatAdapter.getDisplayName(receiverUuid, true);
        replyMessageContactName.setTag(receiverUuid);
        replyMessageContactName.setText(groupName);

        // Notifying the change rebinds the swiped row, so it is drawn in place again instead of
        // staying swiped out.
        activity.chatAdapter.notifyItemChanged(position);

    }

    @Override
    public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        int position = viewHolder.getAdapterPosition();
        Message2 message = (Message2) activity.chatAdapter.getItem(position);
        // Content types for group events (member added or removed, admin changed, group created or
        // deleted, user left) return 0, which turns swiping off; the content type must not be
        // null.
        if(message.getContentType().equalsIgnoreCase("application/vnd.privatewave.message_group_added_person")||
                message.getContentType().equalsIgnoreCase("application/vnd.privatewave.message_group_deleted_person")||
                        message.getContentType().equalsIgnoreCase("application/vnd.privatewave.message_groupchat_deleted")||
                                message.getContentType().equalsIgnoreCase("application/vnd.privatewave.message_group_Admin_changed")||
                                        message.getContentType().equalsIgnoreCase("application/vnd.privatewave.message_group_user_left")||
                                        message.getContentType().equalsIgnoreCase("application/vnd.privatewave.message_group_created")) {
            return 0;
        }else{
        return super.getSwipeDirs(recyclerView, viewHolder);
        }
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public void onChildDraw(Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {


        // The default drawing applies the row's translation first.
        super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        int position = viewHolder.getAdapterPosition();
        final HistoryEntry entry = activity.chatAdapter
                .getItem(position);

        View itemView = viewHolder.itemView;

        // The horizontal icon margin equals half the spare height, plus a start margin for sent
        // messages; a 120 pixel row with a 48 pixel icon gives 36.
        int iconMargin = (itemView.getHeight() - icon
                .getIntrinsicHeight()) / 2;
        if (!entry.isReceived()) {
            iconMargin += (int) PrivateDroidApplication.getContext().getResources().getDimension(R.dimen.single_row_start_margin_modern);
        }

        // These are the icon's vertical edges: the row top plus half the spare height, then that
        // plus the icon height, so a row top of 200 gives 236 and 284.
        int iconLeftIn = itemView.getTop() + (itemView.getHeight() - icon
                .getIntrinsicHeight()) / 2;
        int iconRightIn = iconLeftIn + icon
                .getIntrinsicHeight();

        // On a right swipe the background ends at left minus 30 plus dX plus 20, which is 10
        // pixels short of the row's shifted left edge.
        if (dX > 0) {     // right
            int bounds_right_left = itemView.getLeft() + iconMargin;
            int bounds_right_right = bounds_right_left + icon
                    .getIntrinsicWidth();
            icon.setBounds(bounds_right_left, iconLeftIn, bounds_right_right, iconRightIn);
            background.setBounds(itemView
                    .getLeft(), itemView.getTop(), itemView
                    .getLeft() - 30 + (int) dX + 20, itemView.getBottom());
        } else if (dX < 0) {  // left
            // On a left swipe the background starts 20 pixels before the row's shifted edge, so a
            // right edge of 1080 with dX -300 gives 760.
            int bounds_left_left = itemView.getRight() - iconMargin - icon
                    .getIntrinsicWidth();
            int bounds_left_right = itemView.getRight() - iconMargin;
            icon.setBounds(bounds_left_left, iconLeftIn, bounds_left_right, iconRightIn);
            background.setBounds(itemView.getRight() + (int) dX - 20, itemView
                    .getTop(), itemView.getRight(), itemView.getBottom());

        } else {
            // With no offset the background collapses to nothing, but the icon keeps its last
            // bounds and is still drawn.
            background.setBounds(0, 0, 0, 0);
        }

        background.draw(canvas);
        icon.draw(canvas);
    }
}
