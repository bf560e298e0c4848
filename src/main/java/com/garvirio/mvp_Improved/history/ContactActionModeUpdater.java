/*
 * Keeps the activity's contextual action mode in step with its selection tracker. It starts the
 * mode on the first selection, finishes it when the selection empties, and otherwise refreshes its
 * menu, with the activity's actionMode field as the shared state.
 */
package com.garvirio.mvp_Improved.history;

import com.garvirio.beta.R;

import app.contacthistory.ContactHistoryActionModeCallback;

import androidx.recyclerview.selection.SelectionTracker;

final class ContactActionModeUpdater extends SelectionTracker.SelectionObserver
{
    final ContactHistoryActivity activity;

    @Override
    public final void onSelectionChanged()
    {
        // A mode is started only when none is running, so repeated selection callbacks do not open
        // a second one.
        if (activity.tracker.hasSelection() && activity.actionMode == null)
        {
            ContactHistoryActivity contacthistoryactivity = activity;
            ContactHistoryActionModeCallback contacthistoryactionmodecallback = new ContactHistoryActionModeCallback(contacthistoryactivity, contacthistoryactivity.tracker);
            contacthistoryactivity.actionMode = contacthistoryactivity.getDelegate().startSupportActionMode(contacthistoryactionmodecallback);
        } else
        if (!activity.tracker.hasSelection() && activity.actionMode != null)
        {
            activity.actionMode.finish();
            // Reset so that the next selection starts a fresh mode.
            activity.actionMode = null;
            return;
        } else
        if (activity.actionMode != null)
        {
            ContactHistoryActivity.updateMenuFavoriteItems(activity);
            activity.actionMode.invalidate();
            // Here the selection is non-empty, so any size other than exactly one hides the info
            // and forward items; they are hidden after invalidate() is called.
            if (activity.tracker.getSelection().size() != 1)
            {
                activity.actionMode.getMenu().findItem(R.id.contact_history_context_menu_info).setVisible(false);
                activity.actionMode.getMenu().findItem(R.id.contact_history_context_menu_forward).setVisible(false);
                return;
            }
        }
    }

    ContactActionModeUpdater(ContactHistoryActivity contacthistoryactivity)
    {
        super();
        activity = contacthistoryactivity;
    }
}
