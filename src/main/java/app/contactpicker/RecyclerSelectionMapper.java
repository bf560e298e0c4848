package app.contactpicker;

import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.contacthistory.ui.HistoryListItem;
import z0.r_2;

final class RecyclerSelectionMapper extends r_2<String> {
    private final RecyclerView recyclerView;

    @Override
    public final r_2.a_2<String> a(MotionEvent event) {
        View view = this.recyclerView.findChildViewUnder(event.getX(), event.getY());
        if (view != null) {
            RecyclerView.ViewHolder viewHolder = this.recyclerView.getChildViewHolder(view);
            if (viewHolder instanceof HistoryFragment.HistoryAdapter.HistoryViewHolder) {
                HistoryFragment.HistoryAdapter.HistoryViewHolder holder = (HistoryFragment.HistoryAdapter.HistoryViewHolder) viewHolder;
                return new SelectionKey(holder.getAdapterPosition(), ((HistoryListItem) holder.adapter.fragment.entries.get(holder.getAdapterPosition())).getEntry());
            }
        }
        return null;
    }

    RecyclerSelectionMapper(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }
}
