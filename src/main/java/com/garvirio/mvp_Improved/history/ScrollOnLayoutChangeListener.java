/*
 * Reacts when the bottom edge of the watched view moves up by posting a MultiTargetRunnable with
 * argument 1 to the recycler view, to run after 100 ms.
 */
package com.garvirio.mvp_Improved.history;

import android.view.View;

import app.listeners.MultiTargetRunnable;

public final class ScrollOnLayoutChangeListener implements View.OnLayoutChangeListener
{
    public final ContactHistoryActivity activity;
    
    public ScrollOnLayoutChangeListener( ContactHistoryActivity activity )
    {
        this.activity = activity;
    }
    
    @Override
    public final void onLayoutChange( View v, int left, int top, int right, final int bottom, int oldLeft, int oldTop, int oldRight, final int oldBottom )
    {
        final ContactHistoryActivity presenter = activity;
        final int n = bottom;
        final int n2 = oldBottom;
        // Only a bottom smaller than before triggers the post: bottom 1200 after 1800 posts, while
        // an equal or larger bottom does nothing.
        if( n < n2 )
        {
            presenter.recyclerView.postDelayed( new MultiTargetRunnable( presenter, 1 ), 100L );
        }
        else
        {
            final int flag_none = ContactHistoryActivity.FLAG_NONE;
            presenter.getClass();
        }
    }
}
