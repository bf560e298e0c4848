package com.garvirio.mvp_Improved.history;

import androidx.appcompat.widget.SearchView;

final class SearchQueryListener implements SearchView.OnQueryTextListener
{
    final ContactHistoryActivity activity;
    
    SearchQueryListener( final ContactHistoryActivity activity )
    {
        this.activity = activity;
    }
    
    @Override
    public final void b( final String constraint )
    {
        activity.historyAdapter.getFilter().filter( (CharSequence) constraint.toLowerCase() );
    }
    
    @Override
    public final void a( final String s )
    {
        if( s.isEmpty() )
        {
            activity.historyAdapter.getFilter().filter( (CharSequence) null );
        }
    }
}
