/*
 * Keeps the one process-wide gateway to the transfer rows stored in FileLogDb and turns those rows
 * into TransferRecord objects. ensureDataStore must run first: until a FileLogDb exists, every
 * query returns null, every update, insert or delete does nothing and hasTransfer returns false.
 * The instance methods pass straight through to FileLogDb. The static getAllTransfers and
 * findTransfer read cursors from queryAll and queryByKey and map each row column by column.
 */
package app.upload;

import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;

import app.storage.FileLogDb;

public final class TransferDatabase {
    /**
     * Created lazily by getInstance on first use and never replaced afterwards.
     */
    private static TransferDatabase instance;

    /**
     * Null until ensureDataStore succeeds; every method except isPending checks it before touching
     * the database.
     */
    private FileLogDb dataStore;

    private TransferDatabase() {
    }

    /**
     * The constructor is private, so callers go through here and share one instance and its single
     * dataStore.
     */
    public static TransferDatabase getInstance() {
        if (instance == null) {
            instance = new TransferDatabase();
        }

        return instance;
    }

    /**
     * Passes the id to FileLogDb.queryImagesByGroup. The caller receives the open cursor and is
     * responsible for closing it.
     */
    public final net.sqlcipher.Cursor queryById(long id) {
        if (dataStore == null) {
            return null;
        }

        return dataStore.queryImagesByGroup(id);
    }

    /**
     * findTransfer's prefix argument reaches FileLogDb.queryByPrefix through this method.
     */
    public final net.sqlcipher.Cursor queryByKey(String key) {
        if (dataStore == null) {
            return null;
        }

        return dataStore.queryByPrefix(key);
    }

    /**
     * Feeds getAllTransfers, which walks the cursor to its end and then closes it.
     */
    public final net.sqlcipher.Cursor queryAll() {
        if (dataStore == null) {
            return null;
        }

        return dataStore.queryAll();
    }

