/*
 * Holds one resolved contact as a mutable bean: display name, phone number, type, valid state and
 * flagged state, filled through setters by lookup code such as ContactsProvider.findContact.
 * Identity for equals and hashCode is the display name plus the phone number only, so two
 * instances that differ just in type, validity or flag compare equal and hash alike.
 */
package app.contacts;

/**
 * Contact Info class
 */
public final class ContactInfo
{
   private String displayName;
   private String phoneNumber;
   private boolean flagged;
   private boolean valid;
   private int type;

   /**
    * Equal only to another ContactInfo whose display name matches, with two nulls counting as a
    * match, and whose phone number matches.
    */
   @Override
   public boolean equals(final Object obj)
   {
      if (obj == this)
      {
         return true;
      }
      else
      {
         if (obj == null || obj.getClass() != ContactInfo.class)
         {
            return false;
         }
         final ContactInfo other = (ContactInfo) obj;
         if (displayName == null ? other.displayName != null : !displayName.equals(other.displayName))
         {
            return false;
         }
         if (!phoneNumber.equals(other.phoneNumber))
         {
            return false;
         }
         return true;
      }
   }

   /**
    * Mixes the same two fields as equals, each null mapped to 0, so equal instances give equal
    * hashes.
    */
   @Override
   public int hashCode()
   {
      final int prime = 31;
      int result = 1;
      result = prime * result + (displayName == null ? 0 : displayName.hashCode());
      result = prime * result + (phoneNumber == null ? 0 : phoneNumber.hashCode());
      return result;
   }

   public String getDisplayName()
   {
      return displayName;
   }

   public void setDisplayName(final String displayName)
   {
      this.displayName = displayName;
   }

   public String getPhoneNumber()
   {
      return phoneNumber;
   }

   public void setPhoneNumber(final String phoneNumber)
   {
      this.phoneNumber = phoneNumber;
   }

   public int getType()
   {
      return type;
   }

   public void setType(final int type)
   {
      this.type = type;
   }

   public boolean isValid()
   {
      return valid;
   }

   public void setValid(final boolean valid)
   {
      this.valid = valid;
   }

   /**
    * No method of this class clears the flag once it is set.
    */
   public void flag()
   {
      this.flagged = true;
   }

   public boolean isFlagged()
   {
      return flagged;
   }
}
