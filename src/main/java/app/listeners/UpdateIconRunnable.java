/*
 * Runnable that sets an ImageView's icon from the current theme. A true flag chooses the add icon
 * attribute and a false flag chooses the clear icon attribute. Both are read through the owning
 * listener's activity.
 */
package app.listeners;

import android.widget.ImageView;

import app.core.ThemeUtils;

import com.garvirio.beta.R;

public final class UpdateIconRunnable implements Runnable {

    public final GroupChatAnimationListener owner;

    public final ImageView view;
    public final boolean flag;

    public UpdateIconRunnable(GroupChatAnimationListener owner, ImageView view, boolean flag) {
        this.owner = owner;
        this.view = view;
        this.flag = flag;
    }

    @Override
        public final void run() {
        // ThemeUtils resolves the theme attribute to a drawable resource id. This way the icon
        // follows the active theme instead of using a fixed drawable.
        view.setImageResource(flag ? ThemeUtils.resolveAttribute(owner.activity.getApplicationContext(), R.attr.ic_add_black)
                : ThemeUtils.resolveAttribute(owner.activity.getApplicationContext(), R.attr.ic_clear_new));
    }
}
