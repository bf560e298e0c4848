package com.garvirio.android.activity;

import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.messages.FavoriteMessagesAdapter;
import selection.ListSelection;

final class RecyclerItemKeyProvider extends ListSelection<String> {
    private final RecyclerView recyclerView;

    RecyclerItemKeyProvider(RecyclerView recyclerView2) {
        this.recyclerView = recyclerView2;
    }

    @Override
    public final ListSelection.SelectionItem<String> getItemDetails(MotionEvent motionEvent) {
        View view = this.recyclerView.findChildViewUnder(motionEvent.getX(), motionEvent.getY());
        if (view != null) {
            RecyclerView.ViewHolder holder = this.recyclerView.getChildViewHolder(view);
            if (holder instanceof FavoriteMessagesAdapter.MessageViewHolder) {
                return ((FavoriteMessagesAdapter.MessageViewHolder) holder).getItemDetails();
            }
        }
        return null;
    }
}
