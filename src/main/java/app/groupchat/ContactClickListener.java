/*
 * Click listener for a phone-number row's remove icon; on click it hands the view and its bound
 * entry to the adapter's handler, read at click time.
 */
package app.groupchat;

import android.view.View;

import com.garvirio.android.contacts.PhoneNumberInfo;

final class ContactClickListener
        implements View.OnClickListener {

    final PhoneNumberInfo info;
    final PhoneNumberAdapter adapter;

    ContactClickListener(PhoneNumberAdapter adapter, PhoneNumberInfo info) {
        this.adapter = adapter;
        this.info = info;
    }

    @Override
    public void onClick(View view) {
        this.adapter.clickHandler.onItemClicked(view, this.info);
    }
}
