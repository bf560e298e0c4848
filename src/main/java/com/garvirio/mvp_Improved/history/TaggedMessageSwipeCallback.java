/*
 * Swipe handling for the contact history list. A left swipe on an eligible message fills the
 * tagged-message container with that message's text or attachment name and with its sender.
 * getSwipeDirs decides for each row whether it may be swiped. onChildDraw paints a background
 * strip and the divider drawable behind the moving row. onSwiped reads the entry from the
 * activity's adapter, then notifies that row changed. Rows cannot be moved.
 */
package com.garvirio.mvp_Improved.history;

import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.garvirio.android.PrivateDroidApplication;
import com.garvirio.beta.R;

import app.contacthistory.ui.HistoryEntry;
import app.contacthistory.ui.MessageEntry;

import app.core.NetworkUtils;
import app.core.ThemeUtils;

import app.upload.TransferDatabase;


final class TaggedMessageSwipeCallback extends ItemTouchHelper.SimpleCallback
{
    /**
     * Filled with the theme's primary background colour, resolved once at construction; its bounds
     * are set again on every draw.
     */
    private final ColorDrawable background;
    final Drawable divider;
    final ContactHistoryActivity activity;
    
    TaggedMessageSwipeCallback( final ContactHistoryActivity contactHistoryActivity, final Drawable divider )
    {
        // No drag directions and LEFT as the only swipe direction, so the default from
        // getSwipeDirs is left only.
        super( 0, ItemTouchHelper.LEFT );
        this.activity = contactHistoryActivity;
        this.divider = divider;
        this.background = new ColorDrawable( this.activity.getResources().getColor( ThemeUtils.resolveAttribute( this.activity.getApplicationContext(), R.attr.primary_color_background ) ) );
    }
    
