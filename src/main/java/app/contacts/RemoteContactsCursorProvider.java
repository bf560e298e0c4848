/*
 * Answers cursor queries from the address book kept by DatabaseManager, passing the search text on
 * unchanged.
 */
package app.contacts;

import android.database.Cursor;

import app.storage.DatabaseManager;

public final class RemoteContactsCursorProvider extends CursorProvider
{
   @Override
   public Cursor query(final String query)
   {
      return DatabaseManager.getInstance().queryAddressBook(query);
   }
}
