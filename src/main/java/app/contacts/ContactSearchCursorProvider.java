package app.contacts;

import android.database.Cursor;

import androidx.fragment.app.u_2;

import app.addressbook.AddressBookProvider;

public final class ContactSearchCursorProvider extends u_2
{
   @Override
   public Cursor m(final String query)
   {
      final AddressBookProvider cp = AddressBookProvider.getInstance();
      return cp.queryContacts(query, true);
   }
}
