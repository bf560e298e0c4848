/*
 * Tells the selection library which list item a touch lands on. It finds the child view under the
 * event's coordinates and asks that view's holder for the item details.
 */
package com.garvirio.android.activity;

import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.messages.FavoriteMessagesAdapter;
import androidx.recyclerview.selection.ItemDetailsLookup;

final class RecyclerItemKeyProvider extends ItemDetailsLookup<String> {
    private final RecyclerView recyclerView;

    RecyclerItemKeyProvider(RecyclerView recyclerView2) {
        this.recyclerView = recyclerView2;
    }

    @Override
    public final ItemDetailsLookup.ItemDetails<String> getItemDetails(MotionEvent motionEvent) {
        View view = this.recyclerView.findChildViewUnder(motionEvent.getX(), motionEvent.getY());
        if (view != null) {
            RecyclerView.ViewHolder holder = this.recyclerView.getChildViewHolder(view);
            // Only FavoriteMessagesAdapter.MessageViewHolder supplies details. Touches on empty
            // space or on other holders return null, which the library treats as touching no item.
            if (holder instanceof FavoriteMessagesAdapter.MessageViewHolder) {
                return ((FavoriteMessagesAdapter.MessageViewHolder) holder).getItemDetails();
            }
        }
        return null;
    }
}
