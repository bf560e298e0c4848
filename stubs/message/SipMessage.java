/* Stand-in for the SIP stack (MjSip-style, not served): a SIP request or response, read from and written as text. */
package message;

import address.SipURL;
import header.ChallengeHeader;
import header.ContactHeader;
import header.FromHeader;
import header.Header;
import header.RequestLine;
import header.SipRequestLine;
import header.StatusLine;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

public final class SipMessage {
    private static final String[][] COMPACT = {{"i", "Call-ID"}, {"m", "Contact"}, {"e", "Content-Encoding"},
            {"l", "Content-Length"}, {"c", "Content-Type"}, {"f", "From"}, {"s", "Subject"}, {"k", "Supported"},
            {"t", "To"}, {"v", "Via"}};

    private String firstLine;
    private final List<String[]> headers = new ArrayList<>();
    private String body = "";

    public SipMessage(String raw) {
        int end = raw.indexOf("\r\n\r\n");
        int skip = 4;
        if (end < 0 || (raw.indexOf("\n\n") >= 0 && raw.indexOf("\n\n") < end)) {
            end = raw.indexOf("\n\n");
            skip = 2;
        }
        String head = end < 0 ? raw : raw.substring(0, end);
        body = end < 0 ? "" : raw.substring(end + skip);
        String[] lines = head.split("\r?\n");
        firstLine = lines[0].trim();
        for (int i = 1; i < lines.length; i++) {
            String line = lines[i];
            if ((line.startsWith(" ") || line.startsWith("\t")) && !headers.isEmpty()) {
                String[] last = headers.get(headers.size() - 1);
                last[1] = last[1] + " " + line.trim();
            } else if (line.indexOf(':') > 0) {
                int colon = line.indexOf(':');
                headers.add(new String[]{fullName(line.substring(0, colon).trim()), line.substring(colon + 1).trim()});
            }
        }
        String length = getHeader("Content-Length");
        if (length != null) {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            int n = Integer.parseInt(length.trim());
            if (n < bytes.length) {
                body = new String(bytes, 0, n, StandardCharsets.UTF_8);
            }
        }
    }

    private static String fullName(String name) {
        for (String[] c : COMPACT) {
            if (c[0].equalsIgnoreCase(name)) {
                return c[1];
            }
        }
        return name;
    }

    public boolean isResponse() {
        return firstLine.startsWith("SIP/");
    }

    public boolean isRequest(String method) {
        return !isResponse() && method.equalsIgnoreCase(getMethod());
    }

    /** The request's method, or for a response the method of the request it answers. */
    public String getMethod() {
        if (isResponse()) {
            SipRequestLine cseq = getRequestLine();
            return cseq == null ? null : cseq.getMethod();
        }
        return firstLine.substring(0, firstLine.indexOf(' '));
    }

    /** The status line of a response, null for a request. */
    public StatusLine getStatusLine() {
        if (!isResponse()) {
            return null;
        }
        String[] parts = firstLine.split(" ", 3);
        return new StatusLine(Integer.parseInt(parts[1]), parts.length > 2 ? parts[2] : "");
    }

    public RequestLine getRequestUri() {
        String[] parts = firstLine.split(" ");
        return isResponse() ? null : new RequestLine(parts[0], new SipURL(parts[1]));
    }

    /** The CSeq header. */
    public SipRequestLine getRequestLine() {
        String value = getHeader("CSeq");
        return value == null ? null : SipRequestLine.parse(value);
    }

    public FromHeader getFromHeader() {
        String value = getHeader("From");
        return value == null ? null : new FromHeader("From", value);
    }

    public FromHeader getToHeader() {
        String value = getHeader("To");
        return value == null ? null : new FromHeader("To", value);
    }

    public String getCallId() {
        return getHeader("Call-ID");
    }

    /** The WWW-Authenticate or Proxy-Authenticate challenge of a 401/407. */
    public ChallengeHeader getChallenge() {
        String name = hasHeader("WWW-Authenticate") ? "WWW-Authenticate" : "Proxy-Authenticate";
        String value = getHeader(name);
        return value == null ? null : new ChallengeHeader(name, value);
    }

