/*
 * Keeps the media list's action mode in step with the selection tracker, with the activity's
 * actionMode field set to null when no mode is open. The first selection opens the mode with the
 * activity's ActionModeCallback, an empty selection closes it, and other changes decide which menu
 * items show. Open and save are offered only when a single item is selected.
 */
package com.garvirio.android.activity;

import android.net.Uri;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import app.media.MediaItem;
import androidx.recyclerview.selection.SelectionTracker;
import app.upload.FileTypes;
import com.garvirio.beta.R;

final class MediaListActionModeCallback extends SelectionTracker.SelectionObserver<String> {
    final MediaListActivity activity;

    MediaListActionModeCallback(MediaListActivity mediaListActivity) {
        this.activity = mediaListActivity;
    }

    @Override
    public final void onSelectionChanged() {
        if (this.activity.selectionTracker.hasSelection() && this.activity.actionMode == null) {
            this.activity.actionMode = this.activity.getDelegate().startSupportActionMode(this.activity.new ActionModeCallback(this.activity.selectionTracker));
        } else if (!this.activity.selectionTracker.hasSelection() && this.activity.actionMode != null) {
            this.activity.actionMode.finish();
            this.activity.actionMode = null;
        } else if (this.activity.actionMode != null) {
            int count = this.activity.selectionTracker.getSelection().size();
            boolean z = true;
            if (count == 1) {
                // The one selected key is turned into its media item through itemFor.
                MediaItem mediaItem = this.activity.itemFor(this.activity.selectionTracker.getSelection().iterator().next());
                // A null or empty URI string becomes a null Uri, which is passed to
                // FileTypes.uriExists as is.
                boolean uriExists = FileTypes.uriExists(!TextUtils.isEmpty(mediaItem.getUri()) ? Uri.parse(mediaItem.getUri()) : null);
                // Save needs a URI that exists and a MIME type other than
                // FileTypes.mimeForType(8).
                this.activity.actionMode.getMenu().findItem(R.id.media_menu_save).setVisible(uriExists && !mediaItem.getMimeType().equals(FileTypes.mimeForType(8)));
                Menu menu = this.activity.actionMode.getMenu();
                int i = R.id.media_menu_open;
                MenuItem openItem = menu.findItem(i);
                // Open needs only a non-empty URI string; it does not check that the content
                // exists.
                if (mediaItem.getUri() == null || "".equals(mediaItem.getUri())) {
                    z = false;
                }
                openItem.setVisible(z);
                return;
            }
            // Example: with two items selected, both open and save are hidden.
            this.activity.actionMode.getMenu().findItem(R.id.media_menu_open).setVisible(false);
            this.activity.actionMode.getMenu().findItem(R.id.media_menu_save).setVisible(false);
        }
    }
}
