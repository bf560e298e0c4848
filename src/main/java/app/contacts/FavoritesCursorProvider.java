/*
 * Serves favorites cursors. It first prunes deleted contacts and refreshes renamed ones, then
 * returns all favorites for a null query or a display-name match otherwise.
 */
package app.contacts;

import android.database.Cursor;

public final class FavoritesCursorProvider extends CursorProvider
{
   @Override
   public Cursor query(final String query)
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
