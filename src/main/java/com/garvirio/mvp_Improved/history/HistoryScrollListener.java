package com.garvirio.mvp_Improved.history;

import androidx.recyclerview.widget.RecyclerView;

import com.garvirio.beta.R;

/**
 * Hides the unread-messages badge and resets the unread count whenever a scroll leaves the history
 * list at its bottom, as judged by the activity's isAtBottom.
 */
final class HistoryScrollListener extends RecyclerView.OnScrollListener
{
    final ContactHistoryActivity activity;
    
    HistoryScrollListener( final ContactHistoryActivity activity )
    {
        this.activity = activity;
    }
    
    @Override
    public final void onScrolled( final RecyclerView recyclerView, final int dx, final int dy )
    {
        // This runs on every scroll callback, so the hide and the reset repeat for each scroll
        // event while the list is at the bottom.
        if( activity.isAtBottom() )
        {
            activity.findViewById( R.id.clayout_unread_msg ).setVisibility( 8 );
            ContactHistoryActivity.resetUnreadCount(activity);
        }
    }
}
