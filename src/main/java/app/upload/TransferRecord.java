/*
 * Holds one transfer row as TransferDatabase reads it and exposes it through getters only. Every
 * field is set once in the constructor and no setter exists, so a changed row needs a new record.
 */
package app.upload;

public final class TransferRecord {
    private int bytesTransferred;
    private long fileExpiration;
    private long groupId;
    private int fileSize;
    private int fileStatus;
    private int previewSize;
    private boolean mine;
    private boolean previewTransferred;
    private long timestamp;
    private String phoneNumber;
    private String displayName;
    private String filePrefix;
    private String mimeType;
    private String downloadedFilePath;
    private String nonce;
    private String senderKey;

    /**
     * The parameter order differs from the field order. TransferDatabase passes values by
     * position, and fileSize, previewSize and bytesTransferred are all int, so a reordering would
     * compile without any error.
     */
    public TransferRecord(long timestamp, String phoneNumber, boolean mine,
                          String filePrefix, String displayName, int fileSize,
                          int previewSize, int bytesTransferred,
                          boolean previewTransferred, String nonce,
                          String mimeType, String downloadedFilePath,
                          int fileStatus, long fileExpiration,
                          String senderKey, long groupId) {
        this.timestamp = timestamp;
        // A null phone number is stored as an empty string, so getPhoneNumber never returns null;
        // every other reference field keeps a null as given.
        this.phoneNumber = phoneNumber == null ? "" : phoneNumber;
        this.mine = mine;
        this.filePrefix = filePrefix;
        this.displayName = displayName;
        this.fileSize = fileSize;
        this.previewSize = previewSize;
        this.bytesTransferred = bytesTransferred;
        this.previewTransferred = previewTransferred;
        this.nonce = nonce;
        this.mimeType = mimeType;
        this.downloadedFilePath = downloadedFilePath;
        this.fileStatus = fileStatus;
        this.fileExpiration = fileExpiration;
        this.senderKey = senderKey;
        this.groupId = groupId;
    }

    public final int getBytesTransferred() {
        return this.bytesTransferred;
    }

    public final String getPhoneNumber() {
        return this.phoneNumber;
    }

    public final String getDisplayName() {
        return this.displayName;
    }

    public final long getFileExpiration() {
        return this.fileExpiration;
    }

    public final String getFilePrefix() {
        return this.filePrefix;
    }

    public final int getFileSize() {
        return this.fileSize;
    }

    public final int getFileStatus() {
        return this.fileStatus;
    }

    public final String getDownloadedFilePath() {
        return this.downloadedFilePath;
    }

    public final long getGroupId() {
        return this.groupId;
    }

    public final String getMimeType() {
        return this.mimeType;
    }

    public final String getNonce() {
        return this.nonce;
    }

    public final int getPreviewSize() {
        return this.previewSize;
    }

    public final String getSenderKey() {
        return this.senderKey;
    }

    public final long getTimestamp() {
        return this.timestamp;
    }

    /**
     * Comes from an integer column in which only 1 means true; the same holds for
     * isPreviewTransferred.
     */
    public final boolean isMine() {
        return this.mine;
    }

    public final boolean isPreviewTransferred() {
        return this.previewTransferred;
    }
}
