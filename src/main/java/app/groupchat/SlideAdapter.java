/*
 * Shows media items full size, one per row, decoding each bitmap on the calling thread during
 * bind. A local _PLAIN file in the app's files directory is preferred over the item's URI, and the
 * result is rotated from EXIF data and stored on the item.
 */
package app.groupchat;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.thumbnail.ThumbnailCache;
import app.upload.AttachmentManager;

import com.garvirio.android.PrivateDroidApplication;
import com.garvirio.beta.R;

import app.media.MediaItem;

import java.io.File;
import java.util.List;

public final class SlideAdapter
        extends RecyclerView.Adapter {

    private List<MediaItem> items;

    public SlideAdapter(List<MediaItem> items) {
        this.items = items;
    }

    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        SlideViewHolder viewHolder = (SlideViewHolder) holder;
        MediaItem mediaItem = this.items.get(position);

        File mediaFile = new File(PrivateDroidApplication.getContext().getFilesDir(), mediaItem.getPrefix() +"_PLAIN");
        boolean localFile = mediaFile.exists();

        Uri uri;
        // On any exception nothing is set on the view or the item.
        try {
            Bitmap bitmap;
            // Parsed even when the local file is used, since the EXIF rotation reads from the URI;
            // a null URI throws here and skips the whole bind.
            uri = Uri.parse(mediaItem.getUri());
            if (localFile) {
                bitmap = BitmapFactory.decodeFile(mediaFile.getPath(), new BitmapFactory.Options());
            } else {
                bitmap = ThumbnailCache.getInstance().decodeFromUri(PrivateDroidApplication.getContext(), uri);
            }
            bitmap = AttachmentManager.rotateByExif(bitmap, uri);
            mediaItem.setBitmap(bitmap);
            mediaItem.markLoaded();
            viewHolder.imageView.setImageBitmap(bitmap);
        } catch (Exception e) {
        }

    }

    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.media_slide_view_row,
                        parent,
                        false);
        return new SlideViewHolder(itemView);
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    public MediaItem getItem(int position) {
        // Returns null for a null list or a position at or past the end, for example position 3
        // with three items.
        if (this.items != null && this.items.size() > position) {
            return this.items.get(position);
        }
        else {
            return null;
        }
    }
}
