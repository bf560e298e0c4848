/*
 * Captures everything the preview's send button needs when the card is built and forwards it to
 * AttachmentManager.sendAttachment on click. The rotation is not captured here; sendAttachment
 * reads it from the manager at click time, so turns made after the card was built still apply.
 */
package app.upload;

import android.app.Activity;
import android.net.Uri;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;

import androidx.cardview.widget.CardView;

public final class SendPreviewClickListener implements View.OnClickListener {
    public final AttachmentManager manager;
    public final ImageView imageView;
    public final Uri fileUri;
    public final Activity activity;
    public final String displayName;
    public final String fileKey;
    public final long size;
    public final long modifiedTime;
    public final CardView previewCard;
    public final Animation animation;

    public SendPreviewClickListener(final AttachmentManager manager, final ImageView imageView, final Uri fileUri, final Activity activity, final String displayName, final String fileKey, final long size, final long modifiedTime, final CardView previewCard, final Animation animation) {
        this.manager = manager;
        this.imageView = imageView;
        this.fileUri = fileUri;
        this.activity = activity;
        this.displayName = displayName;
        this.fileKey = fileKey;
        this.size = size;
        this.modifiedTime = modifiedTime;
        this.previewCard = previewCard;
        this.animation = animation;
    }

    @Override
    public final void onClick(final View view) {
        // displayName fills sendAttachment's s, the output file name, and fileKey fills s2, its
        // first string for EncryptFileTask; this order must match that method's parameters.
        AttachmentManager.sendAttachment(this.manager, this.imageView, this.fileUri, this.activity, this.displayName, this.fileKey, this.size, this.modifiedTime, this.previewCard, this.animation);
    }
}
