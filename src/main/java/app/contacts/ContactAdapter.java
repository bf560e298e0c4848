package app.contacts;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garvirio.beta.R;

import java.util.ArrayList;

import app.core.ThemeUtils;
import app.invite.NetworkMonitor;
import app.wizard.callbacks.WizardResetClickListener;
import records.PairRecord;
import records.Record;

/**
 * Rows of a contact picker page: the contact's name, its number when the row is a number, and a presence icon
 * (not on the invite page, mode 3, whose contacts are not users yet).
 */
public final class ContactAdapter extends RecyclerView.Adapter<ContactAdapter.ContactViewHolder> {
    private static final int INVITE_MODE = 3;

    private ArrayList<Record> contacts;
    private final int mode;
    private ContactClickListener listener;

    public ContactAdapter(ArrayList<Record> contacts, int mode) {
        this.contacts = contacts;
        this.mode = mode;
    }

    public void setContactClickListener(ContactClickListener listener) {
        this.listener = listener;
    }

    public void setContacts(ArrayList<Record> contacts) {
        this.contacts = contacts;
        notifyDataSetChanged();
    }

    public static void onRecordClick(ContactAdapter adapter, Record record, View view) {
        if (adapter.listener != null) {
            adapter.listener.onContactClick(record);
        }
    }

    @Override
    public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = ThemeUtils.isModernTheme() ? R.layout.contact_picker_single_row_modern
                : R.layout.contact_picker_single_row_original;
        return new ContactViewHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(ContactViewHolder holder, int position) {
        Record record = contacts.get(position);
        holder.nameView.setText(record.getValue());
        if (record instanceof PairRecord) {
            holder.numberView.setText(((PairRecord) record).getKey());
            holder.numberView.setVisibility(View.VISIBLE);
        } else {
            holder.numberView.setVisibility(View.GONE);
        }
        if (mode == INVITE_MODE) {
            holder.presenceIcon.setVisibility(View.GONE);
        } else {
            holder.presenceIcon.setVisibility(View.VISIBLE);
            holder.presenceIcon.setImageResource(ThemeUtils.resolveAttribute(holder.itemView.getContext(),
                    NetworkMonitor.hasNetworkConnection() ? R.attr.contact_icon : R.attr.contact_icon_no_network));
        }
        holder.itemView.setOnClickListener(new WizardResetClickListener(3, this, record));
    }

    @Override
    public int getItemCount() {
        return contacts.size();
    }

    static final class ContactViewHolder extends RecyclerView.ViewHolder {
        final TextView nameView;
        final TextView numberView;
        final ImageView presenceIcon;

        ContactViewHolder(View row) {
            super(row);
            nameView = row.findViewById(R.id.contact_picker_row_name);
            numberView = row.findViewById(R.id.phone_number);
            presenceIcon = row.findViewById(R.id.contact_picker_row_presence_icon);
        }
    }
}
