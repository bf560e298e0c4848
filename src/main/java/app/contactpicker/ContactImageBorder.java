/*
 * Sets the border of a circular contact image from its style: the three highlighted styles get the
 * light primary color, the muted style gets brand grey, and all four use the same dimension
 * resource as width.
 */
package app.contactpicker;

import android.content.Context;

import com.garvirio.android.CircularImageView;
import com.garvirio.beta.R;

import app.contacts.ContactBorderStyle;

public final class ContactImageBorder {
    public static void applyBorder(Context context, CircularImageView imageView, ContactBorderStyle type) {
        int color;
        int width;
        if (type == ContactBorderStyle.HIGHLIGHTED) {
            color = context.getResources().getColor(R.color.primary_color_light);
            width = context.getResources().getDimensionPixelSize(R.dimen.contact_image_border);
        } else if (type == ContactBorderStyle.HIGHLIGHTED_SECOND) {
            color = context.getResources().getColor(R.color.primary_color_light);
            width = context.getResources().getDimensionPixelSize(R.dimen.contact_image_border);
        } else if (type == ContactBorderStyle.HIGHLIGHTED_THIRD) {
            color = context.getResources().getColor(R.color.primary_color_light);
            width = context.getResources().getDimensionPixelSize(R.dimen.contact_image_border);
        } else if (type == ContactBorderStyle.MUTED) {
            color = context.getResources().getColor(R.color.brand_grey);
            width = context.getResources().getDimensionPixelSize(R.dimen.contact_image_border);
        } else {
            // For any other style, zero width hides the border and -1 marks that no color applies.
            width = 0;
            color = -1;
        }
        // Skipped when no style matched, so the view keeps its previous border color.
        if (color != -1) {
            imageView.setBorderColor(color);
        }
        imageView.setBorderWidth(width);
    }
}
