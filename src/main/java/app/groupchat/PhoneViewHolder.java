/*
 * Holds one phone-number row's views, looked up once, and fills them from a PhoneNumberInfo on
 * bind.
 */
package app.groupchat;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.core.ThemeUtils;

import com.garvirio.android.PrivateDroidApplication;
import com.garvirio.android.contacts.PhoneNumberInfo;
import com.garvirio.beta.R;

final class PhoneViewHolder
        extends RecyclerView.ViewHolder {

    private TextView nameView;
    private TextView phoneView;
    private ImageView iconView;

    PhoneViewHolder(View view) {
        super(view);
        this.iconView = (ImageView) view.findViewById(R.id.contact_icon_imgv);
        this.nameView = (TextView) view.findViewById(R.id.contact_name_txv);
        this.phoneView = (TextView) view.findViewById(R.id.contact_phone_txv);
    }

    /**
     * Resets the icon on every bind so a recycled row shows the default, then writes the entry's
     * name and number; a null item throws.
     */
    final void bind(PhoneNumberInfo item) {
        //We can set Default contact icon here as need the theme context
        this.iconView.setImageResource(ThemeUtils.resolveAttribute(PrivateDroidApplication.getContext(), R.attr.contact_icon));
        this.nameView.setText(item.name);
        this.phoneView.setText(item.number);
    }
}
