package p8;

import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.selection.ItemDetailsLookup;
import androidx.recyclerview.widget.RecyclerView;

import app.contactpicker2.ContactPickerAdapter;

public final class ContactDetailsLookup extends ItemDetailsLookup<String> {
    private final RecyclerView recyclerView;

    public ContactDetailsLookup(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    @Override
    public ItemDetails<String> getItemDetails(MotionEvent event) {
        View view = recyclerView.findChildViewUnder(event.getX(), event.getY());
        if (view != null) {
            RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(view);
            if (holder instanceof ContactPickerAdapter.ContactRowHolder) {
                return ((ContactPickerAdapter.ContactRowHolder) holder).createSelectionKey();
            }
        }
        return null;
    }
}
