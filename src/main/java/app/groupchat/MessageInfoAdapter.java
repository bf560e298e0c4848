/*
 * Lists events with a title and one formatted timestamp, the kind of timestamp fixed by the type
 * given to the constructor. updateMessage copies new start, end and creation times onto matching
 * events and refreshes those rows.
 */
package app.groupchat;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.model.Event;

import com.garvirio.beta.R;

import java.text.DateFormat;
import java.util.ArrayList;

public final class MessageInfoAdapter
        extends RecyclerView.Adapter {

    private ArrayList<Event> messages;
    /**
     * 5 shows the end time, 6 the start time, 7 the creation time; any other value leaves the
     * timestamp empty.
     */
    private int timestampType;

    static final class MessageInfoViewHolder
            extends RecyclerView.ViewHolder {

        TextView nameView;
        TextView timestampView;
        ImageView iconView;

        MessageInfoViewHolder(View view) {
            super(view);
            this.nameView = (TextView) view.findViewById(R.id.contact_name_txv);
            this.timestampView = (TextView) view.findViewById(R.id.message_tstamp_txv);
            this.iconView = (ImageView) view.findViewById(R.id.contact_icon_imgv);
        }
    }

    public MessageInfoAdapter(ArrayList<Event> messages, int type) {
        setHasStableIds(true);
        this.messages = messages;
        this.timestampType = type;
    }

    /**
     * An event matches on equal serial and equal subtitle; every match is updated and refreshed,
     * not only the first, and no match changes nothing. Stored events must have a non-null
     * subtitle.
     */
    public void updateMessage(Event message) {
        for (int i = 0; i <= this.messages.size() - 1; ++i) {
            Event value = this.messages.get(i);

            if (value.getSerial() == message.getSerial() && value.getSubtitle().equals(message.getSubtitle())) {
                value.setStartedAt(message.getStartedAt());
                value.setEndedAt(message.getEndedAt());
                value.setCreatedAt(message.getCreatedAt());
                notifyItemChanged(i);
            }
        }
    }

    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        MessageInfoViewHolder viewHolder = (MessageInfoViewHolder) holder;
        if(this.messages != null) {
            Event event = this.messages.get(position);
            viewHolder.nameView.setText(event.getTitle());
            // Cleared first so a recycled row shows no old time when the chosen timestamp is null
            // or the type is unknown.
            viewHolder.timestampView.setText(null);

            switch (this.timestampType) {
                case 5: {
                    if (event.getEndedAt() != null) {
                        // Formatted in the default locale's date and time style.
                        viewHolder.timestampView.setText(DateFormat.getDateTimeInstance().format(event.getEndedAt()));
                    }
                    break;
                }
                case 6: {
                    if (event.getStartedAt() != null) {
                        viewHolder.timestampView.setText(DateFormat.getDateTimeInstance().format(event.getStartedAt()));
                    }
                    break;
                }
                // Last case, so it needs no break.
                case 7: {
                    if (event.getCreatedAt() != null) {
                        viewHolder.timestampView.setText(DateFormat.getDateTimeInstance().format(event.getCreatedAt()));
                    }
                }
            }
            viewHolder.itemView.requestLayout();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.group_message_info_row,
                        parent,
                        false);

        return new MessageInfoViewHolder(itemView);
    }

    @Override
    public int getItemCount() {
        return this.messages.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an id follows the row, not the event.
        return position;
    }
}
