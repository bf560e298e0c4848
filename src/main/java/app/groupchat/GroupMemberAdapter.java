/*
 * Lists group members with name and domain, plus row controls that depend on the permissions value
 * and the canRemove flag. With permissions 1 a row may show the menu button, admin view and
 * revoked view and gets an action listener unless it is the device's own number; otherwise only
 * the admin view can show and only non-enabled accounts are clickable. The menu button opens a
 * popup whose remove item asks for confirmation in a dialog hosted by the member listener, which
 * must be a GroupInfoActivity.
 */
package app.groupchat;

import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.core.NetworkUtils;
import app.core.ThemeUtils;
import app.listeners.ActionClickListener;
import app.ui.listeners.DismissOnlyListener;
import app.listeners.DialogClickDispatcher;
import app.listeners.RemoveContactConfirmListener;
import app.chat.menu.ItemClickListener;
import app.model.Account;

import com.garvirio.android.activity.GroupInfoActivity;
import com.garvirio.beta.R;

import phone.PhoneNumberFormatter;

import java.util.ArrayList;


import androidx.recyclerview.selection.ItemDetailsLookup;

public final class GroupMemberAdapter
        extends RecyclerView.Adapter {

    /**
     * Shared with the caller; the view holder also reads it by adapter position.
     */
    private ArrayList<Account> items;
    private ItemClickListener clickHandler;
    private MemberActionListener memberListener;
    //Set hidden visibility depending of the theme selected
    private static final int hiddenVisibility = (ThemeUtils.isModernTheme() == true ? View.GONE : View.INVISIBLE );
    /**
     * Read during bind, so a change reaches rows only when they are rebound.
     */
    private boolean canRemove;
    /**
     * Only the value 1 selects the full set of row controls; any other value gives the reduced
     * set.
     */
    private int permissions;
    
    public void setCanRemove(boolean canRemove) {
    	this.canRemove = canRemove;
    }
    
    public GroupMemberAdapter(ArrayList<Account> items,MemberActionListener clickListener, int permissions) {
        setHasStableIds(true);
        this.items = items;
        this.memberListener = clickListener;
        this.permissions = permissions;
    }

    @Override
    public MemberViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView;
        if (ThemeUtils.isModernTheme() == false){
        	itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.group_contact_row_original,
                            parent,
                            false);
        } else {
        	itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.group_contact_row_modern,
                            parent,
                            false);
        }
    	return new MemberViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    	MemberViewHolder viewHolder = (MemberViewHolder) holder;
        if(items != null) {
            Account item = items.get(position);
            viewHolder.nameView.setText(item.getUsername());
            viewHolder.phoneView.setText(item.getDomain());

            // Click listener
            viewHolder.itemView.setOnClickListener(null);
            // The listener was cleared first because a recycled row would otherwise keep one from
            // a previous member; each branch sets a new one only when it applies.
            if (this.permissions == 1){
                // The menu button needs both canRemove and a non-enabled account: canRemove true
                // with isEnabled false shows it, canRemove false hides it on every row.
                viewHolder.menuButton.setVisibility(((this.canRemove) &&!(item.isEnabled()) ? View.VISIBLE : hiddenVisibility));
                viewHolder.adminView.setVisibility((item.isEnabled()) ? View.VISIBLE : hiddenVisibility);
                viewHolder.revokedView.setVisibility((item.isVisible()) ? View.VISIBLE : hiddenVisibility);
                // The row is clickable unless its domain matches the own number both as stored and
                // after normalizing; if either comparison differs, the listener is attached.
                if (!(item.getDomain().equals(NetworkUtils.getOwnNumber())) ||
                        !(PhoneNumberFormatter.normalize(item.getDomain()).equals(PhoneNumberFormatter.normalize(NetworkUtils.getOwnNumber()))))
                    viewHolder.itemView.setOnClickListener(new ActionClickListener(4,this,item));
            } else {
                viewHolder.menuButton.setVisibility(hiddenVisibility);
                viewHolder.adminView.setVisibility((item.isEnabled()) ? View.VISIBLE : hiddenVisibility);
                viewHolder.revokedView.setVisibility(hiddenVisibility);      	                    	
                // Only accounts that are not enabled get a click listener in this branch.
                if (!(item.isEnabled()))
                    viewHolder.itemView.setOnClickListener(new DialogClickDispatcher(2,this,item));
            }

            viewHolder.itemView.requestLayout();
        }
    }

    /**
     * Both static entry points forward to the handler from setClickHandler, which must be set
     * first or the call throws.
     */
    public static void onRemoveClick(GroupMemberAdapter adapter,Account item,View v) {
        adapter.clickHandler.onItemClicked(v,item);
    }

    public static void onDetailClick(GroupMemberAdapter adapter,Account item,View v) {
        adapter.clickHandler.onItemClicked(v,item);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setClickHandler(ItemClickListener handler) {
        this.clickHandler = handler;
    }
    
    /**
     * Declares no methods; onMenuItemClick casts it to GroupInfoActivity, so only that activity
     * can serve as listener for removal.
     */
    public static interface MemberActionListener {
	}

    public final class MemberViewHolder
            extends RecyclerView.ViewHolder
            implements View.OnClickListener,PopupMenu.OnMenuItemClickListener {

    	TextView nameView;
        TextView phoneView;      
        TextView menuButton;
        TextView revokedView;
        TextView adminView;

        MemberViewHolder(View view) {
            super(view);
            menuButton = (TextView) view.findViewById(R.id.btnItemMenu);
            nameView = (TextView) view.findViewById(R.id.contact_name_txv);
            phoneView = (TextView) view.findViewById(R.id.contact_phone_txv);
            ImageView iconView = (ImageView) view.findViewById(R.id.contact_icon_imgv);
            revokedView = (TextView) view.findViewById(R.id.is_revoked_txv);
            adminView = (TextView) view.findViewById(R.id.is_admin_txv);
            // Only the menu button opens the popup; the row's own click is set during bind.
            menuButton.setOnClickListener(this);
        }

		@Override
		public void onClick(View view) {			
			PopupMenu popupMenu = new PopupMenu(view.getContext(), view);
			popupMenu.getMenuInflater().inflate(R.menu.group_option_menu, popupMenu.getMenu());
			popupMenu.setOnMenuItemClickListener(this);
			popupMenu.show();
		}

		@Override
		public boolean onMenuItemClick(MenuItem item) {
			// Returns false in every case, so the click is reported as not consumed; only the
			// remove item acts, and nothing happens without a member listener.
			if (GroupMemberAdapter.this.memberListener != null) {
				Account model = GroupMemberAdapter.this.items.get(getAdapterPosition());
				MemberActionListener listener = memberListener;
                if (listener != null && item.getItemId() == R.id.remove_contact) {
                    GroupInfoActivity activity = (GroupInfoActivity) listener;
                    String member_name = model.getUsername();
                    String member_id = model.getDomain();
                    // The confirmation text is a format string filled with the username; the
                    // positive button passes the domain to the remove listener, and the dialog
                    // cannot be cancelled by back or outside touch.
                    String message = String.format((String) activity.getText(R.string.GROUP_CHAT_CONFIRM_REMOVE_CONTACT), member_name);
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.DefaultAlertDialogTheme)
                            .setTitle(R.string.GROUP_CHAT_REMOVE_CONTACT)
                            .setMessage(message)
                            .setPositiveButton(R.string.QTN_OK, new RemoveContactConfirmListener(0, activity, member_id))
                            .setNegativeButton(R.string.QTN_CANCEL, new DismissOnlyListener())
                            .setCancelable(false);
                    builder.show();
                }
			}
			return false;
		}
		
		/**
		 * Builds selection details for the current adapter position, with the member's Account as
		 * the selection key.
		 */
		public ItemDetailsLookup.ItemDetails getAttachment() {
            return new MemberAttachment(getAdapterPosition(),GroupMemberAdapter.this.items.get(getAdapterPosition()));
        }
    }

    /**
     * Fixed pair of position and Account; selection is keyed by the Account object itself.
     */
    public static final class MemberAttachment
            extends ItemDetailsLookup.ItemDetails {

        private final int position;
        private final Account item;

        MemberAttachment(int position, Account item) {
            this.position = position;
            this.item = item;
        }

        @Override
        public int getPosition() {
            return this.position;
        }

        @Override
        public Object getSelectionKey() {
            return this.item;
        }
    }
}
