/*
 * Keeps the owning history fragment's action mode in step with the selection tracker. The first
 * selection starts a mode and stores it in the owner's actionMode field. Clearing the selection
 * finishes the mode and nulls that field. Each change rewrites the title with the current count.
 */
package app.contactpicker;

import androidx.appcompat.app.AppCompatActivity;

import com.garvirio.beta.R;

import app.contacthistory.ui.HistoryActionModeCallback;
import androidx.recyclerview.selection.SelectionTracker;

    /**
     * Starts, updates and finishes the {@linkplain HistoryActionModeCallback history action mode}
     * based on the state of the selection tracker.
     */
    final class CallLogSelectionCallback extends SelectionTracker.SelectionObserver {

        final GlobalHistoryFragment owner;
        CallLogSelectionCallback(GlobalHistoryFragment owner) {
            super();
            this.owner = owner;
        }

        @Override
        public void onItemStateChanged(Object key, boolean selected) {
            // Nothing to do per selection
        }

        @Override
        public void onSelectionChanged() {
            if (owner.getActivity() != null) {
                // A mode is started only when none is stored, so later selection changes reuse the
                // open one instead of stacking new ones.
                if (GlobalHistoryFragment.getSelectionTracker(owner).hasSelection() && owner.actionMode == null) {
                    AppCompatActivity cab = (AppCompatActivity) owner.getActivity();
                    HistoryActionModeCallback actionModeCb = new HistoryActionModeCallback(owner.getActivity(),
                            GlobalHistoryFragment.getSelectionTracker(owner), (owner.historyType == HistoryKind.CALL_HISTORY));
                    owner.actionMode = cab.getDelegate().startSupportActionMode(actionModeCb);
                } else if (!GlobalHistoryFragment.getSelectionTracker(owner).hasSelection() && owner.actionMode != null) {
                    // Finishing and clearing the stored mode lets the next selection start a fresh
                    // one.
                    owner.actionMode.finish();
                    owner.actionMode = null;
                } else if (owner.actionMode != null && GlobalHistoryFragment.getSelectionTracker(owner).getSelection().size() > 0) {
                    // While a mode is open and the selection is not empty, the delete item is made
                    // visible.
                    owner.actionMode.getMenu().findItem(R.id.call_log_menu_delete).setVisible(true);
                }
            }
            if (owner.actionMode != null) {
                // Runs even when the fragment has no activity; e.g. three selected items format
                // ITEM_SELECTED with 3.
                owner.actionMode.setTitle(String.format(owner.getString(R.string.ITEM_SELECTED), GlobalHistoryFragment.getSelectionTracker(owner).getSelection().size()));
            }
        }
    }
