/*
 * Swaps the contact history layout for the search-result bar while a view is attached to the
 * window, and swaps it back when that view is detached. On attach, the history layout is hidden,
 * the result bar is shown, and its count starts at zero. On detach, the adapter filter gets a null
 * constraint, the given layout is hidden, and the history shows again.
 */
package com.garvirio.mvp_Improved.history;

import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.garvirio.beta.R;

final class AttachStateListener implements View.OnAttachStateChangeListener
{
    final ContactHistoryActivity activity;
    final ConstraintLayout layout;
    
    AttachStateListener( final ContactHistoryActivity activity, final ConstraintLayout layout )
    {
        this.activity = activity;
        this.layout = layout;
    }
    
    @Override
    public final void onViewAttachedToWindow( final View view )
    {
        // 8 is View.GONE and 0 is View.VISIBLE.
        activity.findViewById( R.id.contact_history_message_history_layout ).setVisibility( 8 );
        activity.findViewById( R.id.searchTextOccurence_clayout ).setVisibility( 0 );
        ( (TextView) activity.findViewById( R.id.searchTextOccurenceTxv ) ).setText( (CharSequence) activity.getString( R.string.RESULT_FOUND, new Object[] { 0 } ) );
    }
    
    @Override
    public final void onViewDetachedFromWindow( final View view )
    {
        activity._contactHistoryAdapter.getFilter().filter( (CharSequence) null );
        layout.setVisibility( 8 );
        activity.findViewById( R.id.contact_history_message_history_layout ).setVisibility( 0 );
    }
}
