/*
 * Runnable posted by HideOnAnimationEndListener that passes the value 8 to setToolsPanelVisibility
 * on the listener's activity.
 */
package com.garvirio.mvp_Improved.history;

public final class HideViewRunnable
    implements Runnable
{
    public final HideOnAnimationEndListener listener;

    public HideViewRunnable(HideOnAnimationEndListener hideonanimationendlistener)
    {
        listener = hideonanimationendlistener;
    }

    @Override
    public final void run()
    {
        listener.activity.setToolsPanelVisibility(8);
    }
}
