/*
 * Shows group conversations, each row with title, participant list and a group image that depends
 * on connectivity. Conversations are keyed by timestamp: addGroup skips a timestamp already
 * present and removeGroup deletes by it. Row clicks go through listener objects built during bind
 * and end at the ItemClickListener from setClickHandler, which must be set before the user can
 * click.
 */
package app.groupchat;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.chat.menu.ItemClickListener;
import app.core.ActionType;
import app.core.ThemeUtils;
import app.invite.NetworkMonitor;
import app.model.Conversation;
import app.upload.RotateClickListener;
import app.wizard.callbacks.NavigateToMainClickListener;

import com.garvirio.android.PrivateDroidApplication;
import com.garvirio.beta.R;

import java.util.ArrayList;
import java.util.Iterator;

public final class GroupListAdapter
        extends RecyclerView.Adapter{

    /**
     * Backing list shared with the caller; addGroup and removeGroup change it in place.
     */
    private ArrayList<Conversation> groups;
    private ItemClickListener clickHandler;

    /**
     * Null until setChatMode is called; only FORWARD_MESSAGE changes behaviour, by muting
     * onSelectClick.
     */
    private ActionType chatMode;

    public GroupListAdapter(ArrayList<Conversation> groups) {
        setHasStableIds(true);
        this.groups = groups;
    }

    /**
     * Appends only when no conversation has the same timestamp. The loop counts entries before a
     * match, so with no match position ends at the list size, which is the index the add uses:
     * with three groups and no match, position is 3 and item 3 is inserted.
     */
    public void addGroup(Conversation group) {
        int position = 0;
        boolean found = false;
        for (Conversation conversation : this.groups) {
            if(conversation.getTimestamp() == group.getTimestamp()){
                found = true;
                break;
            }
            ++position;
        }
        //add Group if is not present
        if (!found) {
            this.groups.add(group);
            notifyItemInserted(position);
        }
    }

    /**
     * Removes the first conversation whose timestamp equals id and refreshes the whole list; an
     * unknown id changes nothing and sends no notification.
     */
    public void removeGroup(long id) {
        for (Iterator<Conversation> iter = groups.iterator(); iter.hasNext(); ) {
            Conversation conversation = iter.next();
            if(conversation.getTimestamp() == id ) {
                iter.remove();
                notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Forwards the click to the handler except in FORWARD_MESSAGE mode, where it does nothing.
     */
    public static void onSelectClick(GroupListAdapter adapter,Conversation item,View v) {
        if(adapter.chatMode != ActionType.FORWARD_MESSAGE) {
            adapter.clickHandler.onItemClicked(v,item);
        }
    }

    public static void onDetailClick(GroupListAdapter adapter,Conversation item,View v) {
        adapter.clickHandler.onItemClicked(v,item);
    }

    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        GroupViewHolder viewHolder = (GroupViewHolder) holder;
        if(this.groups != null) {
            Conversation item = this.groups.get(position);;
            viewHolder.nameView.setText(item.getTitle());
            viewHolder.participantsView.setText(item.getParticipants().toString());
            // New listeners are built on every bind so a recycled row acts on the conversation it
            // now shows.
            viewHolder.iconView.setOnClickListener(new RotateClickListener(1,this,item));
            viewHolder.itemView.requestLayout();
            viewHolder.itemView.setOnClickListener(new NavigateToMainClickListener(2,this,item));

             // Connectivity is read at bind time, so the image only changes when the row is
             // rebound.
             if(NetworkMonitor.hasNetworkConnection()) {
                 viewHolder.groupImageView.setImageResource(ThemeUtils.resolveAttribute(PrivateDroidApplication.getContext(), R.attr.groupchatgeneric));
             } else {
                 viewHolder.groupImageView.setImageResource(ThemeUtils.resolveAttribute(PrivateDroidApplication.getContext(), R.attr.groupchatgeneric_no_network));
             }

        }

    }

    public GroupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView;
        // The theme picks one of two row layouts; both must define the four ids that
        // GroupViewHolder looks up.
        if (ThemeUtils.isModernTheme() == false){
             itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.group_list_single_row_original,
                            parent,
                            false);
        }  else {
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.group_list_single_row_modern,
                            parent,
                            false);
        }
        GroupViewHolder viewHolder = new GroupViewHolder(itemView);   
        return viewHolder;
    }

    @Override
    public int getItemCount() {
        return this.groups.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setChatMode(ActionType chatMode) {
        this.chatMode = chatMode;
    }

    public void setClickHandler(ItemClickListener handler) {
        this.clickHandler = handler;
    }

    public final class GroupViewHolder
            extends RecyclerView.ViewHolder {

        TextView nameView;
        TextView participantsView;
        ImageView iconView;
        ImageView groupImageView;

        GroupViewHolder(View view) {
            super(view);
            nameView = (TextView) view.findViewById(R.id.group_name_txv);
            iconView = (ImageView) view.findViewById(R.id.group_info_imgv);
            groupImageView = (ImageView) view.findViewById(R.id.group_image_cimv);
            participantsView = (TextView) view.findViewById(R.id.group_partecipant_txv);
        }
    }

}
