package app.sdp;

/**
 * An SDP attribute line, "a=name:value" or "a=name".
 */
public class AttributeField {
    private final String name;
    private final String value;

    public AttributeField(String name, String value) {
        this.name = name;
        this.value = value;
    }

    static AttributeField parse(String text) {
        int colon = text.indexOf(':');
        String name = colon < 0 ? text : text.substring(0, colon);
        String value = colon < 0 ? null : text.substring(colon + 1);
        return name.equals("crypto") ? new CryptoAttribute(value) : new AttributeField(name, value);
    }

    public final String getName() {
        return name;
    }

    public final String getValue() {
        return value;
    }

    @Override
    public final String toString() {
        return "a=" + name + (value == null ? "" : ":" + value);
    }
}
