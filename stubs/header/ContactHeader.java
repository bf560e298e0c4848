/* Stand-in for the SIP stack (MjSip-style, not served): a Contact header, its address and parameters. */
package header;

import address.NameAddress;

import java.util.Map;

public final class ContactHeader extends Header {
    private final NameAddress address;
    private final Map<String, String> params;

    public ContactHeader(String value) {
        super("Contact", value);
        String first = value;
        int gt = value.indexOf('>');
        int comma = value.indexOf(',', Math.max(gt, 0));
        if (comma >= 0) {
            first = value.substring(0, comma);
        }
        int split = first.indexOf(';', Math.max(first.indexOf('>'), 0));
        address = new NameAddress(split < 0 ? first : first.substring(0, split));
        params = parseParams(split < 0 ? "" : first.substring(split + 1), ';');
    }

    public NameAddress getNameAddress() {
        return address;
    }

    public boolean hasParam(String name) {
        return params.containsKey(name);
    }

    public String getParam(String name) {
        return unquote(params.get(name));
    }
}
