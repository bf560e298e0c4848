/*
 * Holds the thumbnail image view of a media list row, looked up once so binds set images without
 * searching.
 */
package app.groupchat;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.garvirio.beta.R;

final class MediaItemViewHolder
        extends RecyclerView.ViewHolder {

    ImageView imageView;

    MediaItemViewHolder(View view) {
        super(view);
        this.imageView = (ImageView) view.findViewById(R.id.media_item_imgv);
    }
}
