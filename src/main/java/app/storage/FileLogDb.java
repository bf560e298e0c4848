/*
 * Records file transfers as rows of the file_log table in the shared HistoryDatabase connection,
 * with later updates keyed mostly by file_prefix. insert writes a whole TransferRecord through a
 * statement compiled in onDatabaseReady, also storing a normalized copy of the phone number that
 * the phone-based queries and deletes match against. Other calls change the status and downloaded
 * path of existing rows, and the query methods return open cursors filtered by group, phone,
 * prefix, path or status, ordered by timestamp in all but the prefix lookup. Every method is
 * synchronized on the instance, so the shared insert statement is never bound by two threads at
 * once.
 */
package app.storage;

import android.content.ContentValues;
import android.net.Uri;
import app.log.Log2;
import app.upload.TransferRecord;
import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;
import phone.PhoneNumberFormatter;
import pin.KeyException;
import pin.PinException;
import pin.ProtocolException;

public final class FileLogDb implements DatabaseListener {
	private final HistoryDatabase dbHolder = HistoryDatabase.registerListener(this);

	private SQLiteStatement insertStatement;

	public FileLogDb() throws KeyException, ProtocolException, PinException {
	}

	@Override
	public final void onDatabaseReady(SQLiteDatabase db) {
		Log2.logAt(Log2.debugLevel, "FileLogDB onDbConnectionOpen");
		// The seventeen placeholders follow this column order and insert binds by the same
		// positions, so adding or reordering a column means changing both together.
		insertStatement = db.compileStatement("insert into file_log(timestamp,phone_number,mine,file_prefix,display_name,file_size,preview_size,bytes_transferred,preview_transferred,nonce,mime_type,downloaded_file_path,file_status,file_expiration,sender_key,group_id,normalized_phone_number) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);");
	}

	public final synchronized void clearAll() {
		dbHolder.getDatabase().delete("file_log", null, null);
	}

	public final synchronized void deleteByPrefix(String prefix) {
		dbHolder.getDatabase().delete("file_log", "file_prefix = ?", new String[] {prefix});
	}

	public final synchronized void deleteByGroup(long groupId) {
		dbHolder.getDatabase().delete("file_log", "group_id = ?", new String[] {String.valueOf(groupId)});
	}

	public final synchronized void deleteByPhone(String phone) {
		// Matches the normalized column, so the same normalize call used at insert lets
		// differently formatted spellings of one number delete the same rows.
		dbHolder.getDatabase().delete("file_log", "normalized_phone_number = ?", new String[] {PhoneNumberFormatter.normalize(phone)});
	}

	public final synchronized Cursor queryImagesByGroup(long groupId) {
		return dbHolder.getDatabase().query(
			"file_log",
			null,
			"(file_status = ? OR file_status= ? ) AND group_id = ? AND mime_type LIKE ?",
			new String[] {
				String.valueOf(3),
				String.valueOf(7),
				String.valueOf(groupId),
				"image%"
			},
			null,
			null,
			"timestamp DESC"
		);
	}

	public final synchronized Cursor queryByGroup(long groupId) {
		// Unlike the other group queries this has no status filter and returns oldest first.
		return dbHolder.getDatabase().query(
			"file_log",
			null,
			"group_id = ? ",
			new String[] {String.valueOf(groupId)},
			null,
			null,
			"timestamp"
		);
	}

	public final synchronized Cursor queryByPhone(String toPhone) {
		// Oldest first and unfiltered by status, unlike queryRecentByPhone.
		return dbHolder.getDatabase().query(
			"file_log",
			null,
			"normalized_phone_number = ? ",
			new String[] {PhoneNumberFormatter.normalize(toPhone)},
			null,
			null,
			"timestamp"
		);
	}

	public final synchronized Cursor queryCompletedTransfers() {
		// The same two status values as the image and recent queries, in the other order, which
		// makes no difference to the OR.
		return dbHolder.getDatabase().query(
			"file_log",
			null,
			"file_status = ? OR file_status = ? ",
			new String[] {
				String.valueOf(7),
				String.valueOf(3)
			},
			null,
			null,
			"timestamp DESC"
		);
	}

	public final synchronized Cursor queryRecentByGroup(long groupId) {
		// The final argument is a row limit: at most 15 rows, newest first.
		return dbHolder.getDatabase().query(
			"file_log",
			null,
			"group_id = ?  AND (file_status = ? OR file_status = ? )",
			new String[] {
				String.valueOf(groupId),
				String.valueOf(3),
				String.valueOf(7)
			},
			null,
			null,
			"timestamp DESC",
			"15"
		);
	}

	public final synchronized Cursor queryRecentByPhone(String toPhone, boolean type) {
		// With type true the result is capped at 15 rows like queryRecentByGroup; with false the
		// limit is null and every matching row is returned.
		return dbHolder.getDatabase().query(
			"file_log",
			null,
			"normalized_phone_number = ?  AND (file_status = ? OR file_status = ? )",
			new String[] {
				PhoneNumberFormatter.normalize(toPhone),
				String.valueOf(7),
				String.valueOf(3)
			},
			null,
			null,
			"timestamp DESC",
			type ? "15" : null
		);
	}

