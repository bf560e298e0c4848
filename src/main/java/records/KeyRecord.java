/*
 * String key/value record whose identity is the key alone: equals and hashCode ignore value, so
 * two records with the same key and different values are equal and hash alike.
 */
package records;

public final class KeyRecord extends Record {
    // fields
    private String key;
    private String value;

    // getters and setters
    @Override
    public final String getValue() {
        return value;
    }

    public final String getKey() {
        return key;
    }

    public final void setValue(String value) {
        this.value = value;
    }

    public final void setKey(String key) {
        this.key = key;
    }

    // equals
    @Override
    public final boolean equals(Object o) {
        if (o == null)
            return false;

        // Exact class check, so an object of any other type is never equal.
        Class t1 = o.getClass();
        if (KeyRecord.class != t1)
            return false;
        
        KeyRecord r = (KeyRecord) o;
        
        boolean result = true;
        
        // A null key equals only a null key, and hashCode below returns 0 for it to match.
        if (key == null) {
        	result &= r.key == null;
        } else {
        	result &= key.equals(r.key);
        }
        
        return result;
    }

    // hash code
    @Override
    public final int hashCode() {
        return key == null ? 0 : key.hashCode();
    }
}
