package app.preview;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.ImageView;
import android.widget.Toast;

import app.listeners.TaskCancelListener;
import app.log.Log2;

import com.garvirio.beta.R;

import java.io.IOException;
import java.io.InputStream;

/** Loads an image attachment off the main thread (cancellable while it loads) and shows it in a dialog. */
public final class ImagePreviewTask extends AsyncTask<Void, Void, Bitmap> {

    private static final int MAX_SIDE = 2048;

    private final Uri uri;
    private final String name;
    private final Activity activity;
    private AlertDialog progress;

    public ImagePreviewTask(Uri uri, String name, Activity activity) {
        this.uri = uri;
        this.name = name;
        this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
        progress = new AlertDialog.Builder(activity).setTitle(name).setMessage(R.string.FILE_LOADING)
            .setNegativeButton(R.string.QTN_CANCEL, new TaskCancelListener(this, 1)).setCancelable(false).show();
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, bounds);
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > MAX_SIDE) {
                options.inSampleSize *= 2;
            }
            try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
                return BitmapFactory.decodeStream(in, null, options);
            }
        } catch (IOException | RuntimeException e) {
            Log2.logError("Image preview failed", e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (progress.isShowing()) {
            progress.dismiss();
        }
        if (activity.isFinishing()) {
            return;
        }
        if (bitmap == null) {
            Toast.makeText(activity, R.string.ATTACHMENT_PREVIEW_NOT_AVAILABLE, Toast.LENGTH_SHORT).show();
            return;
        }
        ImageView view = new ImageView(activity);
        view.setAdjustViewBounds(true);
        view.setImageBitmap(bitmap);
        new AlertDialog.Builder(activity).setTitle(name).setView(view).setPositiveButton(R.string.QTN_CLOSE, null).show();
    }
}
