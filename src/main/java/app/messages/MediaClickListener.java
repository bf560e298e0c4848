/*
 * Click listener for one media thumbnail: it holds that item's mime type, URI and display name,
 * and on click hands them to MediaListAdapter.openMedia.
 */
package app.messages;

import android.net.Uri;
import android.view.View;

/**
 * this should trigger on media item click on {@link MediaListAdapter}
 *
 */
public final class MediaClickListener implements View.OnClickListener {
    public final MediaListAdapter adapter;
    public final String mimeType;
    public final Uri uri;
    public final String fileName;

    public MediaClickListener(MediaListAdapter adapter, String mimeType,
                              Uri uri, String fileName) {
        this.adapter = adapter;
        this.mimeType = mimeType;
        this.uri = uri;
        this.fileName = fileName;
    }

    @Override
    public void onClick(View view) {
        MediaListAdapter.openMedia(adapter, mimeType, uri, fileName);
    }
}
