/* Stand-in for the SIP stack (MjSip-style, not served): a display name and a URI ("\"Bob\" <sips:100@host>"). */
package address;

public final class NameAddress {
    private final String displayName;
    private final SipURL address;

    public NameAddress(String text) {
        text = text.trim();
        int lt = text.indexOf('<');
        if (lt < 0) {
            displayName = null;
            address = new SipURL(text);
        } else {
            String name = text.substring(0, lt).trim();
            if (name.startsWith("\"") && name.endsWith("\"") && name.length() >= 2) {
                name = name.substring(1, name.length() - 1);
            }
            displayName = name.isEmpty() ? null : name;
            address = new SipURL(text.substring(lt + 1, text.indexOf('>', lt)));
        }
    }

    public SipURL getAddress() {
        return address;
    }

    /** The display name, or the user part when none is given (a caller's name is never null). */
    public String getDisplayName() {
        return displayName != null ? displayName : address.getNumber();
    }

    @Override
    public String toString() {
        return (displayName == null ? "" : "\"" + displayName + "\" ") + "<" + address + ">";
    }
}
