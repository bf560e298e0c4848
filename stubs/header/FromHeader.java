/* Stand-in for the SIP stack (MjSip-style, not served): a From or To header, its address and tag. */
package header;

import address.NameAddress;

import java.util.Map;

public final class FromHeader extends Header {
    private final NameAddress address;
    private final Map<String, String> params;

    public FromHeader(String name, String value) {
        super(name, value);
        int split = value.indexOf(';', Math.max(value.indexOf('>'), 0));
        address = new NameAddress(split < 0 ? value : value.substring(0, split));
        params = parseParams(split < 0 ? "" : value.substring(split + 1), ';');
    }

    public NameAddress getNameAddress() {
        return address;
    }

    public String getTag() {
        return params.get("tag");
    }
}
