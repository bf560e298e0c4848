/*
 * Loads one file's thumbnail on a background thread through ThumbnailCache.loadThumbnail, then on
 * the main thread shows it and stores it in the cache under the item's prefix. The ImageView is
 * held weakly, so if the view has been collected the result is dropped. A failure or a null
 * thumbnail shows the open-file icon instead.
 */
package app.messages;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import app.core.ThemeUtils;
import app.media.MediaItem;
import app.thumbnail.ThumbnailCache;

import com.garvirio.android.PrivateDroidApplication;
import com.garvirio.beta.R;

import java.lang.ref.WeakReference;

/**
 * async {@link AsyncTask} to load thumbnail for a {@link MediaItem}
 *
 */
final class ThumbnailLoadTask extends AsyncTask<Void, Void, Boolean> {
    /**
     * Written in doInBackground and read in onPostExecute, which AsyncTask runs only after the
     * background step ends.
     */
    private Bitmap thumbnail;
    private final WeakReference<ImageView> viewRef;
    private final MediaItem item;

    /**
     * constructor
     *
     * @param imageView      image view to set the thumbnail
     * @param mediaItem media item to load the thumb for
     */
    public ThumbnailLoadTask(ImageView imageView, MediaItem mediaItem) {
        this.viewRef = new WeakReference<>(imageView);
        this.item = mediaItem;
    }

    /**
     * background thread
     *
     * @see AsyncTask#doInBackground(Object[])
     */
    @Override // android.os.AsyncTask
    protected Boolean doInBackground(Void[] voidArr) {
        try {
            ThumbnailCache thumObj = ThumbnailCache.getInstance();
            MediaItem mediaItem = this.item;
            thumObj.getClass();
            this.thumbnail = ThumbnailCache.loadThumbnail(mediaItem);
            return Boolean.TRUE;
        } catch (Throwable e) {
            e.printStackTrace();
            return Boolean.FALSE;
        }
    }

    /**
     * main thread
     *
     * @see AsyncTask#onPostExecute(Object)
     */
    @Override // android.os.AsyncTask
    protected void onPostExecute(final Boolean bool) {
        ImageView imageView = this.viewRef.get();
        // The view has been collected, so there is nothing to update or cache.
        if (imageView == null) {
            return;
        }
        if (bool.booleanValue() && this.thumbnail != null) {
            // Video frames are reduced to 96 by 96 before caching. Other thumbnails are stored as
            // they were loaded.
            if (this.item.getMimeType().startsWith("video")) {
                this.thumbnail = Bitmap.createScaledBitmap(this.thumbnail, 96, 96, false);
            }
            ThumbnailCache.getInstance().putBitmap(this.item.getPrefix(), this.thumbnail);
            imageView.setImageBitmap(thumbnail);
        } else {
            imageView.setImageResource(ThemeUtils.resolveAttribute(PrivateDroidApplication.getContext(), R.attr.ic_openfile));
        }
    }
}
