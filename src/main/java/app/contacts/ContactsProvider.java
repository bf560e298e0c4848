/*
 * Reads contacts for the app, either from the device address book through the content resolver or,
 * when the remote address book setting is on, from DatabaseManager. loadAllContacts flattens every
 * contact that has a phone number into PhoneContact rows, using one query per contact. findContact
 * and findDisplayName resolve a single number, and getPhoneNumberInfos lists the numbers behind
 * one lookup key. query feeds CursorProvider users. A refused contacts permission is logged
 * instead of thrown, and findDisplayName also shows a toast.
 */
package app.contacts;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.widget.Toast;

import app.config.ServerUrls;
import app.context.AppPreferences;
import app.log.Log2;
import app.crash.SipSettingsHelper;
import app.storage.DatabaseManager;

import com.garvirio.android.PrivateDroidApplication;
import com.garvirio.android.activity.CheckDuplicateContactsActivity;
import com.garvirio.android.contacts.PhoneNumberInfo;

import java.util.ArrayList;
import java.util.List;

import zorg.platform.android.AndroidContact;

public final class ContactsProvider extends CursorProvider
{
   /**
    * Load contacts from the device address book.
    *
    * @param context
    *           the context
    * @return a list of all address book contacts
    */
   public static ArrayList<PhoneContact> loadAllContacts(final Context context)
   {
      // Receives each contact's de-duplicated rows in the order the contacts are visited, so the
      // result follows the primary sort key of the contacts cursor.
      final ArrayList<PhoneContact> allPhoneNumbersNullLookupRemove = new ArrayList<PhoneContact>();
      final String []
            projection =
      {
            ContactsContract.Contacts._ID, ContactsContract.Contacts.LOOKUP_KEY,
            ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.Contacts.HAS_PHONE_NUMBER
      };

      //only get contacts that have phone numbers
      String selection = ContactsContract.Contacts.HAS_PHONE_NUMBER + " > ?";
      String[] selectionArgs = { "0" };
      String sortOrder = ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY;

      // A null cursor skips the loop and yields an empty list.
      final Cursor contactIds = context.getContentResolver().query(
            ContactsContract.Contacts.CONTENT_URI, projection, selection, selectionArgs,
            sortOrder);

      ArrayList<PhoneContact> allPhoneNumbersForContact;
      if (contactIds != null)
      {
         while (contactIds.moveToNext())
         {
            final String lookupKey = contactIds.getString(contactIds.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));

            allPhoneNumbersForContact = new ArrayList<PhoneContact>();
            // Issues one phone-table query per contact, so N contacts cost N + 1 queries in total.
            final Cursor rawContacts = context.getContentResolver().query(
                  ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                  ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY + " = ? ",
                  new String []
                  { lookupKey }, null
            );

            while (rawContacts.moveToNext())
            {
               final PhoneContact phoneContact = new PhoneContact();

               final String displayName = rawContacts.getString(
                     rawContacts.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
               final String phoneNumber = rawContacts.getString(
                     rawContacts.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
               final int type = rawContacts.getInt(
                     rawContacts.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
               final int rawId = rawContacts.getInt(rawContacts.getColumnIndex(
                     ContactsContract.CommonDataKinds.Phone._ID));
               final String lookupKeyId = rawContacts.getString(rawContacts.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY));

               phoneContact.setDisplayName(displayName);
               phoneContact.setNumber(phoneNumber);
               phoneContact.setType(type);
               phoneContact.setRawId(rawId);
               phoneContact.setLookupKey(lookupKeyId);

               // Repeats are judged by PhoneContact.equals (name, lookup key and type), and only
               // among this contact's rows; the first row seen is kept.
               if (!allPhoneNumbersForContact.contains(phoneContact))
               {
                  allPhoneNumbersForContact.add(phoneContact);
               }
            }

            allPhoneNumbersNullLookupRemove.addAll(allPhoneNumbersForContact);


            // Closed inside the loop so each contact's cursor is released before the next query is
            // made.
            rawContacts.close();

            final Context ctx = context;
            if (ctx instanceof CheckDuplicateContactsActivity)
            {
               // report progress to the duplicate check activity, in case it is used from there
               final CheckDuplicateContactsActivity duplicatesActivity = (CheckDuplicateContactsActivity) ctx;
               // getPosition is zero-based, so the first contact reports 0 out of the total count.
               duplicatesActivity.updateProgress(contactIds.getPosition(), contactIds.getCount());
               final AsyncTask<?, ?, ?> mTask = duplicatesActivity.task;
               // On cancellation the loop stops after the current contact; the rows gathered so
               // far are still returned and the contacts cursor is closed below.
               if (mTask != null && mTask.isCancelled())
               {
                  break;
               }
            }
         }
      }

      if (contactIds != null)
      {
         contactIds.close();
      }
      return allPhoneNumbersNullLookupRemove;
   }



   /**
    * Find a contact by his phone number.
    *
    * @param phoneNumber
    *           the phone number to find
    * @return the contact, or null if not found
    */
   public static ContactInfo findContact(final String phoneNumber)
   {
      // A null or empty number returns null without touching either source.
      if (!TextUtils.isEmpty(phoneNumber))
      {
         ContactInfo ci = null;
         final ServerUrls settingsManager = AppPreferences.getInstance().getSettingsManager();
         settingsManager.getSipSettings();
         // The source is chosen on each call from the remote address book setting.
         if (SipSettingsHelper.isRemoteAddressBook())
         {
            ci = DatabaseManager.getInstance().findContactByPhone(phoneNumber);
         }
         else
         {
            final AndroidContact ac = AndroidContact.fromNumber(phoneNumber);

            if (ac.exists())
            {
               // Built only when the local contact exists, so valid is set to true here; a missing
               // contact yields null, not an invalid ContactInfo.
               ci = new ContactInfo();
               ci.setPhoneNumber(ac.getPhoneNumber());
               ci.setType(ac.getType());
               ci.setDisplayName(ac.getDisplayName());
               ci.setValid(ac.exists());
            }
            else
            {
               ci = null;
            }
         }
         return ci;
      }
      else
      {
         return null;
      }
   }

   /**
    * Uses the same source choice as findContact but returns only the name, or null for an empty
    * number or a contact that is not found. Any exception, not just a permission error, is logged,
    * shown as a short toast on the application context and turned into null.
    */
   public static String findDisplayName(final String phoneNumber)
   {
      try
      {
         if (!TextUtils.isEmpty(phoneNumber))
         {
            String displayName;
            final ServerUrls settingsManager = AppPreferences.getInstance().getSettingsManager();
            settingsManager.getSipSettings();
            if (SipSettingsHelper.isRemoteAddressBook())
            {
               displayName = DatabaseManager.getInstance().findNameByPhone(phoneNumber);
            }
            else
            {
               final AndroidContact ac = AndroidContact.fromNumber(phoneNumber);

               if (ac.exists())
               {
                  displayName = ac.getDisplayName();
               }
               else
               {
                  displayName = null;
               }
            }
            return displayName;
         }
         else
         {
            return null;
         }
      }
      catch (final Exception ex)
      {
         Log2.logAt(Log2.warningLevel, "No android.permission-group.CONTACTS");
         Toast.makeText(PrivateDroidApplication.getContext(), "No android.permission-group.CONTACTS",
               Toast.LENGTH_SHORT).show();
      }
      return null;
   }

   /**
    * Lists the phone numbers stored under one lookup key, each with its type label resolved
    * through the platform's type label resource; for example, a mobile type becomes the localized
    * "Mobile" string.
    */
   public List<PhoneNumberInfo> getPhoneNumberInfos(final String lookupKey)
   {
      final ArrayList<PhoneNumberInfo> ret = new ArrayList<PhoneNumberInfo>();
      try
      {
         // get the contact's phone numbers
         final Cursor rawContacts = PrivateDroidApplication.getContext().getContentResolver().query(
               ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
               ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY + " = ? ",
               new String []
               { lookupKey }, null
         );
         if (rawContacts != null)
         {
            while (rawContacts.moveToNext())
            {
               final String phoneNumber = rawContacts.getString(
                     rawContacts.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
               final String displayName = rawContacts.getString(
                     rawContacts.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
               final int type = rawContacts.getInt(
                     rawContacts.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
               final int rawId = rawContacts.getInt(
                     rawContacts.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));

               final PhoneNumberInfo phoneNumberInfo = new PhoneNumberInfo(rawId, type,
                     displayName, phoneNumber, PrivateDroidApplication.getContext().getString(
                           ContactsContract.CommonDataKinds.Phone.getTypeLabelResource(type)));
               // Repeats are dropped as PhoneNumberInfo.equals defines them, and the first row is
               // kept.
               if (!ret.contains(phoneNumberInfo))
               {
                  ret.add(phoneNumberInfo);
               }
            }

            if (!rawContacts.isClosed())
            {
               rawContacts.close();
            }
         }
      }
      catch (final SecurityException e)
      {
         // A refused query yields the list as built so far, which is empty when the query itself
         // is rejected.
         Log2.logAt(Log2.warningLevel, "No android.permission-group.CONTACTS");
      }
      return ret;
   }

   /**
    * A null query returns every contact with a phone number in primary sort order. Any other text
    * adds a substring match on the display name, so "an" finds "Joanna". Returns null when the
    * contacts permission is refused.
    */
   @Override
   public Cursor query(final String query)
   {
      final String []
            projection =
      { ContactsContract.Contacts._ID, ContactsContract.Contacts.LOOKUP_KEY,
            ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER };
      Cursor c = null;

      String selection = ContactsContract.Contacts.HAS_PHONE_NUMBER + " > ?";
      String[] selectionArgs = { "0" };
      String sortOrder = ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY;

      try
      {
         if (query == null)
         {
            c = PrivateDroidApplication.getContext().getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                  projection, selection, selectionArgs, sortOrder);
         }
         else
         {
            selection += " AND " + ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " like ?";
            // Arguments follow placeholder order: "0" for the phone-number test, then the wildcard
            // pattern for the name.
            selectionArgs = new String [] { "0", "%" + query + "%" };
            c = PrivateDroidApplication.getContext().getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                  projection, selection, selectionArgs, sortOrder);
         }

      }
      catch (final SecurityException e)
      {
         Log2.logAt(Log2.warningLevel, "No android.permission-group.CONTACTS");
      }

      return c;
   }
}
