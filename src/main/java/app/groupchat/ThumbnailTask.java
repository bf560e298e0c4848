/*
 * Loads one media item's thumbnail on a background thread, then on the main thread stores it on
 * the item and asks the adapter to refresh the row at the position captured at creation.
 */
package app.groupchat;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import app.thumbnail.ThumbnailCache;

import app.media.MediaItem;

final class ThumbnailTask
        extends AsyncTask {

    private int position;
    private MediaCallback listener;
    private Bitmap bitmap;
    private MediaItem mediaItem;
    
    ThumbnailTask(MediaItem item,int position, MediaCallback listener) {
        this.listener = listener;
        this.position = position;
        this.mediaItem = item;
    }

    @Override
    protected Boolean doInBackground(Object[] params) {
        try {
            this.bitmap = ThumbnailCache.getInstance().loadThumbnail(this.mediaItem);
        }
        catch (Throwable e){
            e.printStackTrace();
            return false;
        }

        return true;
    }

    @Override
    protected void onPostExecute(Object status) {
        if((Boolean) status) {
            this.mediaItem.setBitmap(this.bitmap);
            this.mediaItem.markLoaded();
            MediaCallback callback = this.listener;
            MediaItem item = this.mediaItem;
            int position = this.position;

            // The listener must be a MediaListAdapter or this cast throws.
            MediaListAdapter adapter = (MediaListAdapter) callback;

            if (item != null) {
                // Skips the refresh if the list has shrunk to or below the captured position; the
                // item is passed as payload.
                if (position < adapter.getItemCount()) {
                    adapter.notifyItemChanged(position, item);
                }
            }
        }
    }
}
