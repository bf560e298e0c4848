package testing;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A SIP peer on 127.0.0.1 over UDP for tests, reading and writing SIP text itself (apart from the app's stack):
 * the registrar (a digest challenge, then the answer the test sets) and the far end of the app's calls.
 */
public final class SipPeer implements Closeable {
    public static final String USER = "100";
    public static final String PASSWORD = "c0ffee42";
    public static final String REALM = "test.realm";
    private static final String NONCE = "4f1c2d";

    /** The answer to a REGISTER that carries the right digest: 200, 403..., or 0 for no answer to any REGISTER. */
    public volatile int registerAnswer = 200;
    /** Every REGISTER the peer got (retransmissions left out). */
    public final List<Msg> registers = new CopyOnWriteArrayList<>();

    private final DatagramSocket socket;
    private final BlockingQueue<Msg> inbox = new LinkedBlockingQueue<>();
    private final Set<String> seen = ConcurrentHashMap.newKeySet();
    private final Map<String, Msg> answers = new ConcurrentHashMap<>();
    private volatile InetSocketAddress agent;
    private int calls;

    public SipPeer() throws SocketException {
        socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::receive, "SipPeer");
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    @Override
    public void close() {
        socket.close();
    }

    /** The next message (retransmissions left out) that the test is waiting for; others before it are dropped. */
    public Msg await(Predicate<Msg> wanted) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            Msg m = inbox.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
            if (m != null && wanted.test(m)) {
                return m;
            }
        }
        throw new AssertionError("the peer got no such message");
    }

    public Msg request(String method) throws InterruptedException {
        return await(m -> m.isRequest() && m.method().equals(method));
    }

    public Msg response(int code, String method) throws InterruptedException {
        return await(m -> !m.isRequest() && m.code() == code && m.method().equals(method));
    }

    /** Nothing but what the filter lets pass comes within the time. */
    public Msg poll(Predicate<Msg> wanted, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        Msg m;
        while ((m = inbox.poll(Math.max(0, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS)) != null) {
            if (wanted.test(m)) {
                return m;
            }
        }
        return null;
    }

    /** Answers a request from the app; the To tag of the peer's side is "peer". */
    public Msg respond(Msg request, int code, String headers, String sdp) {
        StringBuilder sb = new StringBuilder("SIP/2.0 ").append(code).append(code == 200 ? " OK" : " Peer").append("\r\n");
        for (String via : request.all("Via")) {
            sb.append("Via: ").append(via).append("\r\n");
        }
        String to = request.header("To");
        sb.append("From: ").append(request.header("From")).append("\r\n")
                .append("To: ").append(to).append(code > 100 && !to.contains(";tag=") ? ";tag=peer" : "").append("\r\n")
                .append("Call-ID: ").append(request.header("Call-ID")).append("\r\n")
                .append("CSeq: ").append(request.header("CSeq")).append("\r\n");
        if (request.method().equals("INVITE") && code < 300) {
            sb.append("Contact: <sip:200@127.0.0.1:").append(getPort()).append(">\r\n");
        }
        Msg response = new Msg(finish(sb, headers, sdp));
        answers.put(request.key(), response);
        send(response);
        return response;
    }

    /** A new call from the peer (user "200", shown as name) to the app's registered contact. */
    public Dialog invite(String name, String sdp) {
        Dialog d = new Dialog();
        d.callId = "peer-" + (++calls) + "@127.0.0.1";
        d.local = "\"" + name + "\" <sip:200@127.0.0.1>;tag=p" + calls;
        d.remote = "<sip:" + USER + "@127.0.0.1>";
        d.target = "sip:" + USER + "@127.0.0.1:" + agent.getPort();
        send(d, "INVITE", 0, sdp);
        return d;
    }

    /** The dialog of a call the app placed, as its INVITE opens it. */
    public Dialog dialogOf(Msg invite) {
        Dialog d = new Dialog();
        d.callId = invite.header("Call-ID");
        d.local = invite.header("To") + ";tag=peer";
        d.remote = invite.header("From");
        d.target = invite.header("Contact").replaceAll(".*<|>.*", "");
        d.cseq = 100;
        return d;
    }

    /** Sends a request in the dialog; CSeq 0 takes the next number (ACK and CANCEL give the INVITE's). */
    public Msg send(Dialog d, String method, long cseq, String sdp) {
        if (cseq == 0) {
            cseq = ++d.cseq;
        }
        String branch = method.equals("CANCEL") ? d.inviteBranch : "z9hG4bKpeer" + System.nanoTime();
        if (method.equals("INVITE")) {
            d.inviteBranch = branch;
        }
        StringBuilder sb = new StringBuilder(method).append(' ').append(d.target).append(" SIP/2.0\r\n")
                .append("Via: SIP/2.0/UDP 127.0.0.1:").append(getPort()).append(";branch=").append(branch).append("\r\n")
                .append("Max-Forwards: 70\r\n")
                .append("From: ").append(d.local).append("\r\n")
                .append("To: ").append(d.remote).append("\r\n")
                .append("Call-ID: ").append(d.callId).append("\r\n")
                .append("CSeq: ").append(cseq).append(' ').append(method).append("\r\n");
        if (method.equals("INVITE")) {
            sb.append("Contact: <sip:200@127.0.0.1:").append(getPort()).append(">\r\n");
        }
        Msg request = new Msg(finish(sb, null, sdp));
        send(request);
        return request;
    }

    /** Takes the app's To tag from its answer to our INVITE, and acknowledges a final one. */
    public void ack(Dialog d, Msg response) {
        d.remote = response.header("To");
        if (response.header("Contact") != null) {
            d.target = response.header("Contact").replaceAll(".*<|>.*", "");
        }
        send(d, "ACK", Long.parseLong(response.header("CSeq").split(" ")[0]), null);
    }

    private static String finish(StringBuilder sb, String headers, String sdp) {
        if (headers != null) {
            sb.append(headers).append("\r\n");
        }
        if (sdp != null) {
            sb.append("Content-Type: application/sdp\r\n");
        }
        String body = sdp == null ? "" : sdp;
        return sb.append("Content-Length: ").append(body.getBytes(StandardCharsets.UTF_8).length).append("\r\n\r\n")
                .append(body).toString();
    }

    private void send(Msg m) {
        byte[] data = m.text.getBytes(StandardCharsets.UTF_8);
        try {
            socket.send(new DatagramPacket(data, data.length, agent));
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    private void receive() {
        byte[] buffer = new byte[65535];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
            } catch (IOException e) {
                return;
            }
            Msg m = new Msg(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
            agent = (InetSocketAddress) packet.getSocketAddress();
            Msg answer = answers.get(m.key());
            if (answer != null) {
                send(answer);
            } else if (seen.add(m.key())) {
                if (m.isRequest() && m.method().equals("REGISTER")) {
                    register(m);
                } else {
                    inbox.add(m);
                }
            }
        }
    }

    private void register(Msg m) {
        registers.add(m);
        if (registerAnswer == 0) {
            return;
        }
        String auth = m.header("Authorization");
        if (auth == null || !digestOk(auth)) {
            respond(m, 401, "WWW-Authenticate: Digest realm=\"" + REALM + "\", nonce=\"" + NONCE + "\", qop=\"auth\"", null);
            return;
        }
        respond(m, registerAnswer, registerAnswer == 200 ? "Contact: " + m.header("Contact") + ";expires=540" : null, null);
    }

    private static boolean digestOk(String auth) {
        Map<String, String> p = new ConcurrentHashMap<>();
        Matcher matcher = Pattern.compile("(\\w+)=(\"([^\"]*)\"|[^,\\s]*)").matcher(auth);
        while (matcher.find()) {
            p.put(matcher.group(1), matcher.group(3) != null ? matcher.group(3) : matcher.group(2));
        }
        String ha1 = md5(USER + ":" + REALM + ":" + PASSWORD);
        String ha2 = md5("REGISTER:" + p.get("uri"));
        String expected = p.containsKey("qop") ? md5(ha1 + ":" + NONCE + ":" + p.get("nc") + ":" + p.get("cnonce") + ":"
                + p.get("qop") + ":" + ha2) : md5(ha1 + ":" + NONCE + ":" + ha2);
        return USER.equals(p.get("username")) && expected.equals(p.get("response"));
    }

    private static String md5(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** One side of a SIP dialog as the peer holds it. */
    public static final class Dialog {
        public String callId;
        public String local;
        public String remote;
        public String target;
        long cseq;
        String inviteBranch;
    }

    /** A SIP message as received or sent. */
    public static final class Msg {
        public final String text;
        public final String startLine;
        public final String body;
        private final List<String[]> headers = new ArrayList<>();

        Msg(String text) {
            this.text = text;
            int end = text.indexOf("\r\n\r\n");
            String head = end < 0 ? text : text.substring(0, end);
            body = end < 0 ? "" : text.substring(end + 4);
            String[] lines = head.split("\r\n");
            startLine = lines[0];
            for (int i = 1; i < lines.length; i++) {
                int colon = lines[i].indexOf(':');
                headers.add(new String[]{lines[i].substring(0, colon).trim(), lines[i].substring(colon + 1).trim()});
            }
        }

        public String header(String name) {
            List<String> all = all(name);
            return all.isEmpty() ? null : all.get(0);
        }

        public List<String> all(String name) {
            List<String> values = new ArrayList<>();
            for (String[] h : headers) {
                if (h[0].equalsIgnoreCase(name)) {
                    values.add(h[1]);
                }
            }
            return values;
        }

        public boolean isRequest() {
            return !startLine.startsWith("SIP/2.0");
        }

        /** The method of a request, or of the request a response answers. */
        public String method() {
            return isRequest() ? startLine.split(" ")[0] : header("CSeq").split(" ")[1];
        }

        public int code() {
            return isRequest() ? 0 : Integer.parseInt(startLine.split(" ")[1]);
        }

        String key() {
            String via = header("Via");
            return (isRequest() ? method() : code()) + " " + header("CSeq") + " " + (via == null ? "" : via.replaceAll(".*branch=", ""));
        }

        @Override
        public String toString() {
            return text;
        }
    }
}
