/*
 * One click listener class used for three buttons on the contact history screen, chosen by the
 * mode given at construction. Mode 0 scrolls to the last message and clears the unread count, mode
 * 1 starts a contact insert, and any other mode appends a space and a marker character to the chat
 * text view.
 */
package com.garvirio.mvp_Improved.history;

import android.view.View;
import android.widget.TextView;

import com.garvirio.beta.R;

public final class ContactHistoryClickListener implements View.OnClickListener
{
    public final int mode;
    public final ContactHistoryActivity activity;
    
    public ContactHistoryClickListener( ContactHistoryActivity activity, int mode )
    {
        this.mode = mode;
        this.activity = activity;
    }
    
    @Override
    public final void onClick( View v )
    {
        int mode = this.mode;
        final ContactHistoryActivity presenter = activity;
        if( mode == 0 )
        {
            // Both steps run together in one runnable posted to the recycler view, which runs
            // after 100 ms.
            presenter.recyclerView.postDelayed( () -> { ContactHistoryActivity.scrollToLast( presenter ); ContactHistoryActivity.resetUnreadCount( presenter ); }, 100L );
        }
        else if( mode == 1 )
        {
            ContactHistoryActivity.requestContactInsert( presenter );
        }
        else
        {
            final int flag_none = ContactHistoryActivity.FLAG_NONE;
            final TextView textView = (TextView) presenter.findViewById( R.id.contact_history_chat_text_view );
            final int lineCount = textView.getLineCount();
            String s = textView.getText().toString();
            // A trailing marker is removed first, so repeated clicks keep a single marker at the
            // end: "ab" plus the marker becomes "ab " plus the marker.
            if( s.endsWith( "\u20ec" ) )
            {
                s = s.substring( 0, s.length() - 1 );
            }
            textView.setText( s.concat( " " ).concat( "\u20ec" ) );
            final int lineCount2 = textView.getLineCount();
            // The view scrolls one line only when the text now spans more than six lines and the
            // append changed the line count: going from 6 to 7 lines scrolls, staying at 8 does
            // not.
            if( lineCount2 > 6 && lineCount2 != lineCount )
            {
                textView.scrollBy( 0, textView.getLineHeight() );
            }
        }
    }
}
