/*
 * Stores and looks up name and phone pairs in the address_book table of the encrypted database
 * held by HistoryDatabase. The instance registers itself as a listener while its fields
 * initialise, and the insert statement is compiled only in onDatabaseReady, so insertContact
 * depends on that callback having run first. Methods are synchronized on the instance, which
 * serialises use of the one reused insert statement; returned cursors stay open for the caller to
 * close.
 */
package app.storage;

import app.contacts.ContactInfo;
import app.log.Log2;
import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;
import phone.PhoneNumberFormatter;
import pin.KeyException;
import pin.PinException;
import pin.ProtocolException;

public final class AddressBookDb implements DatabaseListener {
	private final HistoryDatabase dbHolder = HistoryDatabase.registerListener(this);
	private SQLiteStatement insertStatement;

	AddressBookDb() throws KeyException, ProtocolException, PinException {
	}

	@Override
	public final void onDatabaseReady(SQLiteDatabase db) {
		Log2.logAt(Log2.debugLevel, "ADDRESSBOOKDB onDbConnectionOpen");
		// If this callback runs again, the statement is recompiled against the new database
		// handle.
		insertStatement = db.compileStatement("insert into address_book(full_name,phone_number) values (?,?);");
	}
	
	public final synchronized void clearAll() {
		dbHolder.getDatabase().delete("address_book", null, null);
	}

	/**
	 * A null or empty name applies no filter and returns every contact; otherwise full_name must
	 * contain name anywhere, e.g. "ann" matches "Joanna". Rows come back ordered by full_name.
	 */
	public final synchronized Cursor queryByName(String name) {
		return dbHolder.getDatabase().query(
			"address_book",
			null,
			(name != null && !"".equals(name))
				? "full_name like ?"
				: null,
			(name != null && !"".equals(name))
				? new String[] {"%" + name + "%"}
				: null,
			null,
			null,
			"full_name"
		);
	}
	public final synchronized ContactInfo findContactByPhone(String p) {
		// A row matches the exact input or any stored number ending with the comparable form; if
		// p2 were "5551234", a stored "+1 5551234" would match through "%5551234".
		String p2 = PhoneNumberFormatter.toComparableForm(p);
		Cursor cursor = null;
		ContactInfo ci = null;
		try {
			cursor = dbHolder.getDatabase().query(
				"address_book",
				null,
				"phone_number = ? OR phone_number LIKE ? ",
				new String[] {p, "%" + p2},
				null,
				null,
				null
			);
			// Only the first matching row is used, and with no ORDER BY, which row that is among
			// several matches is left to SQLite.
			if(cursor.getCount() > 0)
			{
				cursor.moveToFirst();
				ci = new ContactInfo();
				ci.setDisplayName(cursor.getString(cursor.getColumnIndexOrThrow("full_name")));
				ci.setType(7);
				ci.setPhoneNumber(cursor.getString(cursor.getColumnIndexOrThrow("phone_number")));
				ci.flag();
			}
		}
		catch(Exception e)
		{
			// Failures are printed and swallowed, so callers get null both for no match and for an
			// error.
			e.printStackTrace();
		}
		finally
		{
			if(cursor != null)
				cursor.close();
		}
		return ci;
	}

	public final synchronized String findNameByPhone(String p) {
		String p2 = PhoneNumberFormatter.toComparableForm(p);
		Cursor cursor = null;
		try {
			cursor = dbHolder.getDatabase().query(
				"address_book",
				null,
				"phone_number = ? OR phone_number LIKE ? ",
				new String[] {p, "%" + p2},
				null,
				null,
				null
			);
			if(cursor.getCount() > 0)
			{
				String name = "";
				cursor.moveToFirst();
				name = cursor.getString(cursor.getColumnIndexOrThrow("full_name"));
				return name;
			}
			// This method returns "" rather than null, both when nothing matches and after an
			// exception.
			return "";
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	public final synchronized long insertContact(String n, String p) {
		insertStatement.bindString(1, n);
		insertStatement.bindString(2, p);
		return (long)insertStatement.executeInsert();
	}

	public final synchronized Cursor queryByPhoneLike(String p) {
		return dbHolder.getDatabase().query(
			"address_book",
			null,
			"phone_number LIKE ?",
			new String[] {"%" + p + "%"},
			null,
			null,
			null
		);
	}
}