    /**
     * Creates the FileLogDb at most once. A failure during creation is printed and swallowed,
     * leaving dataStore null, so later calls take their empty paths and a later call here can try
     * again.
     */
    public final void ensureDataStore() {
        try {
            if (dataStore == null) {
                dataStore = new FileLogDb();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final net.sqlcipher.Cursor queryByGroup(long groupId) {
        if (dataStore == null) {
            return null;
        }

        return dataStore.queryByGroup(groupId);
    }

    public final net.sqlcipher.Cursor queryByPhone(String phoneNumber) {
        if (dataStore == null) {
            return null;
        }

        return dataStore.queryByPhone(phoneNumber);
    }

    public final net.sqlcipher.Cursor queryByMime(String mimeType) {
        if (dataStore == null) {
            return null;
        }

        return dataStore.queryByPath(mimeType);
    }

    public final net.sqlcipher.Cursor queryPending() {
        if (dataStore == null) {
            return null;
        }

        return dataStore.queryCompletedTransfers();
    }

    public final net.sqlcipher.Cursor queryExpired(long threshold) {
        if (dataStore == null) {
            return null;
        }

        return dataStore.queryRecentByGroup(threshold);
    }

    public final net.sqlcipher.Cursor queryByStatus(String phoneNumber, boolean includeSelf) {
        if (dataStore == null) {
            return null;
        }

        return dataStore.queryRecentByPhone(phoneNumber, includeSelf);
    }

    /**
     * The record is dropped without notice when ensureDataStore has not yet created the store.
     */
    public final void insertTransfer(TransferRecord InfoImage) {
        if (dataStore == null) {
            return;
        }

        dataStore.insert(InfoImage);
    }

    public final void updateStatus(String number) {
        if (dataStore == null) {
            return;
        }

        dataStore.markFailed(number);
    }

    /**
     * UploadResultHandler calls this with 2 and the uploaded file's name after a successful
     * open-slot request; both values go to FileLogDb.updateStatus.
     */
    public final void updatePreview(int groupId, String nonce) {
        if (dataStore == null) {
            return;
        }

        dataStore.updateStatus(groupId, nonce);
    }

    public final void updateSender(String path, String senderKey) {
        if (dataStore == null) {
            return;
        }

        dataStore.markDownloaded(path, senderKey);
    }

    public final void updateDownloadPath(long id, String path) {
        if (dataStore == null) {
            return;
        }

        dataStore.updatePathById(id, path);
    }

    public final void updateNonce(String nonce, String path) {
        if (dataStore == null) {
            return;
        }

        dataStore.updatePathByPrefix(nonce, path);
    }

    public final void updateUri(Uri uri, String path) {
        if (dataStore == null) {
            return;
        }

        dataStore.updatePathFromUri(uri, path);
    }

    public final void deleteByPhone(String phoneNumber) {
        if (dataStore == null) {
            return;
        }

        dataStore.deleteByPhone(phoneNumber);
    }

    public final boolean hasTransfer(String prefix) {
        if (dataStore == null) {
            return false;
        }

        return dataStore.existsByPrefix(prefix);
    }

    public final void deleteByGroup(long groupId) {
        if (dataStore == null) {
            return;
        }

        dataStore.deleteByGroup(groupId);
    }

    public final void clearAll() {
        if (dataStore == null) {
            return;
        }

        dataStore.clearAll();
    }

    /**
     * A plain check on the status code that works even without a data store: isPending(3) and
     * isPending(7) are true, and isPending(4) is false.
     */
    public final boolean isPending(int status) {
        return status == 3 || status == 7;
    }

    public final void deleteByPrefix(String prefix) {
        if (dataStore == null) {
            return;
        }

        dataStore.deleteByPrefix(prefix);
    }

    /**
     * Returns an empty list, never null, when no data store exists. Otherwise it returns one
     * TransferRecord per row, in cursor order, and closes the cursor after the last row.
     */
    public static ArrayList getAllTransfers() {
        ArrayList attachments = new ArrayList();
        Cursor cursor = getInstance().queryAll();

        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Column names must match FileLogDb's schema. getColumnIndexOrThrow throws
                // IllegalArgumentException for a missing column, and nothing here catches it.
                String phoneNumber = cursor.getString(
                    cursor.getColumnIndexOrThrow("phone_number"));
                long timestamp = cursor.getLong(
                    cursor.getColumnIndexOrThrow("timestamp"));
                String displayName = cursor.getString(
                    cursor.getColumnIndexOrThrow("display_name"));
                int fileSize = cursor.getInt(
                    cursor.getColumnIndexOrThrow("file_size"));
                int previewSize = cursor.getInt(
                    cursor.getColumnIndexOrThrow("preview_size"));
                int bytesTransferred = cursor.getInt(
                    cursor.getColumnIndexOrThrow("bytes_transferred"));
                String nonce = cursor.getString(
                    cursor.getColumnIndexOrThrow("nonce"));
                String mimeType = cursor.getString(
                    cursor.getColumnIndexOrThrow("mime_type"));
                long fileExpiration = cursor.getLong(
                    cursor.getColumnIndexOrThrow("file_expiration"));
                String senderKey = cursor.getString(
                    cursor.getColumnIndexOrThrow("sender_key"));
                String transferPrefix = cursor.getString(
                    cursor.getColumnIndexOrThrow("file_prefix"));
                String downloadedPath = cursor.getString(
                    cursor.getColumnIndexOrThrow("downloaded_file_path"));
                long groupId = cursor.getLong(
                    cursor.getColumnIndexOrThrow("group_id"));
                int fileStatus = cursor.getInt(
                    cursor.getColumnIndexOrThrow("file_status"));
                // Flags are stored as integers: only 1 becomes true, and 0, 2 or any other value
                // becomes false.
                boolean isMine = cursor.getLong(
                    cursor.getColumnIndexOrThrow("mine")) == 1L;
                boolean previewTransferred = cursor.getLong(
                    cursor.getColumnIndexOrThrow("preview_transferred")) == 1L;
                // Arguments follow TransferRecord's constructor order, not the order in which the
                // columns were read. Swapping two arguments of the same type compiles but fills
                // the wrong fields.
                attachments.add(new TransferRecord(
                    timestamp, phoneNumber, isMine, transferPrefix, displayName,
                    fileSize, previewSize, bytesTransferred, previewTransferred,
                    nonce, mimeType, downloadedPath, fileStatus, fileExpiration,
                    senderKey, groupId));
            }

            if (!cursor.isClosed()) {
                cursor.close();
            }
        }

        return attachments;
    }

    /**
     * Builds a record from the first row that queryByKey matches and ignores any later rows.
     * Returns null when there is no data store or no matching row.
     */
    public static TransferRecord findTransfer(String prefix) {
        TransferRecord attachment = null;
        Cursor cursor = getInstance().queryByKey(prefix);

        // On a fresh cursor, moveToNext positions it on the first row and returns false when the
        // result is empty.
        if (cursor != null && cursor.moveToNext()) {
            String phoneNumber = cursor.getString(
                cursor.getColumnIndexOrThrow("phone_number"));
            long timestamp = cursor.getLong(
                cursor.getColumnIndexOrThrow("timestamp"));
            String displayName = cursor.getString(
                cursor.getColumnIndexOrThrow("display_name"));
            int fileSize = cursor.getInt(
                cursor.getColumnIndexOrThrow("file_size"));
            int previewSize = cursor.getInt(
                cursor.getColumnIndexOrThrow("preview_size"));
            int bytesTransferred = cursor.getInt(
                cursor.getColumnIndexOrThrow("bytes_transferred"));
            String nonce = cursor.getString(
                cursor.getColumnIndexOrThrow("nonce"));
            String mimeType = cursor.getString(
                cursor.getColumnIndexOrThrow("mime_type"));
            long expiration = cursor.getLong(
                cursor.getColumnIndexOrThrow("file_expiration"));
            String senderKey = cursor.getString(
                cursor.getColumnIndexOrThrow("sender_key"));
            String transferPrefix = cursor.getString(
                cursor.getColumnIndexOrThrow("file_prefix"));
            String downloadedPath = cursor.getString(
                cursor.getColumnIndexOrThrow("downloaded_file_path"));
            long groupId = cursor.getLong(
                cursor.getColumnIndexOrThrow("group_id"));
            int fileStatus = cursor.getInt(
                cursor.getColumnIndexOrThrow("file_status"));
            boolean isMine = cursor.getLong(
                cursor.getColumnIndexOrThrow("mine")) == 1L;
            boolean previewTransferred = cursor.getLong(
                cursor.getColumnIndexOrThrow("preview_transferred")) == 1L;
            // Uses the same column mapping and argument order as getAllTransfers, so a schema
            // change must be made in both places.
            attachment = new TransferRecord(
                timestamp, phoneNumber, isMine, transferPrefix, displayName,
                fileSize, previewSize, bytesTransferred, previewTransferred,
                nonce, mimeType, downloadedPath, fileStatus, expiration,
                senderKey, groupId);

            if (!cursor.isClosed()) {
                cursor.close();
            }
        }

        return attachment;
    }
}
