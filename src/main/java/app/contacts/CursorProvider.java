package app.contacts;

import android.database.Cursor;

/**
 * A source of contact rows: all of them for a null query, else those matching the query.
 */
public abstract class CursorProvider
{
   public abstract Cursor query(final String query);
}
