/*
 * Holds the single thumbnail ImageView of a media_list_item row, for use by MediaListAdapter.
 */
package app.messages;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.garvirio.beta.R;

final class MediaViewHolder extends RecyclerView.ViewHolder {
    ImageView thumbView;
    MediaViewHolder(View view) {
        super(view);
        thumbView = (ImageView) view.findViewById(R.id.media_item_imgv);
    }
}
