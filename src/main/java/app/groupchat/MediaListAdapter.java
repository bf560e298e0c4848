/*
 * Shows media items as thumbnails and opens one in a viewer chosen by its MIME type. Binding gives
 * types without a preview their type icon and, for previewable items not yet loaded, shows an icon
 * while a ThumbnailTask loads the bitmap and later refreshes the row; only loaded rows get a click
 * listener. openMedia fills in a missing content URI from the local file, then dispatches to an
 * image slide view, video player, document opener, map view or a system chooser.
 */
package app.groupchat;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import app.contactpicker.MediaClickListener;
import app.core.ActionType2;
import app.core.FileOpener;
import app.upload.FileTypes;

import com.garvirio.android.PrivateDroidApplication;
import com.garvirio.android.activity.MapActivity;
import com.garvirio.android.activity.PlayVideoActivity;
import com.garvirio.android.activity.SlideViewActivity;
import com.garvirio.beta.R;

import app.media.MediaItem;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;

import org.json.JSONObject;

public final class MediaListAdapter
        extends RecyclerView.Adapter
        implements MediaCallback {
	
	private List<MediaItem> items;
	/**
	 * Supplies resources and the files directory and starts every viewer.
	 */
	private Activity activity;

    public MediaListAdapter(List<MediaItem> items,Activity activity) {
        this.items = items;
        this.activity = activity;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        MediaItemViewHolder viewHolder = (MediaItemViewHolder) holder;
        MediaItem item = this.items.get(position);

        // Non-previewable types get their type icon as bitmap and are marked loaded on every bind,
        // so they never start a thumbnail task.
        if (!FileTypes.isPreviewable(item.getMimeType())) {
            item.markLoaded();
            Bitmap thumbnail = BitmapFactory.decodeResource(this.activity.getResources(),
                    FileTypes.getOpenFileIcon(item.getMimeType()));
            item.setBitmap(thumbnail);
        }

        if (item.isLoaded()) {
            if (item.getBitmap() != null) {
            	viewHolder.imageView.setImageBitmap(item.getBitmap());
            } else {
            	viewHolder.imageView.setImageResource(FileTypes.getOpenFileIcon(item.getMimeType()));
            }

            // Clicks are enabled only once an item is loaded.
            viewHolder.imageView.setOnClickListener(new MediaClickListener(2,this,item));
        } else {
            viewHolder.imageView.setImageResource(FileTypes.getOpenFileIcon(item.getMimeType()));
            // Each bind of a still unloaded item starts a task; when it finishes, the row at this
            // position is refreshed and takes the loaded branch.
            new ThumbnailTask(item, position, this).execute();
        }
    }

    public static void openMedia(MediaListAdapter adapter, MediaItem item) {
        // The local copy is named by the item's prefix plus a _PLAIN suffix in the app's files
        // directory.
        File file = new File(adapter.activity.getFilesDir(), item.getPrefix()+"_PLAIN");

        if (item.getUri() == null) {
            // The derived URI is stored on the item so later opens reuse it.
            Uri uri = FileProvider.getUriForFile(PrivateDroidApplication.getContext(), FileTypes.getLogFileAuthority(), file);
            if (uri != null){
                item.setUri(uri.toString());
            }
        }

        // Branches are tried in order and the first match wins, so image and video prefixes take
        // precedence over the document and location checks.
        if (item.getMimeType().startsWith("image")) {
            Intent intent = new Intent(adapter.activity, SlideViewActivity.class);
            intent.putExtra("id", item.getGroupId());
            intent.putExtra("file_uuid",item.getPrefix());
            adapter.activity.startActivity(intent);
        } else if (item.getMimeType().startsWith("video")) {
            Intent intent = new Intent(adapter.activity, PlayVideoActivity.class);
            intent.putExtra("media_path", file.getPath());
            intent.putExtra("media_name", item.getDisplayName());
            intent.putExtra("media_uri", item.getUri());
            intent.putExtra("file_uuid",item.getPrefix());
            adapter.activity.startActivity(intent);
        } else if(FileTypes.isDocument(item.getMimeType())) {
            FileOpener.open(adapter.activity, item.getDisplayName(),item.getPrefix(), Uri.parse(item.getUri()));

        } else if(item.getMimeType().startsWith(FileTypes.mimeForType(8))){
            try {
                byte[] content;

                // Content comes from the URI when known, otherwise from the local file in one
                // read.
                if (item.getUri() != null) {
                    content = FileTypes.readUriBytes(Uri.parse(item.getUri()));
                } else {
                    content = new byte[(int)file.length()];
                    FileInputStream inputStream2 = new FileInputStream(file);
                    inputStream2.read(content);
                    inputStream2.close();
                }

                // The content must be JSON holding latitude and longitude strings; any read or
                // parse failure ends in the error toast.
                String value = new String(content);
                JSONObject jsonObject = new JSONObject(value);

                Intent intent = new Intent(adapter.activity, MapActivity.class);
                Bundle b = new Bundle();
                b.putSerializable("actionType", ActionType2.DIPLAY_LOCATION);
                b.putString("latitude",jsonObject.getString("latitude") );
                b.putString("longitude",jsonObject.getString("longitude") );
                intent.putExtras(b);
                adapter.activity.startActivity(intent);
            } catch(Exception e){
                Toast.makeText(adapter.activity, adapter.activity.getString(R.string.CAN_NOT_COMPLETE_THIS_OPERATION), Toast.LENGTH_LONG).show();
            }
        } else {
            try {
                // build view intent
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(item.getUri()), item.getMimeType());
                // Grants the receiving app read and write access to the URI, and the viewer is not
                // kept in history.
                int flags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
                intent.addFlags(flags);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

                adapter.activity.startActivity(Intent.createChooser(intent, adapter.activity.getString(R.string.FILE_OPEN_FILE)));
            } catch (Exception e) {
                // could not open file in viewer
                e.printStackTrace();
                Toast.makeText(adapter.activity, adapter.activity.getString(R.string.FILE_NO_SUCH_ACTIVITY_ERROR), Toast.LENGTH_LONG).show();
            }
        }
    }

    public MediaItemViewHolder onCreateViewHolder (ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
        .inflate(R.layout.media_list_item,
                 parent,
                 false);

        return new MediaItemViewHolder(itemView);
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }
}
