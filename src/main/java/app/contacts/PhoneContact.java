/*
 * Holds one phone row of an address book contact, as built by ContactsProvider.loadAllContacts,
 * with comparators for sorting by number or by name.
 */
package app.contacts;

import java.util.Comparator;

public final class PhoneContact {
    private String displayName;
    private String number;
    private int type;
    private int rawId;
    private String lookupKey;

    /**
     * Compares numbers as plain strings, character by character, so "10" sorts before "9" and
     * "+44" before "0".
     */
    public static Comparator<PhoneContact> NUMBER_COMPARATOR = new Comparator<PhoneContact>()
    {
        public int compare(final PhoneContact one, final PhoneContact two)
        {
            return one.getNumber().compareTo(two.getNumber());
        }
    };

    /**
     * Sorts by display name in case-sensitive String order, so "Zoe" comes before "adam".
     */
    public static Comparator<PhoneContact> NAME_COMPARATOR = new Comparator<PhoneContact>()
    {
        public int compare(final PhoneContact one, final PhoneContact two)
        {
            return one.getDisplayName().compareTo(two.getDisplayName());
        }
    };

    public PhoneContact() {
    }

    /**
     * Equality covers display name, lookup key and type. Number and raw id are ignored, so two
     * rows of one contact with the same type but different numbers are equal;
     * ContactsProvider.loadAllContacts relies on this through contains when it drops repeats.
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (PhoneContact.class != obj.getClass()) {
            return false;
        }
        PhoneContact other = (PhoneContact) obj;
        if (displayName == null ? other.displayName != null : !displayName.equals(other.displayName)) {
            return false;
        }
        if (lookupKey == null ? other.lookupKey != null : !lookupKey.equals(other.lookupKey)) {
            return false;
        }
        if (type != other.type) {
            return false;
        }

        return true;
    }

    /**
     * Built from the same three fields as equals, so equal contacts hash alike.
     */
    @Override
    public int hashCode() {
        int result = displayName == null ? 0 : displayName.hashCode();
        result = 31 * result + (lookupKey == null ? 0 : lookupKey.hashCode());
        result = 31 * result + type;
        return result;
    }

    public String getDisplayName()
    {
        return this.displayName;
    }

    public void setDisplayName(final String displayName)
    {
        this.displayName = displayName;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getRawId() {
        return rawId;
    }

    public void setRawId(int rawId) {
        this.rawId = rawId;
    }

    public String getLookupKey() {
        return lookupKey;
    }

    public void setLookupKey(String lookupKey) {
        this.lookupKey = lookupKey;
    }
}
