package app.messages;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.contacts.PhoneContact;

import java.util.ArrayList;

// The duplicate-contacts list: one row per address book number, name above number.
public final class ContactsAdapter extends ArrayAdapter<PhoneContact> {
    public ContactsAdapter(Context context, ArrayList<PhoneContact> contacts) {
        super(context, android.R.layout.simple_list_item_2, android.R.id.text1, contacts);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);
        PhoneContact contact = getItem(position);
        ((TextView) row.findViewById(android.R.id.text1)).setText(contact.getDisplayName());
        ((TextView) row.findViewById(android.R.id.text2)).setText(contact.getNumber());
        return row;
    }
}
