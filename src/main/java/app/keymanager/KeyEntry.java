package app.keymanager;

import android.util.Base64;

import java.util.Date;

import app.crypto.keys.CipherIv;
import app.crypto.keys.PrivateKeyHolder;

import net.sqlcipher.Cursor;

// One row of the sodium_key table: a contact's public key, or one of the own key pair's halves ("OWN_KEY").
public final class KeyEntry {
	private final String phoneNumber;
	private final Date validityStart;
	private final Date validityEnd;
	private final String keyId;
	private final int keyType;
	private final String encodedKey;
	int status;

	public KeyEntry(String phoneNumber, Date validityStart, Date validityEnd, String keyId, int keyType,
			String encodedKey, int status) {
		this.phoneNumber = phoneNumber;
		this.validityStart = validityStart;
		this.validityEnd = validityEnd;
		this.keyId = keyId;
		this.keyType = keyType;
		this.encodedKey = encodedKey;
		this.status = status;
	}

	public static KeyEntry fromCursor(Cursor cursor) {
		return new KeyEntry(cursor.getString(cursor.getColumnIndex("phone_number")),
				dateAt(cursor, "validity_start"), dateAt(cursor, "validity_end"),
				cursor.getString(cursor.getColumnIndex("key_id")),
				KeyNames.typeOf(cursor.getString(cursor.getColumnIndex("key_type"))),
				cursor.getString(cursor.getColumnIndex("encoded_key")),
				KeyNames.statusOf(cursor.getString(cursor.getColumnIndex("status"))));
	}

	private static Date dateAt(Cursor cursor, String column) {
		int index = cursor.getColumnIndex(column);
		if (cursor.isNull(index) || cursor.getLong(index) == Long.MAX_VALUE) {
			return null;
		}
		return new Date(cursor.getLong(index));
	}

	// The key itself: a CipherIv for a public key, a PrivateKeyHolder for a private one.
	public final Object getKey() {
		if (encodedKey == null) {
			return null;
		}
		byte[] raw = Base64.decode(encodedKey, Base64.NO_WRAP);
		return keyType == 1 ? new CipherIv(raw) : new PrivateKeyHolder(raw);
	}

	public final String getPhoneNumber() {
		return phoneNumber;
	}

	public final Date getValidityStart() {
		return validityStart;
	}

	public final Date getValidityEnd() {
		return validityEnd;
	}

	public final String getKeyId() {
		return keyId;
	}

	public final int getKeyType() {
		return keyType;
	}

	public final String getEncodedKey() {
		return encodedKey;
	}

	public final int getStatus() {
		return status;
	}

	@Override
	public final String toString() {
		return "KeyEntry[" + phoneNumber + " id " + keyId + " " + KeyNames.typeName(keyType) + " "
				+ KeyNames.statusName(status) + " from " + validityStart + " to " + validityEnd + "]";
	}
}
