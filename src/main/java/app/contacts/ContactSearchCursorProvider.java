/*
 * Answers cursor queries by passing the search text to AddressBookProvider.queryContacts with its
 * flag set to true.
 */
package app.contacts;

import android.database.Cursor;

import app.addressbook.AddressBookProvider;

public final class ContactSearchCursorProvider extends CursorProvider
{
   @Override
   public Cursor query(final String query)
   {
      final AddressBookProvider cp = AddressBookProvider.getInstance();
      return cp.queryContacts(query, true);
   }
}
