/*
 * Lazily created shared facade over AddressBookDb that turns every address-book call into a no-op
 * or a null result until open() has built the backing store. PinManager.onPinUnlocked calls
 * open(); if construction throws, the error is printed and the field stays null, so later calls
 * keep behaving as unopened.
 */
package app.storage;

import app.contacts.ContactInfo;
import net.sqlcipher.Cursor;

public final class DatabaseManager {
	private static DatabaseManager instance;
	private AddressBookDb addressBookDb;

	private DatabaseManager() {
	}

	public static DatabaseManager getInstance() {
		if(instance == null) {
			instance = new DatabaseManager();
		}
		return instance;
	}

	public final void clearAddressBook() {
		if(addressBookDb != null) {
			addressBookDb.clearAll();
		}
	}

	public final Cursor queryAddressBook(String search) {
		if (addressBookDb != null) {
			return addressBookDb.queryByName(search);
		}
		return null;
	}

	public final ContactInfo findContactByPhone(String phone) {
		if (addressBookDb != null) {
			return addressBookDb.findContactByPhone(phone);
		}
		return null;
	}

	public final String findNameByPhone(String phone) {
		if (addressBookDb != null) {
			return addressBookDb.findNameByPhone(phone);
		}
		// Returns null when unopened, whereas AddressBookDb.findNameByPhone returns "" for no
		// match.
		return null;
	}

	public final Cursor queryByPhoneLike(String value) {
		if(addressBookDb != null) {
			return addressBookDb.queryByPhoneLike(value);
		}

		return null;
	}

	public final void open() {
		try {
			if(addressBookDb == null) {
				addressBookDb = new AddressBookDb();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void insertContact(String n, String p) {
		if(addressBookDb != null) {
			addressBookDb.insertContact(n, p);
		}
	}
}
