/* Stand-in for the SIP stack (MjSip-style, not served): a SIP header, name and value. */
package header;

import java.util.LinkedHashMap;
import java.util.Map;

public class Header {
    private final String name;
    private final String value;

    public Header(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public final String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    @Override
    public final String toString() {
        return name + ": " + getValue();
    }

    /** Splits "a=1;b=\"x;y\";c" (or with ',' as separator) into names and values, quotes kept. */
    static Map<String, String> parseParams(String text, char separator) {
        Map<String, String> params = new LinkedHashMap<>();
        int start = 0;
        boolean quoted = false;
        for (int i = 0; i <= text.length(); i++) {
            char c = i < text.length() ? text.charAt(i) : separator;
            if (c == '"') {
                quoted = !quoted;
            } else if (c == separator && !quoted) {
                String part = text.substring(start, i).trim();
                if (!part.isEmpty()) {
                    int eq = part.indexOf('=');
                    params.put(eq < 0 ? part : part.substring(0, eq).trim(), eq < 0 ? null : part.substring(eq + 1).trim());
                }
                start = i + 1;
            }
        }
        return params;
    }

    static String unquote(String value) {
        return value != null && value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")
                ? value.substring(1, value.length() - 1) : value;
    }
}
