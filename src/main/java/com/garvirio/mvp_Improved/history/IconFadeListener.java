/*
 * Animation listener holding an ImageView and an add-or-clear choice. When the animation ends it
 * posts an AnimationEndIconUpdater to the main looper, which swaps the icon; start and repeat
 * events do nothing.
 */
package com.garvirio.mvp_Improved.history;

import android.os.Handler;
import android.os.Looper;
import android.view.animation.Animation;
import android.widget.ImageView;

final class IconFadeListener
    implements android.view.animation.Animation.AnimationListener
{
    final ImageView imageView;
    final boolean showAdd;
    final ContactHistoryActivity activity;

    IconFadeListener(ContactHistoryActivity contacthistoryactivity, ImageView imageview, boolean flag)
    {
        super();
        activity = contacthistoryactivity;
        imageView = imageview;
        showAdd = flag;
    }

    /**
     * Posting through a main-looper Handler keeps setImageResource on the UI thread, whichever
     * thread ends the animation.
     */
    @Override
    public final void onAnimationEnd(Animation animation)
    {
        (new Handler(Looper.getMainLooper())).post(new AnimationEndIconUpdater(this, imageView, showAdd));
    }

    @Override
    public final void onAnimationRepeat(Animation animation)
    {
    }

    @Override
    public final void onAnimationStart(Animation animation)
    {
    }
}
