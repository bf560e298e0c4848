/*
 * Shows a row of thumbnails for a list of content URIs, and opens a matching viewer when one is
 * tapped. onBindViewHolder asks the content resolver for each URI's mime type, builds a thumbnail
 * for images, videos or audio, falls back to a placeholder icon, and attaches a MediaClickListener
 * with that row's values. openMedia routes by mime type: images go to an ImagePreviewTask, videos
 * to PlayVideoActivity, voice or audio to FileOpener, and anything else to a system VIEW intent.
 */
package app.messages;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.core.FileOpener;
import app.core.ThemeUtils;
import app.log.Log2;
import app.preview.ImagePreviewTask;
import app.thumbnail.ThumbnailCache;
import app.upload.FileTypes;

import com.garvirio.android.PrivateDroidApplication;
import com.garvirio.android.activity.ContactSelectorActivity_;
import com.garvirio.android.activity.PlayVideoActivity;
import com.garvirio.beta.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * adapter for multi media previews recycler view 
 *
 */
public final class MediaListAdapter extends RecyclerView.Adapter {
    /**
     * The caller's list is kept as given, not copied, and each entry is one row.
     */
    private final List<Uri> uris;
    private final Activity activity;

    public MediaListAdapter(ArrayList uriList, Activity activity) {
        uris = uriList;
        this.activity = activity;
    }

    public static void openMedia(MediaListAdapter holder, String mimeType,
                                 Uri uri, String fileName) {
        // When opened from the contact selector, FileOpener.release is called first on that
        // activity.
        if (holder.activity instanceof ContactSelectorActivity_) {
            FileOpener.release(holder.activity);
        }
        // A null mime type skips the first three branches and reaches the generic VIEW intent with
        // a null type.
        if (mimeType != null && mimeType.startsWith("image")) {
            new ImagePreviewTask(uri, fileName, holder.activity).execute(new Void[0]);
        } else if (mimeType != null && mimeType.startsWith("video")) {
            Intent intent = new Intent(holder.activity, PlayVideoActivity.class);
            // The player receives the URI path, the display name and the full URI string as
            // extras.
            intent.putExtra("media_path", uri.getPath());
            intent.putExtra("media_name", fileName);
            intent.putExtra("media_uri", uri.toString());
            holder.activity.startActivity(intent);
        } else if (mimeType != null && FileTypes.isVoiceOrAudio(mimeType)) {
            FileOpener.open(holder.activity, fileName, null, uri);
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, mimeType);
            intent.addFlags(268435456);
            intent.setFlags(1);
            holder.activity.startActivity(intent);
        }
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        MediaViewHolder holder2 = (MediaViewHolder) viewHolder;
        Uri selectedFile = uris.get(i);
        // The resolver may return null for an unknown URI. The row then shows the placeholder
        // icon, and a tap takes the generic branch of openMedia.
        String mimeType = activity.getContentResolver().getType(selectedFile);
        String displayName = FileTypes.getDisplayName(selectedFile);
        Bitmap thumbBitmap = null;
        if (mimeType != null) {
            if (mimeType.startsWith("image")) {
                try {
                    // From API 29 the resolver builds a 96 by 96 thumbnail. Earlier versions
                    // decode the full image through MediaStore.
                    if (Build.VERSION.SDK_INT >= 29) {
                        Size thumbSize = new Size(96, 96);
                        thumbBitmap = activity.getContentResolver().loadThumbnail(selectedFile, thumbSize, null);
                    } else {
                        thumbBitmap = MediaStore.Images.Media.getBitmap(activity.getContentResolver(), selectedFile);
                    }
                } catch (IOException e) {
                    Log2.logAt(Log2.errorLevel, "Error in getImageThumbFromUri: " + e);
                }
            } else if (mimeType.startsWith("video")) {
                try {
                    ThumbnailCache cache = ThumbnailCache.getInstance();
                    Context appContext = PrivateDroidApplication.getContext();
                    cache.getClass();
                    // Any throwable while extracting a video frame is logged and leaves the
                    // placeholder.
                    thumbBitmap = ThumbnailCache.extractVideoFrame(appContext, selectedFile);
                } catch (Throwable e2) {
                    Log2.logAt(Log2.errorLevel, "Error in getVideoThumbFromUri: " + e2);
                }
            } else if (FileTypes.isVoiceOrAudio(mimeType)) {
                // Audio rows use a fixed drawable, scaled to 96 by 96 to match the other
                // thumbnails.
                thumbBitmap = BitmapFactory.decodeResource(activity.getResources(), 2131231529);
                thumbBitmap = Bitmap.createScaledBitmap(thumbBitmap, 96, 96, false);
            }
        }
        if (thumbBitmap != null) {
            holder2.thumbView.setImageBitmap(thumbBitmap);
        } else {
            holder2.thumbView.setImageResource(ThemeUtils.resolveAttribute(PrivateDroidApplication.getContext(), R.attr.ic_file_placeholder));
        }
        // The listener captures this row's mime type, URI and name at bind time.
        holder2.thumbView.setOnClickListener(new MediaClickListener(this, mimeType, selectedFile, displayName));

    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row inflates media_list_item, whatever its view type.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.media_list_item, parent, false);
        return new MediaViewHolder(itemView);
    }

    @Override
    public int getItemCount() {
        return uris.size();
    }
}
