// Stand-in for the touch handling of androidx.recyclerview.selection (recyclerview-selection is not served):
// a long press on a row selects it; while a selection exists a tap toggles the row; else a tap activates it.
package androidx.recyclerview.selection;

import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

final class TouchInputHandler<K> extends GestureDetector.SimpleOnGestureListener
        implements RecyclerView.OnItemTouchListener {
    private final DefaultSelectionTracker<K> tracker;
    private final ItemDetailsLookup<K> detailsLookup;
    private final OnItemActivatedListener<K> activatedListener;
    private final GestureDetector detector;

    TouchInputHandler(RecyclerView recyclerView, DefaultSelectionTracker<K> tracker,
            ItemDetailsLookup<K> detailsLookup, OnItemActivatedListener<K> activatedListener) {
        this.tracker = tracker;
        this.detailsLookup = detailsLookup;
        this.activatedListener = activatedListener;
        this.detector = new GestureDetector(recyclerView.getContext(), this);
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        detector.onTouchEvent(e);
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        detector.onTouchEvent(e);
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    @Override
    public void onLongPress(MotionEvent e) {
        ItemDetailsLookup.ItemDetails<K> item = detailsLookup.getItemDetails(e);
        if (item != null && item.getSelectionKey() != null
                && tracker.canSetStateAtPosition(item.getPosition(), true)) {
            tracker.select(item.getSelectionKey());
        }
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        ItemDetailsLookup.ItemDetails<K> item = detailsLookup.getItemDetails(e);
        if (item == null || item.getSelectionKey() == null) {
            return false;
        }
        K key = item.getSelectionKey();
        if (tracker.hasSelection()) {
            if (tracker.isSelected(key)) {
                tracker.deselect(key);
            } else if (tracker.canSetStateAtPosition(item.getPosition(), true)) {
                tracker.select(key);
            }
            return true;
        }
        return activatedListener != null && activatedListener.onItemActivated(item, e);
    }
}
