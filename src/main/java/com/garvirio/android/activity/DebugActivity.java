/*
 * Dumps stored history for inspection when its single button is pressed. It queries the history
 * cache for message, group and call history, turns each cursor row into an entry, and joins the
 * three lists in that order. It then writes a block of fields for each entry into a text view.
 * Which fields are printed, and which subclass each entry is cast to, depends on the entry's
 * numeric type.
 */
package com.garvirio.android.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.garvirio.beta.R;

import java.util.ArrayList;

import net.sqlcipher.Cursor;

import app.contacthistory.ui.CallEntry;
import app.contacthistory.ui.HistoryCache;
import app.contacthistory.ui.HistoryEntry;
import app.contacthistory.ui.MessageEntry;
import app.contactpicker.HistoryKind;
import app.model.Message2;

public class DebugActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_debug);

        // Only this button is wired, so onClick ignores any other view.
        findViewById(R.id.btn_print_all_unread_msg).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_print_all_unread_msg) {

            TextView txv_unreadMsg = findViewById(R.id.txv_unreadMsg);

            // The cache may return null; each query is read only when non-null, and each cursor is
            // closed after its last row.
            final Cursor simpleCursor = HistoryCache.getInstance().queryForType(HistoryKind.MESSAGE_HISTORY);

            ArrayList<HistoryEntry> messages = new ArrayList<>();
            if (simpleCursor != null) {
                while (simpleCursor.moveToNext()) {

                    // fromCursor builds the entry, and its getType value later picks the cast used
                    // for printing.
                    HistoryEntry me = HistoryEntry.fromCursor(simpleCursor);
                    messages.add(me);
                }
                simpleCursor.close();
            }

            final Cursor simpleCursor1 = HistoryCache.getInstance().queryForType(HistoryKind.GROUP);

            ArrayList<HistoryEntry> messages2 = new ArrayList<>();
            if (simpleCursor1 != null) {
                while (simpleCursor1.moveToNext()) {

                    HistoryEntry me = HistoryEntry.fromCursor(simpleCursor1);
                    messages2.add(me);
                }
                simpleCursor1.close();
            }

            final Cursor simpleCursor2 = HistoryCache.getInstance().queryForType(HistoryKind.CALL_HISTORY);

            ArrayList<HistoryEntry> messages3 = new ArrayList<>();
            if (simpleCursor2 != null) {
                while (simpleCursor2.moveToNext()) {

                    HistoryEntry me = HistoryEntry.fromCursor(simpleCursor2);
                    messages3.add(me);
                }
                simpleCursor2.close();
            }

            // Final order is messages, then group rows, then calls, and output follows that order.
            messages.addAll(messages2);
            messages.addAll(messages3);


            StringBuilder sb = new StringBuilder();
            for (HistoryEntry message : messages) {

                // Type 3 entries are read as Message2, and a cast throws ClassCastException if
                // such an entry is another subclass. The error code line always prints 0 for this
                // type.
                if (message.getType() == 3) {

                    sb.append(" timestamp GROUP MESSAGE : \n \n");
                    sb.append(" timestamp : ").append(message.getDate()).append("\n");
                    sb.append(" phone number : ").append(((Message2) message).getDisplayText()).append("\n");
                    sb.append(" group name  : ").append(((Message2) message).getThreadId()).append("\n");
                    sb.append(" id : ").append(message.getId()).append("\n");
                    sb.append(" messageUuid : ").append(((Message2) message).getReceiverId()).append("\n");
                    sb.append(" messageStatus : ").append(((Message2) message).getStatus()).append("\n");
                    sb.append(" AttachmentUuid : ").append(((Message2) message).getContentId()).append("\n");
                    sb.append(" errorcode :").append(0).append("\n");
                    sb.append(" AttachmentExpiration : ").append(((Message2) message).getSentAt()).append("\n");
                    sb.append(" message body : ").append(((Message2) message).getText()).append("\n");
                    sb.append(" send timestamp : ").append(((Message2) message).getCreatedAt()).append("\n");
                    sb.append("\n");
                }

                // Type 2 entries are read as MessageEntry and add read, received and send
                // timestamps.
                if (message.getType() == 2) {

                    sb.append(" timestamp MESSAGE : \n \n");
                    sb.append(" timestamp : ").append(message.getDate()).append("\n");
                    sb.append(" phone number : ").append(((MessageEntry) message).getPhoneNumber()).append("\n");
                    sb.append(" contact name : ").append(((MessageEntry) message).getContactName()).append("\n");
                    sb.append(" id : ").append(message.getId()).append("\n");
                    sb.append(" messageUuid : ").append(((MessageEntry) message).getUuid()).append("\n");
                    sb.append(" messageStatus : ").append(((MessageEntry) message).getStatus()).append("\n");
                    sb.append(" AttachmentUuid : ").append(((MessageEntry) message).getAttUuid()).append("\n");
                    sb.append(" errorcode :").append(((MessageEntry) message).getErrorCode()).append("\n");
                    sb.append(" AttachmentExpiration : ").append(((MessageEntry) message).getAdjustedTimestamp()).append("\n");
                    sb.append(" message body : ").append(((MessageEntry) message).getBody()).append("\n");
                    sb.append(" read timestamp : ").append(((MessageEntry) message).getReadTimestamp()).append("\n");
                    sb.append(" received timestamp : ").append(((MessageEntry) message).getReceivedTimestamp()).append("\n");
                    sb.append(" send timestamp : ").append(((MessageEntry) message).getSendTimestamp()).append("\n");
                    sb.append("\n");
                }

                // Type 1 entries are read as CallEntry and print only date, number, name and id.
                // Entries of any other type add nothing.
                if (message.getType() == 1) {

                    sb.append(" timestamp CALL : \n \n");
                    sb.append(" timestamp : ").append(message.getDate()).append("\n");
                    sb.append(" phone number : ").append(((CallEntry) message).getPhoneNumber()).append("\n");
                    sb.append(" contact name : ").append(((CallEntry) message).getContactName()).append("\n");
                    sb.append(" id : ").append(message.getId()).append("\n");
                    sb.append("\n");

                }

            }
            // Each press replaces the previous dump rather than appending to it.
            txv_unreadMsg.setText(sb.toString());
        }
    }
}
