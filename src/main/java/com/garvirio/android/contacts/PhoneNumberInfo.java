/*
 * Holds one phone entry (contact id, type, name, number, label) that can be passed between Android
 * components as a Parcelable. Equality and hashing look only at the number after
 * PhoneNumberFormatter.normalize, so entries with different names or labels but the same
 * normalized number are equal. Fields go into and come out of a Parcel in one fixed order.
 */
package com.garvirio.android.contacts;

import android.os.Parcel;
import android.os.Parcelable;

import phone.PhoneNumberFormatter;

public class PhoneNumberInfo
   implements Parcelable {

   /** A Parcelable.Creator instance. */
   public static final Parcelable.Creator<PhoneNumberInfo> CREATOR = new Parcelable.Creator() {
      @Override
      public final PhoneNumberInfo createFromParcel(Parcel parcel) {
         return new PhoneNumberInfo(parcel);
      }

      @Override
      public final PhoneNumberInfo[] newArray(int size) {
         return new PhoneNumberInfo[size];
      }
   };
   /** The id of the contact, -1 when unknown. */
   public int contactId;
   /** Phone number type. */
   public int type;
   /** The name belonging to the phone number. */
   public String name;
   /** The phone number itself. */
   public String number;
   /** Label of the phone number. */
   public String label;

   public PhoneNumberInfo(int contactId, int type, String name, String number, String label) {
      this.contactId = contactId;
      this.type = type;
      this.name = name;
      this.number = number;
      this.label = label;
   }

   @Override
   public final boolean equals(Object other) {
      boolean result = true;
      if(this == other) {
         result = true;
      } else if(other == null) {
         result = false;
      } else if(this.getClass() != other.getClass()) {
         result = false;
      } else {
         PhoneNumberInfo info = (PhoneNumberInfo)other;
         String ownNumber = this.number;
         // Two null numbers count as equal, and a null number on this side never equals a non-null
         // one.
         if(ownNumber == null) {
            result = false;
            if(info.number == null) {
               result = true;
            }
         } else {
            ownNumber = PhoneNumberFormatter.normalize(this.number);
            String otherNumber = PhoneNumberFormatter.normalize(info.number);
            result = ownNumber.equals(otherNumber);
         }
      }

      return result;
   }

   @Override
   public final int hashCode() {
      int numberHash = 0;
      // 31*31 = 961 is the hash of any entry with a null number; otherwise the hash is 961 plus
      // the normalized number's hash, which keeps hashCode consistent with equals.
      int result = 31 * 31;
      String ownNumber = this.number;
      if(ownNumber != null) {
         String normalized = PhoneNumberFormatter.normalize(this.number);
         numberHash = normalized.hashCode();
      }

      return result + numberHash;
   }

   @Override
   public final int describeContents() {
      return 0;
   }

   @Override
   public final void writeToParcel(Parcel parcel, int flags) {
      String ownName = this.name;
      parcel.writeString(ownName);
      String ownNumber = this.number;
      parcel.writeString(ownNumber);
      parcel.writeInt(this.contactId);
      parcel.writeInt(this.type);
      parcel.writeString(this.label);
   }

   /**
    * Builds an entry from a bare number only: contactId -1, empty name and label, and type 7.
    */
   public PhoneNumberInfo(String number) {
      this.contactId = -1;
      this.label = "";
      this.name = "";
      this.type = 7;
      this.number = number;
   }

   PhoneNumberInfo(Parcel parcel) {
      String value = parcel.readString();
      this.name = value;
      value = parcel.readString();
      this.number = value;
      this.contactId = parcel.readInt();
      this.type = parcel.readInt();
      this.label = parcel.readString();
   }
}
