/*
 * String key/value record whose equality and hash cover both fields, each compared null-safely.
 */
package records;

public final class PairRecord extends Record {
    private String key;
    private String value;

    // getters
    public final String getKey() {
        return key;
    }
    
    @Override
    public final String getValue() {
        return value;
    }
    
    // setters
    public final void setKey(String key) {
        this.key = key;
    }
    
    public final void setValue(String value) {
        this.value = value;
    }
    
    // equals
    @Override
    public final boolean equals(Object o) {
        if (o == null)
            return false;

        Class t1 = o.getClass();
        if (PairRecord.class != t1)
            return false;
        
        PairRecord r = (PairRecord) o;

        boolean result = true;
        
        // A null field matches only a null field; otherwise String.equals decides.
        if (value == null) {
        	result &= r.value == null;
        } else {
        	result &= value.equals(r.value);
        }
        
        if (key == null) {
        	result &= r.key == null;
        } else {
        	result &= key.equals(r.key);
        }
        
        return result;
    }

    // hashCode
    @Override
    public final int hashCode() {
        // Combines the fields as 31 * keyHash + valueHash with null counted as 0; key null and
        // value "a" give 31 * 0 + 97 = 97. Equal records give equal hashes.
        int h = (key == null) ? 0 : key.hashCode();
        h = 31 * h + ((value == null) ? 0 : value.hashCode());
        return h;
    }

}
