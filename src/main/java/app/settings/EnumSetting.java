package app.settings;

import java.util.Hashtable;

/**
 * Settings class representing an enumerated setting, i.e. a type accepting possible values from a pre-defined list.
 *
 */
final class EnumSetting extends SettingValue {
    //Value of the setting.
    public int value;
    /** Hash table of possible values (enumeration constants).*/
    private final Hashtable<String, Integer> constants = new Hashtable<String,Integer>(6);
    
    /** Parse the given value. If it matches one of the definitions, value will be updated accordingly. Otherwise it will be left unchanged.
	 * @param val String value to be parsed.*/
    @Override
    public final void parse(String val) {
    	this.seen = true;
    	this.valid = false;
    	// The name lookup is case-sensitive, unlike field names. A null val makes Hashtable throw
    	// NullPointerException.
    	final Object constant = constants.get(val);
    	// An unknown name still leaves seen set, so validateAll reports the field, while value
    	// keeps its previous number.
    	if(constant != null) {
    		this.valid = true;
    		this.value = ((Integer)constant).intValue();
    	}
    }
    
    /**
	 * Defines a new constant. Enumerations need distinct constant names.
	 *  
	 * @param value Value for the constant.
	 * @param name String representation of the constant, unique within the field.
	 */
    public final void addConstant(int value, String name)
        {
        	//Check name uniqueness. We don't check number uniqueness.
        	if(constants.containsKey(name))
        		throw new IllegalArgumentException("Enum name '" + name + "' already defined in the field!");
        	
        	final Integer valObj = new Integer(value);
        	// A later constant may reuse an existing number. Only names must be unique.
        	constants.put(name, valObj);
        }
}
