package app.contactpicker;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.garvirio.android.CircularImageView;
import com.garvirio.beta.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.contacts.ContactBorderStyle;

/** A contact's picture gets the border of its presence: coloured for users, grey when muted, none otherwise. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ContactImageBorderTest {

    @Test
    public void bordersFollowThePresenceStyle() {
        Context context = RuntimeEnvironment.getApplication();
        int border = context.getResources().getDimensionPixelSize(R.dimen.contact_image_border);

        RecordingImage online = new RecordingImage(context);
        ContactImageBorder.applyBorder(context, online, ContactBorderStyle.HIGHLIGHTED_SECOND);
        assertEquals(context.getResources().getColor(R.color.primary_color_light), online.color);
        assertEquals(border, online.width);

        RecordingImage muted = new RecordingImage(context);
        ContactImageBorder.applyBorder(context, muted, ContactBorderStyle.MUTED);
        assertEquals(context.getResources().getColor(R.color.brand_grey), muted.color);

        RecordingImage unknown = new RecordingImage(context);
        ContactImageBorder.applyBorder(context, unknown, null);
        assertEquals(0, unknown.width);
        assertEquals(Integer.MIN_VALUE, unknown.color);
    }

    private static final class RecordingImage extends CircularImageView {
        int color = Integer.MIN_VALUE;
        int width = -1;

        RecordingImage(Context context) {
            super(context);
        }

        @Override
        public void setBorderColor(int color) {
            this.color = color;
            super.setBorderColor(color);
        }

        @Override
        public void setBorderWidth(int width) {
            this.width = width;
            super.setBorderWidth(width);
        }
    }
}