    public ContactHeader getContact() {
        String value = getHeader("Contact");
        return value == null ? null : new ContactHeader(value);
    }

    /** The top Via value ("SIP/2.0/UDP host:port;branch=..."). */
    public String getTopVia() {
        String via = getHeader("Via");
        if (via == null) {
            return null;
        }
        int comma = via.indexOf(',');
        return comma < 0 ? via : via.substring(0, comma).trim();
    }

    /** A parameter of the top Via, null when absent. */
    public String getViaParam(String name) {
        String via = getTopVia();
        if (via == null) {
            return null;
        }
        for (String p : via.split(";")) {
            String[] kv = p.split("=", 2);
            if (kv[0].trim().equalsIgnoreCase(name)) {
                return kv.length > 1 ? kv[1].trim() : "";
            }
        }
        return null;
    }

    /** Replaces the top Via value, keeping the ones below it. */
    public void setTopVia(String value) {
        String via = getHeader("Via");
        int comma = via == null ? -1 : via.indexOf(',');
        String below = comma < 0 ? null : via.substring(comma + 1).trim();
        for (String[] h : headers) {
            if (h[0].equalsIgnoreCase("Via")) {
                h[1] = below == null ? value : value + ", " + below;
                return;
            }
        }
        headers.add(0, new String[]{"Via", value});
    }

    /** A response to this request: its Via, From, To, Call-ID and CSeq, the To tagged (with toTag, or a new tag)
     * for any final or ringing answer. */
    public SipMessage createResponse(int code, String reason, String toTag) {
        SipMessage response = new SipMessage("SIP/2.0 " + code + " " + reason + "\r\n\r\n");
        for (String[] h : headers) {
            if (h[0].matches("(?i)Via|From|To|Call-ID|CSeq")) {
                response.headers.add(new String[]{h[0], h[1]});
            }
        }
        FromHeader to = getToHeader();
        if (code > 100 && to != null && to.getTag() == null) {
            response.setHeader("To", to.getValue() + ";tag="
                    + (toTag != null ? toTag : Long.toHexString(ThreadLocalRandom.current().nextLong() >>> 1)));
        }
        return response;
    }

    public boolean hasHeader(String name) {
        return getHeader(name) != null;
    }

    /** The first value of a header, null when absent. */
    public String getHeader(String name) {
        for (String[] h : headers) {
            if (h[0].equalsIgnoreCase(name)) {
                return h[1];
            }
        }
        return null;
    }

    /** Every value of a header, one per line or comma-separated item, in order. */
    public List<String> getHeaders(String name) {
        List<String> values = new ArrayList<>();
        for (String[] h : headers) {
            if (h[0].equalsIgnoreCase(name)) {
                for (String v : h[1].split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)")) {
                    values.add(v.trim());
                }
            }
        }
        return values;
    }

    /** Sets a header, replacing any header of that name. */
    public void addHeader(Header header) {
        setHeader(header.getName(), header.getValue());
    }

    public void setHeader(String name, String value) {
        removeHeader(name);
        headers.add(new String[]{name, value});
    }

    /** Adds one more header line of that name after the others. */
    public void appendHeader(String name, String value) {
        headers.add(new String[]{name, value});
    }

    private void removeHeader(String name) {
        headers.removeIf(h -> h[0].equalsIgnoreCase(name));
    }

    public String getBody() {
        return body;
    }

    public void setBody(String contentType, String body) {
        this.body = body == null ? "" : body;
        if (contentType == null || this.body.isEmpty()) {
            removeHeader("Content-Type");
        } else {
            setHeader("Content-Type", contentType);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(firstLine).append("\r\n");
        for (String[] h : headers) {
            if (!h[0].equalsIgnoreCase("Content-Length")) {
                sb.append(h[0]).append(": ").append(h[1]).append("\r\n");
            }
        }
        sb.append("Content-Length: ").append(body.getBytes(StandardCharsets.UTF_8).length).append("\r\n\r\n");
        return sb.append(body).toString();
    }
}
