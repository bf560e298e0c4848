/*
 * Lists phone-number entries with a remove icon per row; the icon's click goes through
 * ContactClickListener to the handler set with setClickHandler.
 */
package app.groupchat;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.chat.menu.ItemClickListener;

import com.garvirio.android.contacts.PhoneNumberInfo;
import com.garvirio.beta.R;

import java.util.ArrayList;

public final class PhoneNumberAdapter
        extends RecyclerView.Adapter {

    private ArrayList<PhoneNumberInfo> items;

    /**
     * Package-visible so ContactClickListener can read it at click time; null until
     * setClickHandler is called.
     */
    ItemClickListener clickHandler;

    public PhoneNumberAdapter(ArrayList<PhoneNumberInfo> items) {
        this.items = items;
    }

    @Override
    public PhoneViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.group_chat_horizontal_list_item,
                        parent,
                        false);
        PhoneViewHolder viewHolder = new PhoneViewHolder(itemView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        PhoneViewHolder viewHolder = (PhoneViewHolder) holder;
        PhoneNumberInfo item = this.items.get(position);
        viewHolder.bind(item);
        // A new listener per bind keeps the icon tied to the entry this row now shows; the icon id
        // must exist in the row layout.
        viewHolder.itemView.findViewById(R.id.remove_contact_imgv).setOnClickListener(new ContactClickListener(this, item));
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    public void setClickHandler(ItemClickListener handler) {
        this.clickHandler = handler;
    }
}