	public final synchronized long insert(TransferRecord log) {
		insertStatement.bindLong(1, log.getTimestamp());
		insertStatement.bindString(2, log.getPhoneNumber());
		// Booleans are stored as 1 or 0 integers, here and for preview_transferred.
		insertStatement.bindLong(3, log.isMine() ? 1 : 0);
		insertStatement.bindString(4, log.getFilePrefix());
		insertStatement.bindString(5, log.getDisplayName());
		insertStatement.bindLong(6, log.getFileSize());
		insertStatement.bindLong(7, log.getPreviewSize());
		insertStatement.bindLong(8, log.getBytesTransferred());
		insertStatement.bindLong(9, log.isPreviewTransferred() ? 1 : 0);
		insertStatement.bindString(10, log.getNonce());
		insertStatement.bindString(11, log.getMimeType());
		insertStatement.bindString(12, log.getDownloadedFilePath());
		insertStatement.bindLong(13, log.getFileStatus());
		insertStatement.bindLong(14, log.getFileExpiration());
		insertStatement.bindString(15, log.getSenderKey());
		insertStatement.bindLong(16, log.getGroupId());
		// The normalized number is computed here rather than read from the record, so queryByPhone
		// and deleteByPhone can match it with the same normalize call.
		insertStatement.bindString(17, PhoneNumberFormatter.normalize(log.getPhoneNumber()));
		return insertStatement.executeInsert();
	}

	public final synchronized boolean existsByPrefix(String prefix) {
		boolean findex = false;
		Cursor cur = dbHolder.getDatabase().query(
			"file_log",
			null,
			"file_prefix = ?",
			new String[] {prefix},
			null,
			null,
			null
		);
		// Any number of matches counts as true; only the count is needed, so the cursor is closed
		// at once.
		if(cur.getCount() > 0)
			findex = true;
		cur.close();
		return findex;
	}

	public final synchronized void markFailed(String prefix) {
		try {
			ContentValues values = new ContentValues();
			// Writes status 5 for every row with this prefix; unlike updateStatus, failures are
			// printed and swallowed.
			values.put("file_status", Integer.valueOf(5));
			dbHolder.getDatabase().update("file_log", values, "file_prefix = ?", new String[] {prefix});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final synchronized void updateStatus(int status, String prefix) {
		ContentValues values = new ContentValues();
		values.put("file_status", Integer.valueOf(status));
		dbHolder.getDatabase().update(
			"file_log",
			values,
			"file_prefix = ?",
			new String[] {prefix}
		);
	}

	public final synchronized void markDownloaded(String prefix, String path) {
		ContentValues values = new ContentValues();
		// Status 7 and the path are written in one UPDATE to every row with this prefix.
		values.put("file_status", Integer.valueOf(7));
		values.put("downloaded_file_path", path);
		dbHolder.getDatabase().update("file_log", values, "file_prefix = ?", new String[] {prefix});
	}

	public final synchronized void updatePathById(long id, String fn) {
		ContentValues values = new ContentValues();
		values.put("downloaded_file_path", fn);
		// Unlike the other path setters, this one targets a single row by its _id.
		dbHolder.getDatabase().update("file_log", values, "_id = ?", new String[]{String.valueOf(id)});
	}

	public final synchronized void updatePathByPrefix(String prefix, String fn) {
		ContentValues values = new ContentValues();
		values.put("downloaded_file_path", fn);
		dbHolder.getDatabase().update("file_log", values, "file_prefix = ?", new String[]{prefix});
	}

	public final synchronized void updatePathFromUri(Uri uri, String prefix) {
		ContentValues values = new ContentValues();
		// Stores the URI's string form in the same column the plain path setters write, so readers
		// of downloaded_file_path may see either form.
		values.put("downloaded_file_path", uri.toString());
		dbHolder.getDatabase().update(
			"file_log",
			values,
			"file_prefix = ?",
			new String[] {prefix}
		);
	}

	public final synchronized Cursor queryByPrefix(String filePrefix) {
		// The leading true makes the query DISTINCT and the trailing "1" caps it at one row, so
		// duplicate prefixes yield only the first row found.
		return dbHolder.getDatabase().query(
			true,
			"file_log",
			null,
			"file_prefix = ?",
			new String[] {filePrefix},
			null,
			null,
			null,
			"1"
		);
	}

	public final synchronized Cursor queryAll() {
		return dbHolder.getDatabase().query(
			"file_log",
			null,
			null,
			null,
			null,
			null,
			"timestamp DESC"
		);
	}

	public final synchronized Cursor queryByPath(String downloadedFilePath) {
		return dbHolder.getDatabase().query(
			"file_log",
			null,
			"downloaded_file_path LIKE ?",
			new String[] {downloadedFilePath},
			null,
			null,
			"timestamp DESC"
		);
	}
}
