/* Stand-in for the SIP stack (MjSip-style, not served): an Authorization (or Proxy-Authorization) header. */
package header;

import java.util.Map;

public class AuthorizationHeader extends Header {
    private final String scheme;
    private final Map<String, String> params;

    public AuthorizationHeader(String scheme) {
        this("Authorization", scheme);
    }

    /** Reads a header value "Digest realm=\"x\", nonce=\"y\"" given under the header name. */
    public AuthorizationHeader(String name, String value) {
        super(name, null);
        value = value.trim();
        int space = value.indexOf(' ');
        this.scheme = space < 0 ? value : value.substring(0, space);
        this.params = parseParams(space < 0 ? "" : value.substring(space + 1), ',');
    }

    public final String getParam(String name) {
        return unquote(params.get(name));
    }

    public final void setParam(String name, String value) {
        params.put(name, "\"" + value + "\"");
    }

    /** Sets a token parameter (qop, nc, algorithm); null removes it. */
    public final void setParamUnquoted(String name, String value) {
        if (value == null) {
            params.remove(name);
        } else {
            params.put(name, value);
        }
    }

    @Override
    public final String getValue() {
        StringBuilder sb = new StringBuilder(scheme);
        String separator = " ";
        for (Map.Entry<String, String> e : params.entrySet()) {
            sb.append(separator).append(e.getKey());
            if (e.getValue() != null) {
                sb.append('=').append(e.getValue());
            }
            separator = ", ";
        }
        return sb.toString();
    }
}
