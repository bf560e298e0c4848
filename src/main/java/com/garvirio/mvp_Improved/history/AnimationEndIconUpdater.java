/*
 * Swaps an ImageView's icon after a fade animation finishes, choosing between two theme-resolved
 * drawables. IconFadeListener posts it to the main looper, and that listener's activity supplies
 * the context used for the attribute lookup.
 */
package com.garvirio.mvp_Improved.history;

import android.widget.ImageView;

import com.garvirio.beta.R;

import app.core.ThemeUtils;

public final class AnimationEndIconUpdater
    implements Runnable
{
    public final IconFadeListener listener;
    public final ImageView imageView;
    public final boolean showAdd;

    @Override
    public final void run()
    {
        ImageView imageview = imageView;
        IconFadeListener iconfadelistener = listener;
        int i;
        // When showAdd is true the add icon is used, and otherwise the clear icon; the attribute
        // is resolved from the application context each time the runnable runs.
        if (showAdd)
        {
            i = ThemeUtils.resolveAttribute(iconfadelistener.activity.getApplicationContext(), R.attr.ic_add_black);
        } else
        {
            i = ThemeUtils.resolveAttribute(iconfadelistener.activity.getApplicationContext(), R.attr.ic_clear_new);
        }
        imageview.setImageResource(i);
    }

    public AnimationEndIconUpdater(IconFadeListener iconfadelistener, ImageView imageview, boolean flag)
    {
        listener = iconfadelistener;
        imageView = imageview;
        showAdd = flag;
    }
}
