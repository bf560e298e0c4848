package app.contactpicker;

import android.app.Dialog;
import android.view.View;
import android.widget.ImageView;

import app.groupchat.MediaListAdapter;
import app.upload.AttachmentManager;
import app.media.MediaItem;

/** Kind 0: closes a dialog; 1: turns an attachment preview left; 2: opens a media list item. */
public final class MediaClickListener implements View.OnClickListener {
    private final int kind;
    private final Object target;
    private final Object argument;

    public MediaClickListener(int kind, Object target, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public void onClick(View view) {
        switch (kind) {
            case 0:
                ((Dialog) argument).dismiss();
                break;
            case 1:
                AttachmentManager.rotateLeft((AttachmentManager) target, (ImageView) argument);
                break;
            default:
                MediaListAdapter.openMedia((MediaListAdapter) target, (MediaItem) argument);
                break;
        }
    }
}