    @Override
    public final boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target)
    {
        return false;
    }
    
    @Override
    public final int getSwipeDirs( final RecyclerView recyclerView, final RecyclerView.ViewHolder viewHolder )
    {
        final int n = viewHolder.getAdapterPosition();
        final HistoryEntry historyEntry = TaggedMessageSwipeCallback.this.activity._contactHistoryAdapter.getItem(n);
        // Type 1 entries cannot be swiped; entries of any other type are treated as MessageEntry.
        if( historyEntry.getType() == 1 )
        {
            return 0;
        }
        final MessageEntry messageEntry = (MessageEntry) historyEntry;
        // Swiping is allowed only for a message whose status is not final and whose MIME type
        // matches none of the six group-event types, compared without regard to case.
        if( !messageEntry.isFinalStatus() && !messageEntry.getMimeType().equalsIgnoreCase( "application/vnd.privatewave.message_group_added_person" ) && !messageEntry.getMimeType().equalsIgnoreCase( "application/vnd.privatewave.message_group_deleted_person" ) && !messageEntry.getMimeType().equalsIgnoreCase( "application/vnd.privatewave.message_groupchat_deleted" ) && !messageEntry.getMimeType().equalsIgnoreCase( "application/vnd.privatewave.message_group_Admin_changed" ) && !messageEntry.getMimeType().equalsIgnoreCase( "application/vnd.privatewave.message_group_user_left" ) && !messageEntry.getMimeType().equalsIgnoreCase( "application/vnd.privatewave.message_group_created" ) )
        {
            return super.getSwipeDirs( recyclerView, viewHolder );
        }
        return 0;
    }
    
    @Override
    public final void onChildDraw( final Canvas c, final RecyclerView recyclerView, final RecyclerView.ViewHolder viewHolder, final float n, final float n2, final int n3, final boolean b )
    {
        super.onChildDraw( c, recyclerView, viewHolder, n, n2, n3, b );
        final View itemView = viewHolder.itemView;
        final int n4 = viewHolder.getAdapterPosition();
        final HistoryEntry historyEntry = TaggedMessageSwipeCallback.this.activity._contactHistoryAdapter.getItem(n4);
        // The inset from the row edge is half of the row height minus the drawable height: a 100
        // px row and a 24 px drawable give 38 px. Sent messages add the start-margin dimension on
        // top of that.
        int marginStart = ( itemView.getHeight() - this.divider.getIntrinsicHeight() ) / 2;
        if( !historyEntry.isReceived() )
        {
            marginStart += (int) PrivateDroidApplication.getContext().getResources().getDimension( R.dimen.single_row_start_margin_modern );
        }
        final int n5 = itemView.getTop();
        // y centres the drawable vertically between the row's current top and bottom.
        final int y = ( itemView.getHeight() - this.divider.getIntrinsicHeight() ) / 2 + n5;
        final int top2 = this.divider.getIntrinsicHeight() + y;
        // n is the horizontal swipe offset: positive means the row moves right, negative means
        // left, and zero means no offset.
        if( n > 0.0f )
        {
            final int left = itemView.getLeft() + marginStart;
            final int right = itemView.getLeft() + marginStart + this.divider.getIntrinsicWidth();
            this.divider.setBounds( left, y, right, top2 );
            // On a right swipe, the background runs from the row's left edge to 20 px past the
            // swipe distance.
            this.background.setBounds( itemView.getLeft(), itemView.getTop(), itemView.getLeft() + (int) n + 20, itemView.getBottom() );
        }
        else if( n < 0.0f )
        {
            final int left = itemView.getRight() - marginStart - this.divider.getIntrinsicWidth();
            final int right = itemView.getRight() - marginStart;
            this.divider.setBounds( left, y, right, top2 );
            // On a left swipe, the background starts 20 px beyond the swipe distance and stops 30
            // px short of the right edge: right edge 1080 and n -200 give 860 to 1050.
            this.background.setBounds( itemView.getRight() + (int) n - 20, itemView.getTop(), itemView.getRight() - 30, itemView.getBottom() );
        }
        else
        {
            // With no offset, the background gets empty bounds and draws nothing; the divider
            // keeps the bounds it had before.
            this.background.setBounds( 0, 0, 0, 0 );
        }
        // Both are drawn after super.onChildDraw, which has already translated the row view.
        this.background.draw( c );
        this.divider.draw( c );
    }
    
    @Override
    public final void onSwiped( RecyclerView.ViewHolder viewHolder, int direction )
    {
        final int n = viewHolder.getAdapterPosition();
        // The tagged container is made visible (0 is View.VISIBLE) before its fields are filled.
        TaggedMessageSwipeCallback.this.activity.findViewById( R.id.tagged_message_container_ll).setVisibility(0 );
        final TextView textView = (TextView) TaggedMessageSwipeCallback.this.activity.findViewById( R.id.tagged_message_body );
        final TextView textView2 = (TextView) TaggedMessageSwipeCallback.this.activity.findViewById( R.id.tagged_message_contact_name );
        final MessageEntry messageEntry = (MessageEntry) TaggedMessageSwipeCallback.this.activity._contactHistoryAdapter.getItem(n);
        String body = "";
        // An attachment message shows the display_name column of the first transfer row found by
        // its UUID; if nothing is found or the lookup throws, the body stays empty.
        if( messageEntry.getAttUuid() != null )
        {
            Cursor query = null;
            try
            {
                query = TransferDatabase.getInstance().queryByKey( messageEntry.getAttUuid() );
                if( query != null && query.moveToFirst() && query.moveToFirst() )
                {
                    body = query.getString( query.getColumnIndexOrThrow( "display_name" ) );
                }
            }
            catch( Exception ex )
            {
            }
            finally
            {
                // The cursor is closed in finally whenever it was opened and is not already
                // closed.
                if( query != null && !query.isClosed() )
                {
                    query.close();
                }
            }
        }
        else
        {
            body = messageEntry.getBody();
        }
        String address;
        // A received message names its sender's number; a sent one uses the device's own number.
        if( messageEntry.isReceived() )
        {
            address = messageEntry.getPhoneNumber();
        }
        else
        {
            address = NetworkUtils.getOwnNumber();
        }
        textView.setText( (CharSequence) body );
        // The raw address is kept in the name view's tag, while its text shows the adapter's
        // display name for that address.
        textView2.setTag( (Object) address );
        textView2.setText( (CharSequence) TaggedMessageSwipeCallback.this.activity._contactHistoryAdapter.getDisplayName( address, true ) );
        // Notifying that the row changed makes the adapter rebind it, so the swiped row is drawn
        // again at its list position.
        TaggedMessageSwipeCallback.this.activity._contactHistoryAdapter.notifyItemChanged(n );
    }
}
