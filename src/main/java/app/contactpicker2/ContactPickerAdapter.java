/*
 * Binds a list of Record items to picker rows. Each row shows the record's value as its name, and
 * an icon chosen from the record type, the current theme and whether a network connection is
 * available. A row is marked activated when the attached SelectionTracker holds the record's key:
 * a Conversation is keyed by its timestamp as a string, and a KeyRecord or PairRecord by getKey().
 * setSelection must be called before binding for selection state to show, and each row holder can
 * build the ContactItemDetails a selection lookup needs.
 */
package app.contactpicker2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.selection.ItemDetailsLookup;
import androidx.recyclerview.selection.SelectionTracker;
import androidx.recyclerview.widget.RecyclerView;

import app.contactpicker.ContactItemDetails;
import app.model.Conversation;

import com.garvirio.android.PrivateDroidApplication;
import com.garvirio.beta.R;

import java.util.ArrayList;

import app.core.ThemeUtils;

import app.invite.NetworkMonitor;

import records.KeyRecord;
import records.PairRecord;
import records.Record;

public final class ContactPickerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Read directly by ContactRowHolder; an index in this list is also the row's stable id and
     * view type.
     */
    public ArrayList<Record> contacts;
    private SelectionTracker<String> selection;

    public ContactPickerAdapter(ArrayList<Record> contacts) {
        // Stable ids come from getItemId, which returns the position itself, so a row's id is
        // simply its index in contacts.
        setHasStableIds(true);
        this.contacts = contacts;

    }

    public final void setSelection(SelectionTracker<String> selection) {
        this.selection = selection;
    }

    @Override
    public int getItemCount() {
        return contacts.size();
    }

    @Override
    public long getItemId(int position) {
        return (long) position;
    }

    @Override
    public int getItemViewType(int position) {
        // Every position is its own view type, so RecyclerView only reuses a holder for the same
        // position.
        return position;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final ContactRowHolder contactRowHolder = (ContactRowHolder) holder;
        // Nothing is bound when contacts is null.
        if (contacts != null) {
            final Record contact = contacts.get(position);
            // Fallback icon resource, kept when no branch below picks another one.
            int presenceIconResource = 2131231710;
            // The number line is hidden for every row.
            contactRowHolder.numberView.setVisibility(View.GONE);

            // Without a tracker the activated state is left untouched.
            if (selection != null) {
                boolean isContactSelected = false;

                if (contact instanceof Conversation) {
                    isContactSelected = selection.isSelected(String.valueOf(
                                                        ((Conversation) contact).getTimestamp()));
                } else if (contact instanceof KeyRecord) {
                    isContactSelected = selection.isSelected(
                                        ((KeyRecord) contact).getKey());
                } else if (contact instanceof PairRecord) {
                    isContactSelected = selection.isSelected(
                                        ((PairRecord) contact).getKey());
                    if (!ThemeUtils.isModernTheme()) {
                        contactRowHolder.presenceIcon.setImageResource(presenceIconResource);
                    }
                }
                // Activated mirrors whether this record's key is in the selection; records of any
                // other type always end up false.
                contactRowHolder.itemView.setActivated(isContactSelected);
            }

            contactRowHolder.nameView.setText(contact.getValue());
            ImageView img = contactRowHolder.presenceIcon;
            // With a connection, a Conversation gets a theme-dependent icon and other records get
            // a different one only under the modern theme; otherwise the fallback stays.
            if (NetworkMonitor.hasNetworkConnection()) {
                if (contact instanceof Conversation) {
                    presenceIconResource =
                        ThemeUtils.isModernTheme() ? 2131231463
                              : 2131231460;
                } else if (ThemeUtils.isModernTheme()) {
                    presenceIconResource = 2131231056;
                }
            } else {
                if (contact instanceof Conversation) {
                    presenceIconResource =
                        ThemeUtils.isModernTheme() ? 2131231464
                              : 2131231459;
                } else {
                    // Offline non-conversation records take their icon from a theme attribute, so
                    // the current theme decides the resource.
                    int contactIconNoNetworkAttr = ThemeUtils.resolveAttribute(PrivateDroidApplication.getContext(),
                                                          R.attr.contact_icon_no_network);
                    presenceIconResource = contactIconNoNetworkAttr;
                }
            }
            img.setImageResource(presenceIconResource);
            contactRowHolder.itemView.requestLayout();
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup container, int viewType) {
        // The layout depends only on the theme; viewType is not used here.
        int layoutRes = ThemeUtils.isModernTheme() ? R.layout.contact_picker_single_row_modern
                                 : R.layout.contact_picker_single_row_original;
        final View v = LayoutInflater.from(container.getContext()).inflate(layoutRes, container, false);
        ContactRowHolder holder = new ContactRowHolder(v);
        return holder;
    }

    public final class ContactRowHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        TextView numberView;
        ImageView presenceIcon;

        ContactRowHolder(View row) {
            super(row);
            this.nameView =
                (TextView) row.findViewById(R.id.contact_picker_row_name);
            this.numberView =
                (TextView) row.findViewById(R.id.phone_number);
            this.presenceIcon =
                (ImageView) row.findViewById(R.id.contact_picker_row_presence_icon);
        }

        /**
         * Must be called while the holder is bound, because getAdapterPosition returns NO_POSITION
         * otherwise and the list lookup would fail; the position and record go into
         * ContactItemDetails for the selection library.
         */
        public final ItemDetailsLookup.ItemDetails<String> createSelectionKey() {
            int position = getAdapterPosition();
            Record item = ContactPickerAdapter.this.contacts.get(position);
            return new ContactItemDetails(getAdapterPosition(), item);
        }
    }
}
