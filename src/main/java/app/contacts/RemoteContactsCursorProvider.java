package app.contacts;

import android.database.Cursor;

import androidx.fragment.app.u_2;

import app.storage.DatabaseManager;

public final class RemoteContactsCursorProvider extends u_2
{
   @Override
   public Cursor m(final String query)
   {
      return DatabaseManager.getInstance().queryAddressBook(query);
   }
}
