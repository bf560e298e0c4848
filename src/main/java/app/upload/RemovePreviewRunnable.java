/*
 * Removes whichever child of the parent carries the preview card's root id;
 * PreviewAnimationListener posts it after the slide-out finishes.
 */
package app.upload;

import android.view.ViewGroup;

import com.garvirio.beta.R;

public final class RemovePreviewRunnable implements Runnable {
    public final ViewGroup parent;

    public RemovePreviewRunnable(final ViewGroup parent) {
        this.parent = parent;
    }

    @Override
    public final void run() {
        this.parent.removeView(this.parent.findViewById(R.id.attachment_preview_layout_root_cv));
    }
}
