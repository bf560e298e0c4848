/*
 * Animation listener that, when an animation ends, posts a HideViewRunnable to the main looper so
 * that the activity's tools panel visibility is changed on the UI thread; start and repeat events
 * are ignored.
 */
package com.garvirio.mvp_Improved.history;

import android.os.Handler;
import android.os.Looper;
import android.view.animation.Animation;

final class HideOnAnimationEndListener
    implements android.view.animation.Animation.AnimationListener
{
    final ContactHistoryActivity activity;

    HideOnAnimationEndListener(ContactHistoryActivity contacthistoryactivity)
    {
        super();
        activity = contacthistoryactivity;
    }

    @Override
    public final void onAnimationEnd(Animation animation)
    {
        (new Handler(Looper.getMainLooper())).post(new HideViewRunnable(this));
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
