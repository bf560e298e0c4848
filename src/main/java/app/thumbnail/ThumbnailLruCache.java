package app.thumbnail;

import android.graphics.Bitmap;
import android.util.LruCache;

final class ThumbnailLruCache extends LruCache<String, Bitmap> {
    ThumbnailLruCache(int cacheSizeKb) {
        super(cacheSizeKb);
    }

    @Override
    protected int sizeOf(String key, Bitmap bitmap) {
        return bitmap.getByteCount() / 1024;
    }
}
