package app.messages;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import app.contacthistory.ui.HistoryEntry;
import app.contacthistory.ui.MessageEntry;
import app.contactpicker.HistoryKind;
import app.model.Message2;

import com.garvirio.android.activity.GroupChatActivity;
import com.garvirio.mvp_Improved.history.ContactHistoryActivity;

// "Go to message": opens the chat of a favourite message at that message.
final class IntegerSettingEntry implements View.OnClickListener {
    private final FavoriteMessagesAdapter.MessageViewHolder holder;
    private final String uuid;
    private final boolean isGroupMessage;
    private final HistoryEntry item;

    IntegerSettingEntry(FavoriteMessagesAdapter.MessageViewHolder holder, String uuid, boolean isGroupMessage, HistoryEntry item) {
        this.holder = holder;
        this.uuid = uuid;
        this.isGroupMessage = isGroupMessage;
        this.item = item;
    }

    @Override
    public void onClick(View view) {
        Context context = holder.itemView.getContext();
        Intent intent;
        if (isGroupMessage) {
            Message2 message = (Message2) item;
            intent = new Intent(context, GroupChatActivity.class);
            intent.putExtra("id", message.getTimestamp());
            intent.putExtra("name", message.getThreadId());
        } else {
            MessageEntry entry = (MessageEntry) item;
            intent = new Intent(context, ContactHistoryActivity.class);
            intent.putExtra("HISTORY_TYPE", HistoryKind.MESSAGE_HISTORY);
            intent.putExtra("PHONE_NUMBER", entry.getPhoneNumber());
            intent.putExtra("CONTACT_NAME", entry.getContactName());
        }
        intent.putExtra("UUID", uuid);
        context.startActivity(intent);
    }
}
