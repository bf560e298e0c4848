/*
 * Drives the attachment preview card shown over a conversation and tracks background transfer
 * tasks. showPreview inflates the card and wires its buttons. Rotate clicks turn the displayed
 * bitmap and add the angle to the shared rotation counter. A send click reads that counter in
 * sendAttachment, which writes a rotated PNG copy when needed before starting an EncryptFileTask.
 * Two string-keyed maps hold the FileUploadTask and FileDownloadTask instances started on the
 * shared executor pool, so they can be queried or cancelled later.
 */
package app.upload;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import app.contactpicker.MediaClickListener;
import app.core.NetworkUtils;
import app.core.ThemeUtils;
import app.executor.ExecutorManager;
import app.wizard.callbacks.BiometricCardClickListener;

import com.garvirio.android.PrivateDroidApplication;
import com.garvirio.android.activity.wizard.ConfirmNewPinActivity;
import com.garvirio.beta.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AttachmentManager {
    /**
     * Created lazily by getInstance and reused by every later call; nothing in this class clears
     * it.
     */
    private static AttachmentManager instance;
    /**
     * FileUploadTask entries from startThumbTask, keyed by its string; isThumbLoading,
     * cancelThumbTask and cancelOtherThumbTasks read it.
     */
    public ConcurrentHashMap<String, FileUploadTask> downloadTasks;
    /**
     * FileDownloadTask entries from startDownloadTask and startTasksFor, keyed by file key or
     * record prefix; cancelTask and cancelOtherTasks read it.
     */
    public ConcurrentHashMap<String, FileDownloadTask> uploadTasks;
    /**
     * Degrees the user has turned the current preview, summed across clicks (right adds 90, left
     * adds 270); it is reduced modulo 360 only when sending and is zeroed whenever the card
     * closes.
     */
    private int rotation;

    private AttachmentManager() {
        this.downloadTasks = new ConcurrentHashMap<String, FileUploadTask>();
        this.uploadTasks = new ConcurrentHashMap<String, FileDownloadTask>();
        this.rotation = 0;
    }

    public static void rotateRight(final AttachmentManager attachmentManager, final ImageView imageView) {
        attachmentManager.rotation+=90;
        // rotateBitmap recycles the bitmap it is given, so the old drawable's bitmap must not be
        // drawn again; setImageBitmap swaps in the new one at once.
        imageView.setImageBitmap(rotateBitmap(((BitmapDrawable)imageView.getDrawable()).getBitmap(), 90));
    }

    public static void resetAndAnimate(final AttachmentManager attachmentManager, final CardView cardView, final Animation animation) {
        // Zeroed first so the next preview starts unrotated, then the given animation plays on the
        // card.
        attachmentManager.rotation = 0;
        cardView.startAnimation(animation);
    }

    public static void rotateLeft(final AttachmentManager attachmentManager, final ImageView imageView) {
        // Adding 270 instead of subtracting 90 keeps the sum non-negative, so the modulo in
        // sendAttachment yields 0 to 359; for example, left then right gives 270+90=360, which
        // reduces to 0 and sends the original uri.
        attachmentManager.rotation+=270;
        imageView.setImageBitmap(rotateBitmap(((BitmapDrawable)imageView.getDrawable()).getBitmap(), 270));
    }

    /**
     * s names the output file in the app's files directory, and s2, n and n2 go straight to
     * EncryptFileTask; the source is a rotated copy when the net rotation is non-zero, otherwise
     * the uri itself.
     */
    public static void sendAttachment(final AttachmentManager attachmentManager, final ImageView imageView, final Uri uri, final Activity activity, final String s, final String s2, final long n, final long n2, final CardView cardView, final Animation animation) {
        // The tapped send button is disabled so further taps do nothing while the card animates
        // out.
        imageView.setEnabled(false);
        // The reduced angle is stored back; for example, four right turns give 360, which becomes
        // 0 and takes the unrotated branch.
        if ((attachmentManager.rotation %= 360) != 0) {
            // With a null uri and a non-zero rotation nothing is encrypted, yet the card still
            // resets and animates away below.
            if (uri != null) {
                try {
                    // Rotates the full image loaded through the content resolver, not the
                    // preview's bitmap, by the reduced angle.
                    final Bitmap bitmap = rotateBitmap(MediaStore.Images.Media.getBitmap(activity.getContentResolver(), uri), attachmentManager.rotation);
                    File file = new File(activity.getFilesDir(), s);
                    // The canonical-path check stops a name containing .. or separators from
                    // writing outside the files directory; the thrown exception lands in the catch
                    // below.
                    if (!isInsideDir(activity.getFilesDir(), file)) {
                        throw new IOException("Invalid file name");
                    }
                    if (file.exists()) {
                        // an identical rotated copy is reused, otherwise a new file is written
                        if (!BitmapFactory.decodeFile(file.getPath()).sameAs(bitmap)) {
                            // The differing existing file is not overwritten; the rotated PNG goes
                            // to the file makeUniqueFile returns.
                            file = FileTypes.makeUniqueFile(file);
                            FileOutputStream fileOutputStream = new FileOutputStream(file);
                            // PNG is lossless, so the quality value 100 has no effect on the
                            // output.
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                            fileOutputStream.flush();
                            fileOutputStream.close();
                        }
                    }
                    else {
                        FileOutputStream fileOutputStream = new FileOutputStream(file);
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                        fileOutputStream.flush();
                        fileOutputStream.close();
                    }
                    // Receives the File; when the existing copy matched the rotated bitmap, no
                    // bytes were written and that copy is encrypted.
                    new EncryptFileTask(activity, s2, file, n, s, n2).execute(new Void[0]);
                }
                catch (Exception ex) {
                    // Any failure while loading, rotating, checking or writing shows this error
                    // and starts no task; the card still closes below.
                    Toast.makeText(activity, R.string.FILE_UPLOAD_ERROR, 1).show();
                }
            }
        }
        else {
            // Unrotated sends pass the uri directly, so no copy is written to the files directory.
            new EncryptFileTask(activity, s2, uri, n, s, n2).execute(new Void[0]);
        }
        // The reset runs on every path so a later preview does not inherit this angle.
        attachmentManager.rotation = 0;
        cardView.startAnimation(animation);
    }

    public static AttachmentManager getInstance() {
        if (AttachmentManager.instance == null) {
            AttachmentManager.instance = new AttachmentManager();
        }
        return AttachmentManager.instance;
    }

    private static boolean isInsideDir(final File dir, final File file) throws IOException {
        // The trailing separator stops a sibling such as /d/files2/x from matching the base
        // /d/files, and canonical paths resolve .. first, so /d/files/../x becomes /d/x and fails.
        final String base = dir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    private static Bitmap rotateBitmap(final Bitmap bitmap, final Integer n) {
        final Matrix matrix = new Matrix();
        matrix.postRotate(n.intValue());
        // With filter set to true the rotated pixels are smoothed; for 90 and 270 degrees the
        // result's width and height are swapped.
        final Bitmap bitmap2 = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        // The source is recycled, so callers must use only the returned bitmap afterwards.
        bitmap.recycle();
        return bitmap2;
    }

    public static Bitmap rotateByExif(final Bitmap bitmap, final Uri uri) {
        // The return value is unused; the call only makes sure the singleton exists.
        getInstance();
        Integer degrees = 0;
        try {
            final InputStream inputStream = PrivateDroidApplication.getContext().getContentResolver().openInputStream(uri);
            ExifInterface exifInterface;
            // Above API 23 EXIF is read from the content stream; older levels use uri.getPath() as
            // a file path, and if that fails the catch leaves the bitmap unrotated.
            if (Build.VERSION.SDK_INT > 23) {
                exifInterface = new ExifInterface(inputStream);
            }
            else {
                exifInterface = new ExifInterface(uri.getPath());
            }
            // Orientations 3, 6 and 8 map to 180, 90 and 270 degrees; every other value, including
            // the default 1 when the tag is missing, leaves 0.
            switch (exifInterface.getAttributeInt("Orientation", 1)) {
                case 3: {
                    degrees = 180;
                    break;
                }
                case 6: {
                    degrees = 90;
                    break;
                }
                case 8: {
                    degrees = 270;
                    break;
                }
            }
        }
        catch (Exception ex) {
            degrees = 0;
        }
        // Only a real rotation recycles the input; with 0 the same bitmap object is returned.
        if (degrees != 0) {
            return rotateBitmap(bitmap, degrees);
        }
        return bitmap;
    }

    public final void startDownloadTask(final String s, final String s2, final long n) {
        final FileDownloadTask task = new FileDownloadTask(s, s2, n);
        // The task is registered before it runs so cancelTask can find it; a task already under
        // key s is dropped from the map without being cancelled.
        this.uploadTasks.put(s, task);
        // Runs on ExecutorManager's pool instead of AsyncTask's default serial executor.
        task.executeOnExecutor(ExecutorManager.getInstance().getPool(), new Void[0]);
    }

    public final void startTasksFor(final ArrayList<TransferRecord> list, final ConfirmNewPinActivity confirmNewPinActivity) {
        final Iterator<TransferRecord> iterator = list.iterator();
        while (iterator.hasNext()) {
            final TransferRecord transferRecord = iterator.next();
            // Each record gets its own task carrying the activity, keyed by its file prefix.
            final FileDownloadTask task = new FileDownloadTask(transferRecord.getFilePrefix(), transferRecord.getPhoneNumber(), transferRecord.getGroupId(), confirmNewPinActivity);
            this.uploadTasks.put(transferRecord.getFilePrefix(), task);
            task.executeOnExecutor(ExecutorManager.getInstance().getPool(), new Void[0]);
        }
    }

    public final void startThumbTask(final String s) {
        final FileUploadTask task = new FileUploadTask(s);
        this.downloadTasks.put(s, task);
        task.executeOnExecutor(ExecutorManager.getInstance().getPool(), new Void[0]);
    }

    public final boolean isThumbLoading(final String s) {
        final FileUploadTask fileUploadTask = this.downloadTasks.get(s);
        // Unknown keys report false.
        return fileUploadTask != null && fileUploadTask.isUploading();
    }

    public final void showPreview(final Activity activity, final Uri uri, final String s, final long n, final String s2, final Bitmap imageBitmap, final long n2) {
        if (activity != null) {
            final ViewGroup viewGroup = (ViewGroup)activity.findViewById(R.id.contact_history_root_view_rl);
            // Only one preview may be open at a time: an existing card blocks a second selection
            // with a toast.
            if (viewGroup.findViewById(R.id.attachment_preview_layout_root_cv) != null) {
                Toast.makeText(activity, R.string.FILE_ALREADY_SELECTED_FOR_SENDING, 1).show();
                return;
            }
            final LayoutInflater layoutInflater = (LayoutInflater)activity.getSystemService("layout_inflater");
            if (layoutInflater == null) {
                return;
            }
            final CardView cardView = (CardView)layoutInflater.inflate(R.layout.attachment_preview_layout, (ViewGroup)viewGroup, false);
            // -2 is WRAP_CONTENT, and rules 11 and 10 are ALIGN_PARENT_RIGHT and ALIGN_PARENT_TOP,
            // pinning the card to the top-right corner.
            final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(-2, -2);
            layoutParams.addRule(11);
            layoutParams.addRule(10);
            final ImageView imageView = (ImageView)cardView.findViewById(R.id.attachment_preview_layout_image_iv);
            // This single slide-out is handed to both the cancel and send listeners; its
            // PreviewAnimationListener removes the card when it ends after 250 ms.
            final Animation loadAnimation = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.slide_out_right);
            loadAnimation.setDuration(250L);
            loadAnimation.setAnimationListener((Animation.AnimationListener)new PreviewAnimationListener(viewGroup));
            ((ImageView)cardView.findViewById(R.id.attachment_preview_layout_cancel_iv)).setOnClickListener(new BiometricCardClickListener(this, cardView, loadAnimation, 1));
            final CardView previewCard = cardView;
            final ImageView sendView = (ImageView)cardView.findViewById(R.id.attachment_preview_layout_send_iv);
            // showPreview's s2, the name shown on the card, becomes the output file name in
            // sendAttachment, while s is passed first to EncryptFileTask.
            sendView.setOnClickListener(new SendPreviewClickListener(this, sendView, uri, activity, s2, s, n, n2, previewCard, loadAnimation));
            final ImageView rotateLeftView = (ImageView)previewCard.findViewById(R.id.attachment_preview_layout_rotate_left_iv);
            final ImageView rotateRightView = (ImageView)previewCard.findViewById(R.id.attachment_preview_layout_rotate_right_iv);
            // Rotation buttons stay only for a supplied bitmap whose name s2 has extension type 1;
            // in every other case they are hidden (8 is GONE).
            if (imageBitmap != null) {
                imageView.setImageBitmap(imageBitmap);
                if (FileTypes.getExtensionType(s2) == 1) {
                    // Left gets a MediaClickListener of kind 1; right gets a RotateClickListener
                    // of kind 0, which calls rotateRight.
                    rotateLeftView.setOnClickListener(new MediaClickListener(1, this, imageView));
                    rotateRightView.setOnClickListener(new RotateClickListener(0, this, imageView));
                }
                else {
                    rotateLeftView.setVisibility(8);
                    rotateRightView.setVisibility(8);
                }
            }
            else {
                // Without a bitmap, a themed placeholder icon is shown.
                imageView.setImageResource(ThemeUtils.resolveAttribute(activity.getApplicationContext(), R.attr.ic_file_placeholder_white));
                rotateLeftView.setVisibility(8);
                rotateRightView.setVisibility(8);
            }
            ((TextView)previewCard.findViewById(R.id.attachment_preview_layout_size_tv)).setText((CharSequence)NetworkUtils.formatSize(n));
            ((TextView)previewCard.findViewById(R.id.attachment_preview_layout_name_tv)).setText((CharSequence)s2);
            // The card is added only after its listeners and texts are set; its root id now makes
            // the open-preview check above succeed.
            viewGroup.addView(previewCard, (ViewGroup.LayoutParams)layoutParams);
            final Animation loadAnimation2 = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.slide_in_right);
            loadAnimation2.setDuration(250L);
            previewCard.startAnimation(loadAnimation2);
            final Animation loadAnimation3 = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.grow);
            loadAnimation3.setDuration(250L);
            // The same grow animation instance runs on each direct child while the card itself
            // slides in.
            for (int i = 0; i < previewCard.getChildCount(); ++i) {
                previewCard.getChildAt(i).startAnimation(loadAnimation3);
            }
        }
    }

    public final void cancelOtherTasks(final String s) {
        // Iterating a ConcurrentHashMap does not throw ConcurrentModificationException if tasks
        // are added meanwhile.
        for (final Map.Entry<String, FileDownloadTask> entry : this.uploadTasks.entrySet()) {
            if (entry.getKey().equals(s)) {
                continue;
            }
            final FileDownloadTask value = entry.getValue();
            if (!value.isDownloading()) {
                continue;
            }
            // cancel(true) may interrupt the worker thread; the entry stays in the map.
            value.cancel(true);
        }
    }

    public final void cancelOtherThumbTasks(final String s) {
        // Same pattern as cancelOtherTasks, applied to the FileUploadTask map using isUploading.
        for (final Map.Entry<String, FileUploadTask> entry : this.downloadTasks.entrySet()) {
            if (entry.getKey().equals(s)) {
                continue;
            }
            final FileUploadTask value = entry.getValue();
            if (!value.isUploading()) {
                continue;
            }
            value.cancel(true);
        }
    }

    public final void cancelTask(final String s) {
        final FileDownloadTask fileDownloadTask = this.uploadTasks.get(s);
        // Missing keys and tasks that are not downloading are ignored.
        if (fileDownloadTask != null && fileDownloadTask.isDownloading()) {
            fileDownloadTask.cancel(true);
        }
    }

    public final void cancelThumbTask(final String s) {
        final FileUploadTask fileUploadTask = this.downloadTasks.get(s);
        if (fileUploadTask != null && fileUploadTask.isUploading()) {
            fileUploadTask.cancel(true);
        }
    }
}
