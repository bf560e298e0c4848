package app.contacts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;

import app.log.Log2;

import java.io.IOException;
import java.io.InputStream;

/**
 * Loads contact photos from the device address book.
 */
public final class ContactPhotoLoader
{
   /**
    * Load the contact photo image from the device address book.
    *
    * @param context
    *           the context
    * @param phoneNumber
    *           the lookup key appended to the contact lookup URI
    * @return the photo, or null if none is found or access is denied
    */
   public static Bitmap loadContactPhoto(final Context context, final String phoneNumber)
   {
      Bitmap bitmap = null;
      try
      {
         // The phone number is appended as the lookup-key path segment. lookupContact resolves it
         // to the contact's current URI, or null if nothing matches.
         final Uri baseUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, phoneNumber);
         final Uri lookupUri = ContactsContract.Contacts.lookupContact(context.getContentResolver(), baseUri);
         if (lookupUri != null)
         {
            // Passing true asks for the high-resolution photo when one exists, with the thumbnail
            // as fallback. The stream is null when the contact has no photo.
            final InputStream photoDataStream = ContactsContract.Contacts.openContactPhotoInputStream(
                  context.getContentResolver(), lookupUri, true);
            if (photoDataStream != null)
            {
               bitmap = BitmapFactory.decodeStream(photoDataStream);
            }
            if (photoDataStream != null)
            {
               try
               {
                  // A failed close is ignored because the bitmap has already been decoded.
                  photoDataStream.close();
               }
               catch (final IOException e)
               {
                  //Intentionally ignored
               }
            }
         }
      }
      catch (final SecurityException e)
      {
         // Without contacts permission the provider throws SecurityException; this is reported as
         // "no photo".
         Log2.logAt(Log2.warningLevel, "No android.permission-group.CONTACTS");
         return null;
      }
      return bitmap;
   }
}
