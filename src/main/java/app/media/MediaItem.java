package app.media;

import android.graphics.Bitmap;

import app.upload.TransferDatabase;
import app.upload.TransferRecord;

import java.util.Date;

public final class MediaItem {
    private String displayName;
    private Bitmap bitmap;
    private boolean loaded;
    private final String contactName;
    private final String prefix;
    private final String mimeType;
    private String uri;
    private final Date date;
    private final long groupId;
    private final int status;

    public MediaItem(String name, Bitmap bitmap, boolean loaded, String contactName, String prefix, String mimeType,
                     String uri, Date date, long groupId, int status) {
        this.displayName = name;
        this.bitmap = bitmap;
        this.loaded = loaded;
        this.contactName = contactName;
        this.prefix = prefix;
        this.mimeType = mimeType;
        this.uri = uri;
        this.date = date;
        this.groupId = groupId;
        this.status = status;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void markLoaded() {
        loaded = true;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public Date getDate() {
        return date;
    }

    public long getGroupId() {
        return groupId;
    }

    public int getStatus() {
        return status;
    }

    public long getSize() {
        TransferRecord record = TransferDatabase.findTransfer(prefix);
        return record == null ? 0 : record.getFileSize();
    }
}
