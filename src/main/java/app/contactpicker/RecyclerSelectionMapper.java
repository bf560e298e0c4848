/*
 * Maps a touch on the history list to selection details by finding the child view under the event
 * and wrapping its adapter position and history entry in a SelectionKey.
 */
package app.contactpicker;

import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.contacthistory.ui.HistoryRow;
import androidx.recyclerview.selection.ItemDetailsLookup;

final class RecyclerSelectionMapper extends ItemDetailsLookup<String> {
    private final RecyclerView recyclerView;

    @Override
    public final ItemDetailsLookup.ItemDetails<String> getItemDetails(MotionEvent event) {
        View view = this.recyclerView.findChildViewUnder(event.getX(), event.getY());
        if (view != null) {
            RecyclerView.ViewHolder viewHolder = this.recyclerView.getChildViewHolder(view);
            // Only history rows are selectable, and touches on empty space or other holders return
            // null, meaning no item.
            if (viewHolder instanceof GlobalHistoryFragment.HistoryAdapter.HistoryViewHolder) {
                GlobalHistoryFragment.HistoryAdapter.HistoryViewHolder holder = (GlobalHistoryFragment.HistoryAdapter.HistoryViewHolder) viewHolder;
                // The entry is read from the fragment's shared list at the holder's current
                // adapter position.
                return new SelectionKey(holder.getAdapterPosition(), ((HistoryRow) holder.adapter.fragment.entries.get(holder.getAdapterPosition())).getEntry());
            }
        }
        return null;
    }

    RecyclerSelectionMapper(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }
}
