/*
 * Holds the single image view of a slide row, found once so each bind can set the bitmap directly.
 */
package app.groupchat;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.garvirio.beta.R;

final class SlideViewHolder
        extends RecyclerView.ViewHolder {

    ImageView imageView;

    SlideViewHolder(View view) {
        super(view);
        this.imageView = (ImageView) view.findViewById(R.id.media_imgview);
    }
}
