/*
 * Immutable pair of an export outcome code, 0 to 4 as set by the export tasks, and the attachment
 * it concerns.
 */
package app.attachment;

import app.media.MediaItem;

public final class ExportResult {
    private final int code;
    private final MediaItem attachment;

    public ExportResult(int code, MediaItem attachment) {
        this.attachment = attachment;
        this.code = code;
    }

    public final MediaItem getAttachment() {
        return this.attachment;
    }

    public final int getCode() {
        return this.code;
    }
}
