/*
 * Links the search view to the history adapter's filter: a submit filters by the lower-cased
 * query, and clearing the text resets the filter with a null constraint.
 */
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
    public final boolean onQueryTextSubmit( final String constraint )
    {
        activity._contactHistoryAdapter.getFilter().filter( (CharSequence) constraint.toLowerCase() );
        // Returning false lets SearchView carry out its default submit handling as well.
        return false;
    }
    
    @Override
    public final boolean onQueryTextChange( final String s )
    {
        // Typing does not filter; only an empty query acts here, so results change only on submit
        // or clear.
        if( s.isEmpty() )
        {
            activity._contactHistoryAdapter.getFilter().filter( (CharSequence) null );
        }
        return false;
    }
}
