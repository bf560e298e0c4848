package app.contacts;

import android.database.Cursor;

import androidx.fragment.app.u_2;

public final class FavoritesCursorProvider extends u_2
{
   @Override
   public Cursor m(final String query)
   {
      FavoritesDb.getInstance().removeDeletedContacts();

      Cursor crs;
      if (query == null)
      {
         crs = FavoritesDb.getInstance().queryAll();
      }
      else
      {
         crs = FavoritesDb.getInstance().queryByDisplayName(query);
      }

      return crs;
   }
}
