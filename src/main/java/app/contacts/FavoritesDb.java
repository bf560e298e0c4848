/*
 * Keeps favorite phone entries in a local SQLite table, one row per lookup key, raw id, display
 * name, number and type, plus a sort_key that orders the queries. FavoritesDb is a lazily created
 * singleton whose database and compiled insert statement exist only after open(), so open() must
 * run before any other method and before the UpdateSortKeyTask it submits. open() and each
 * successful addFavorite schedule that task on ExecutorManager to renumber sort keys in address
 * book order. removeDeletedContacts reconciles rows against AddressBookProvider by lookup key.
 */
package app.contacts;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.provider.ContactsContract;

import app.addressbook.AddressBookProvider;
import app.context.AppPreferences;
import app.executor.ExecutorManager;
import app.executor.NamedTask;
import app.log.Log2;

import com.garvirio.android.PrivateDroidApplication;
import com.garvirio.android.contacts.PhoneNumberInfo;

import java.util.ArrayList;

import zorg.platform.android.AndroidContact;

public final class FavoritesDb
{

   // the singleton instance
   private static FavoritesDb instance;

   // member data
   private SQLiteStatement insertStatement;
   /**
    * Null until open() assigns it; every query, insert, update and delete goes through it.
    */
   private SQLiteDatabase database;

   /**
    * Only touches the settings manager; the database is not opened here.
    */
   private FavoritesDb()
   {
      AppPreferences.getInstance().getSettingsManager();
   }

   /**
    * FavoritesDb singleton constructor.
    *
    * @return the singleton instance
    */
   public static FavoritesDb getInstance()
   {
      if (instance == null)
      {
         instance = new FavoritesDb();
      }
      return instance;
   }

   /**
    * Walks every favorite and checks its lookup key against the address book. Rows with no match
    * are deleted, and rows whose stored name differs from the address book "name" column take the
    * new name.
    */
   public void removeDeletedContacts()
   {
      Log2.logAt(Log2.infoLevel, "Removing deleted contacts from FavoritesDB");

      final AddressBookProvider cp = AddressBookProvider.getInstance();

      String lookupKey = "";
      String displayName = "";

      // Go through all the favorites and verify each lookup key against the Address Book
      final Cursor allFavorites = queryAll();
      // An empty table skips the loop and only closes the cursor.
      if (allFavorites.moveToFirst())
      {
         do
         {
            lookupKey = allFavorites.getString(allFavorites.getColumnIndex("lookup_key"));

            final Cursor contactStillExists = cp.queryByLookupKey(lookupKey);
            // No row for the lookup key means the contact is gone; deletion goes by raw id, which
            // removes every favorite sharing that raw id.
            if (!contactStillExists.moveToFirst())
            {
               // The contact has been removed from the Address Book so delete it
               removeByRawId(allFavorites.getInt(allFavorites.getColumnIndex("raw_id")));
               Log2.logAt(Log2.infoLevel, "A contact has been removed from FavoritesDB!");
            }
            else
            {
               // Verify that the name is still the same as the one on the Address Book
               displayName = allFavorites.getString(allFavorites.getColumnIndex("display_name"));
               final String addressBookName = contactStillExists.getString(contactStillExists
                     .getColumnIndex("name"));
               if (!displayName.equals(addressBookName))
               {
                  // The Name has changed so update the name on Favorites db
                  final ContentValues values = new ContentValues();
                  values.put("display_name", addressBookName);
                  // Updates by lookup key, so every favorite of that contact takes the new name;
                  // the returned count only decides whether to log.
                  final int result = database.update("favorites", values, "lookup_key = ?",
                        new String []
                        { lookupKey });
                  if (result != 0)
                  {
                     Log2.logAt(Log2.infoLevel, "A contact name has been updated in FavoritesDB!");
                  }
               }
            }
            // Each per-favorite cursor is closed before moving on to the next one.
            contactStillExists.close();
         } while (allFavorites.moveToNext());
      }
      if (!allFavorites.isClosed())
      {
         allFavorites.close();
      }
   }

   /**
    * raw_id is a text column, so the id is bound as its decimal string; for example, 42 becomes
    * "42".
    */
   public Cursor queryByRawId(final int rawId)
   {
      return database.query("favorites", null, "raw_id = ?", new String []
      { Integer.toString(rawId) }, null, null, null);
   }

   /**
    * Returns the number of a favorite with this raw id, or null if there is none. With several
    * matching rows the loop keeps overwriting ret, so the last row in descending name order wins:
    * rows "Bob" and "Anna" yield Anna's number.
    */
   public PhoneNumberInfo getPhoneNumberInfo(final int rawId)
   {
      final Cursor c = database.query("favorites", new String []
      { "phone_number" }, "raw_id = ?", new String []
      { Integer.toString(rawId) }, null, null, "display_name desc");

      PhoneNumberInfo ret;

      if (c.moveToFirst())
      {
         do
         {
            ret = new PhoneNumberInfo(c.getString(0));
         } while (c.moveToNext());
      }
      else
      {
         ret = null;
      }
      if (!c.isClosed())
      {
         c.close();
      }
      return ret;
   }

