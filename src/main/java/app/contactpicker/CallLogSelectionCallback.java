package app.contactpicker;

import androidx.appcompat.app.AppCompatActivity;

import com.garvirio.beta.R;

import app.contacthistory.ui.HistoryActionModeCallback;
import z0.p0_2;

    /**
     * Starts, updates and finishes the {@linkplain HistoryActionModeCallback history action mode}
     * based on the state of the selection tracker.
     */
    final class CallLogSelectionCallback extends p0_2.b_2 {

        final GlobalHistoryFragment owner;
        CallLogSelectionCallback(GlobalHistoryFragment owner) {
            super();
            this.owner = owner;
        }

        @Override
        public void a(Object key, boolean selected) {
            // Nothing to do per selection
        }

        @Override
        public void b() {
            if (owner.getActivity() != null) {
                if (GlobalHistoryFragment.getSelectionTracker(owner).h() && owner.actionMode == null) {
                    AppCompatActivity cab = (AppCompatActivity) owner.getActivity();
                    HistoryActionModeCallback actionModeCb = new HistoryActionModeCallback(owner.getActivity(),
                            GlobalHistoryFragment.getSelectionTracker(owner), (owner.historyType == HistoryKind.CALL_HISTORY));
                    owner.actionMode = cab.getDelegate().startSupportActionMode(actionModeCb);
                } else if (!GlobalHistoryFragment.getSelectionTracker(owner).h() && owner.actionMode != null) {
                    owner.actionMode.finish();
                    owner.actionMode = null;
                } else if (owner.actionMode != null && GlobalHistoryFragment.getSelectionTracker(owner).g().size() > 0) {
                    owner.actionMode.getMenu().findItem(R.id.call_log_menu_delete).setVisible(true);
                }
            }
            if (owner.actionMode != null) {
                owner.actionMode.setTitle(String.format(owner.getString(R.string.ITEM_SELECTED), GlobalHistoryFragment.getSelectionTracker(owner).g().size()));
            }
        }
    }