   /**
    * Open the contacts database.
    */
   public void open()
   {
      // getWritableDatabase creates the table through onCreate, or migrates it through onUpgrade
      // when the stored version is older than 6.
      database = new FavoritesDbHelper(PrivateDroidApplication.getContext()).getWritableDatabase();
      // Compiled once and reused by addFavorite, which rebinds all six parameters before each
      // insert.
      insertStatement = database
            .compileStatement("insert into favorites(lookup_key,raw_id,display_name,phone_number,type,sort_key) values (?,?,?,?,?,?);");
      // Sort keys are refreshed in the background on every open.
      ExecutorManager.getInstance().submit(new UpdateSortKeyTask());
   }

   /**
    * Inserts a favorite unless a row with the same display name and phone number already exists;
    * raw id, type and lookup key play no part in that check.
    */
   public void addFavorite(final int raw_id, final int type, final String lookup_key, final String displayName, final String phoneNumber)
   {
      // So check that the contact is not already added to prevent duplicates.
      boolean add = true;

      // Check that the display name and phone number pair does not already exist
      final Cursor c = database.query("favorites", new String []
      { "raw_id" }, "display_name = ? AND phone_number = ?", new String []
      { displayName, phoneNumber }, null, null, "display_name asc");
      if (c.moveToFirst())
      {
         add = false;
      }
      if (!c.isClosed())
      {
         c.close();
      }

      if (add)
      {
         insertStatement.bindString(1, lookup_key);
         // Stored as text to match the raw_id column and the string binding used by queryByRawId
         // and removeByRawId.
         insertStatement.bindString(2, Integer.toString(raw_id));
         insertStatement.bindString(3, displayName);
         insertStatement.bindString(4, phoneNumber);
         insertStatement.bindLong(5, type);
         // UpdateSortKeyTask, submitted below, replaces this 0 with the number's position in
         // address book order.
         insertStatement.bindLong(6, 0); //default value for now

         insertStatement.executeInsert();
         ExecutorManager.getInstance().submit(new UpdateSortKeyTask());
      }
   }



   public void removeByRawId(final int raw_id)
   {
      // Deletes every row with this raw id; a raw id with no rows changes nothing.
      database.delete("favorites", "raw_id = ?", new String []
      { Integer.toString(raw_id) });
   }

   /**
    * Query the database by a contact's display name.
    *
    * @param displayName
    *           the display name
    * @return the result cursor
    */
   public Cursor queryByDisplayName(final String displayName)
   {
      // Matches the text anywhere in the name, so "li" finds "Alice"; results are ordered by
      // sort_key.
      return database.query("favorites", null, "display_name like ?",
            new String []
      { "%" + displayName + "%" }, null, null, "sort_key asc");
   }

   public void clearAll()
   {
      // Empties the table but keeps its schema.
      database.delete("favorites", null, null);
   }

   /**
    * Query the database for all contacts.
    * The caller will be responsible to close the cursor.
    *
    * @return the result cursor
    */
   public Cursor queryAll()
   {
      return database.query("favorites", null, null, null, null, null, "sort_key asc");
   }

   /**
    * SQLiteOpenHelper for the contacts database.
    */
   private static final class FavoritesDbHelper extends SQLiteOpenHelper
   {


      /**
       * FavoritesDbHelper constructor.
       *
       * @param context
       *           the context
       */
      FavoritesDbHelper(final Context context)
      {
         // Schema version 6; a stored older version triggers onUpgrade with that old number.
         super(context, "favorites.db", null, 6);
      }

      @Override
      public void onCreate(final SQLiteDatabase db)
      {
         try
         {
            // A failure here is only logged, not rethrown.
            db.execSQL("create table favorites (" + "_id integer primary key autoincrement,"
                  + "lookup_key text not null," + "raw_id text not null,"
                  + "display_name text not null," + "phone_number text not null,"
                  + "type int not null," + "sort_key long not null DEFAULT 0" + ");");
         }
         catch (final Exception e)
         {
            Log2.logError(e.getMessage(), e);
         }
      }

      @Override
      public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion)
      {
         // Adds sort_key to a version 1 table. It must run before the rebuild below, which reads
         // sort_key from the old rows.
         if (oldVersion == 1 && newVersion >= 2)
         {
            db.execSQL("ALTER TABLE favorites ADD COLUMN sort_key long not null DEFAULT 0;");
         }
         // Any version below 5 has its table rebuilt, with lookup keys resolved from each stored
         // number; an upgrade from 5 changes nothing.
         if (oldVersion < 5 && newVersion >= 5)
         {
            /* Recreate the table with the lookup keys resolved from the stored phone numbers */
            Log2.logAt(Log2.infoLevel, "Migrating favorites db - the dirty way");
            // The old rows stay readable under favorites_old while the new table is filled.
            db.execSQL("ALTER TABLE favorites RENAME TO favorites_old;");
            db.execSQL("create table favorites (" + "_id integer primary key autoincrement,"
                  +
                  "lookup_key text not null,"
                  +
                  "raw_id text not null,"
                  + "display_name text not null," + "phone_number text not null,"
                  + "type int not null," + "sort_key long not null DEFAULT 0" + ");");

            final Cursor allFavorites = db.query("favorites_old", null, null, null, null, null,
                  null);

            if (allFavorites.moveToFirst())
            {
               final SQLiteStatement insertStatement =
                     db.compileStatement(
                        "insert into favorites(lookup_key,raw_id,display_name,phone_number,type,sort_key) values (?,?,?,?,?,?);"
                     );

               do
               {
                  final String origPhoneNumber = allFavorites.getString(allFavorites.getColumnIndex("phone_number"));
                  final Long favId = allFavorites.getLong(allFavorites.getColumnIndex("_id"));


                  final AndroidContact ac = AndroidContact.fromNumber(origPhoneNumber);
                  // A favorite whose number matches no device contact has no lookup key and is not
                  // copied.
                  if (ac.getLookupKey() != null)
                  {
                     // The resolved lookup key replaces whatever the old row held; the other five
                     // columns are copied as they were.
                     insertStatement.bindString(1, ac.getLookupKey());
                     insertStatement.bindLong(2, allFavorites.getInt(allFavorites.getColumnIndex("raw_id")));
                     insertStatement.bindString(3, allFavorites.getString(allFavorites.getColumnIndex("display_name")));
                     insertStatement.bindString(4, allFavorites.getString(allFavorites.getColumnIndex("phone_number")));
                     insertStatement.bindLong(5, allFavorites.getInt(allFavorites.getColumnIndex("type")));
                     insertStatement.bindLong(6, allFavorites.getInt(allFavorites.getColumnIndex("sort_key")));
                     insertStatement.executeInsert();
                  }
                  else
                  {
                     db.delete("favorites", "_id = ?", new String []
                     { Long.toString(favId) });
                  }
               } while (allFavorites.moveToNext());
            }

            if (!allFavorites.isClosed())
            {
               allFavorites.close();
            }
            // Dropped only after every old row has been read.
            db.execSQL("DROP TABLE favorites_old;");
         }


      }
   }

   /**
    * An inner, non-static class that writes through the enclosing instance's database, so it must
    * run after open().
    */
   final class UpdateSortKeyTask extends NamedTask
   {

      @Override
      public void doWork()
      {
         try
         {
            // Query all phone numbers in the address book sort order
            final String []
                  projection =
            { ContactsContract.CommonDataKinds.Phone._ID, ContactsContract.CommonDataKinds.Phone.NUMBER };

            // Every phone row of the device address book, in primary sort key order, projected
            // down to its number.
            final Cursor phones = PrivateDroidApplication.getContext().getContentResolver().query(
                  ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, null, null,
                  ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY);
            final ArrayList<String> allPhoneNumbers = new ArrayList<String>();

            if (phones != null)
            {
               if (phones.moveToFirst())
               {
                  do
                  {
                     allPhoneNumbers.add(phones.getString(phones
                           .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
                  } while (phones.moveToNext());
               }
               if (!phones.isClosed())
               {
                  phones.close();
               }
            }

            long sort = 0L;
            // Each address book number equal to a stored favorite number takes the next counter
            // value. With address book numbers A, B and C and favorites for C and A, A gets 0 and
            // C gets 1. Matching is exact string equality, and favorites whose number never
            // matches keep their current key.
            for (final String phoneNumber : allPhoneNumbers)
            {
               final Cursor checkIfExist = database.query("favorites", new String []
               {"_id", "phone_number"}, "phone_number = ?", new String []{phoneNumber}, null, null, null);

               if (checkIfExist.moveToFirst())
               {
                  do
                  {
                     final ContentValues cv = new ContentValues();
                     cv.put("sort_key", sort++);
                     // Updates all rows with this number at once. A number stored twice runs this
                     // twice, so both rows end with the second value.
                     database.update("favorites", cv, "phone_number = ?", new String []
                           {phoneNumber});
                  } while (checkIfExist.moveToNext());
               }
               if (!checkIfExist.isClosed())
               {
                  checkIfExist.close();
               }
            }

         }
         catch (final SecurityException e)
         {
            // If the contacts permission is refused, the task ends without further updates.
            Log2.logAt(Log2.warningLevel, "No android.permission-group.CONTACTS");
         }
      }

      @Override
      public String getTaskName()
      {
         return "UpdateSortKeyTask";
      }
   }

}
