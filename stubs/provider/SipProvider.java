/* Stand-in for the SIP stack (an MjSip-style stack, renamed, not served): the transport layer of a SIP user agent.
 * It sends and receives SIP messages over UDP, TCP or TLS (the JDK's default SSL context), through an outbound proxy,
 * and hands each received message to its transaction, its call, a listening call or the message handlers. */
package provider;

import message.SipMessage;
import stack.HostPort;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public final class SipProvider {
    /** The key of the handlers that get what no transaction or call takes. */
    public static final String MESSAGE_HANDLER = "ANY";

    private static final Logger LOG = Logger.getLogger("sip");
    private static final ScheduledExecutorService TIMERS = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "SipTimers");
        thread.setDaemon(true);
        return thread;
    });

    private final String transport;
    private HostPort outboundProxy;
    private volatile boolean running;
    private DatagramSocket udpSocket;
    private String viaAddress;
    private final Map<String, Connection> connections = new ConcurrentHashMap<>();
    private final Map<String, SipMessageHandler> handlers = new ConcurrentHashMap<>();
    private final List<SipProviderListener> listeners = new CopyOnWriteArrayList<>();
    private final Map<String, Consumer<SipMessage>> transactions = new ConcurrentHashMap<>();
    private final Map<String, SipMessage> answered = new ConcurrentHashMap<>();
    private final Map<String, Predicate<SipMessage>> dialogs = new ConcurrentHashMap<>();
    private final List<Predicate<SipMessage>> listening = new CopyOnWriteArrayList<>();

    public SipProvider(String[] transports) {
        String t = transports.length > 0 && transports[0] != null ? transports[0].trim().toLowerCase() : "";
        this.transport = t.equals("tcp") || t.equals("tls") ? t : "udp";
    }

    public void addHandler(String key, SipMessageHandler handler) {
        handlers.put(key, handler);
    }

    public void addListener(SipProviderListener listener) {
        listeners.add(listener);
    }

    public void setOutboundProxy(HostPort proxy) {
        this.outboundProxy = proxy;
    }

    public HostPort getOutboundProxy() {
        return outboundProxy;
    }

    /** Sets the outbound proxy from "host:port". */
    public void setOutboundProxyString(String proxy) {
        this.outboundProxy = proxy == null || proxy.isEmpty() ? null : HostPort.parse(proxy);
    }

    /** Opens the UDP socket (TCP and TLS connect on the first message) and starts receiving. */
    public void start() {
        running = true;
        viaAddress = findLocalAddress();
        if (transport.equals("udp")) {
            try {
                udpSocket = new DatagramSocket(0);
                startThread("SipUdp", this::receiveUdp);
            } catch (IOException e) {
                lost(e);
            }
        }
    }

    public void stop() {
        running = false;
        if (udpSocket != null) {
            udpSocket.close();
        }
        for (Connection c : connections.values()) {
            c.close();
        }
        connections.clear();
        transactions.clear();
        dialogs.clear();
        listening.clear();
    }

    /** The address this agent puts in Via, Contact and SDP: the local interface facing the proxy. */
    public String getViaAddress() {
        return viaAddress != null ? viaAddress : findLocalAddress();
    }

    /** The local address and port messages leave from. */
    public HostPort getListeningPoint() {
        int port = 0;
        if (udpSocket != null) {
            port = udpSocket.getLocalPort();
        } else if (!connections.isEmpty()) {
            port = connections.values().iterator().next().socket.getLocalPort();
        }
        return new HostPort(getViaAddress(), port);
    }

    /** True when the transport retransmits itself (TCP, TLS): no SIP retransmissions then. */
    public boolean isReliable() {
        return !transport.equals("udp");
    }

    // Plumbing for the transactions and calls of this stand-in.

    public static String newBranch() {
        return "z9hG4bK" + newTag();
    }

    public static String newTag() {
        return Long.toHexString(ThreadLocalRandom.current().nextLong() >>> 1);
    }

    public String newCallId() {
        return newTag() + newTag() + "@" + getViaAddress();
    }

    public static ScheduledFuture<?> schedule(Runnable task, long delayMs) {
        return TIMERS.schedule(() -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                LOG.log(Level.WARNING, "SIP timer task failed", e);
            }
        }, delayMs, TimeUnit.MILLISECONDS);
    }

    public void addTransaction(String key, Consumer<SipMessage> onResponse) {
        transactions.put(key, onResponse);
    }

    public void removeTransaction(String key) {
        transactions.remove(key);
    }

    /** A call's handler for the requests of its Call-ID; it returns false for those it leaves to the handlers. */
    public void addDialog(String callId, Predicate<SipMessage> onRequest) {
        dialogs.put(callId, onRequest);
    }

    public void removeDialog(String callId) {
        dialogs.remove(callId);
    }

    /** A call waiting for an INVITE; it returns true when it takes one. */
    public void addListening(Predicate<SipMessage> onInvite) {
        listening.add(onInvite);
    }

    public void removeListening(Predicate<SipMessage> onInvite) {
        listening.remove(onInvite);
    }

    /** Sends a request with a new top Via of the given branch, to the outbound proxy, the first Route or the
     * Request-URI. A transport error also goes to the listeners. */
    public void sendRequest(SipMessage request, String branch) throws IOException {
        if (!request.hasHeader("Max-Forwards")) {
            request.setHeader("Max-Forwards", "70");
        }
        if (SipTimers.userAgent != null && !request.hasHeader("User-Agent")) {
            request.setHeader("User-Agent", SipTimers.userAgent);
        }
        HostPort hop = outboundProxy;
        if (hop == null) {
            List<String> routes = request.getHeaders("Route");
            String target = routes.isEmpty() ? request.getRequestUri().getAddress().toString()
                    : routes.get(0).replaceAll("[<>]", "");
            address.SipURL uri = new address.SipURL(target);
            hop = new HostPort(uri.getHost(), uri.getPort());
        }
        if (hop.getPort() < 0) {
            hop = new HostPort(hop.getHost(), transport.equals("tls") ? 5061 : 5060);
        }
        try {
            Connection connection = transport.equals("udp") ? null : connect(hop);
            int port = connection != null ? connection.socket.getLocalPort() : udpSocket.getLocalPort();
            request.setTopVia("SIP/2.0/" + transport.toUpperCase() + " " + getViaAddress() + ":" + port
                    + ";rport;branch=" + branch);
            send(hop, connection, request.toString());
        } catch (IOException | RuntimeException e) {
            IOException error = e instanceof IOException ? (IOException) e : new IOException(e);
            if (running) {
                lost(error);
            }
            throw error;
        }
    }

    /** Sends a response back the way its request came (top Via, with received and rport), and keeps it to answer
     * retransmissions of that request. */
    public void sendResponse(SipMessage response) throws IOException {
        if (SipTimers.serverName != null && !response.hasHeader("Server")) {
            response.setHeader("Server", SipTimers.serverName);
        }
        String key = response.getViaParam("branch") + " " + response.getMethod();
        answered.put(key, response);
        schedule(() -> answered.remove(key, response), 64L * SipTimers.timerT1);
        String sentBy = response.getTopVia().split("\\s+")[1].split(";")[0];
        HostPort hop = HostPort.parse(sentBy);
        String received = response.getViaParam("received");
        String rport = response.getViaParam("rport");
        hop = new HostPort(received != null ? received : hop.getHost(),
                rport != null && !rport.isEmpty() ? Integer.parseInt(rport)
                        : hop.getPort() > 0 ? hop.getPort() : transport.equals("tls") ? 5061 : 5060);
        send(hop, transport.equals("udp") ? null : connect(hop), response.toString());
    }

    private void send(HostPort hop, Connection connection, String text) throws IOException {
        if (!running) {
            throw new IOException("SIP provider stopped");
        }
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        if (connection == null) {
            udpSocket.send(new DatagramPacket(data, data.length, InetAddress.getByName(hop.getHost()), hop.getPort()));
        } else {
            connection.send(data);
        }
    }

    private Connection connect(HostPort hop) throws IOException {
        InetAddress address = InetAddress.getByName(hop.getHost());
        String key = address.getHostAddress() + ":" + hop.getPort();
        Connection connection = connections.get(key);
        if (connection == null) {
            Socket socket = new Socket();
            socket.connect(new InetSocketAddress(address, hop.getPort()), 10000);
            if (transport.equals("tls")) {
                SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
                        .createSocket(socket, hop.getHost(), hop.getPort(), true);
                ssl.startHandshake();
                socket = ssl;
            }
            connection = new Connection(key, socket);
            connections.put(key, connection);
            viaAddress = socket.getLocalAddress().getHostAddress();
            startThread("SipConnection-" + key, connection::receive);
        }
        return connection;
    }

    private void lost(IOException e) {
        for (SipProviderListener listener : listeners) {
            listener.onConnectionTerminated2(e);
        }
    }

    private String findLocalAddress() {
        try (DatagramSocket probe = new DatagramSocket()) {
            if (outboundProxy != null) {
                probe.connect(InetAddress.getByName(outboundProxy.getHost()), Math.max(outboundProxy.getPort(), 1));
                InetAddress local = probe.getLocalAddress();
                if (local != null && !local.isAnyLocalAddress()) {
                    return local.getHostAddress();
                }
            }
            return InetAddress.getLocalHost().getHostAddress();
        } catch (IOException e) {
            return InetAddress.getLoopbackAddress().getHostAddress();
        }
    }

    private static void startThread(String name, Runnable body) {
        Thread thread = new Thread(body, name);
        thread.setDaemon(true);
        thread.start();
    }

    private void receiveUdp() {
        byte[] buffer = new byte[65535];
        DatagramSocket socket = udpSocket;
        while (running && !socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
            } catch (IOException e) {
                return;
            }
            String text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
            if (!text.trim().isEmpty()) {
                receive(text, packet.getAddress().getHostAddress(), packet.getPort());
            }
        }
    }

    private void receive(String text, String host, int port) {
        SipMessage message;
        try {
            message = new SipMessage(text);
        } catch (RuntimeException e) {
            LOG.log(Level.INFO, "unreadable SIP message dropped", e);
            return;
        }
        try {
            dispatch(message, host, port);
        } catch (RuntimeException e) {
            LOG.log(Level.WARNING, "SIP message handling failed", e);
        }
    }

    private void dispatch(SipMessage message, String host, int port) {
        if (message.isResponse()) {
            Consumer<SipMessage> transaction = transactions.get(message.getViaParam("branch") + " " + message.getMethod());
            if (transaction != null) {
                transaction.accept(message);
            }
            toHandlers(message);
            return;
        }
        String via = message.getTopVia();
        if (via == null) {
            return;
        }
        message.setTopVia(via.replaceAll(";\\s*(received|rport)(=[^;]*)?", "") + ";received=" + host + ";rport=" + port);
        String method = message.getMethod();
        Predicate<SipMessage> dialog = dialogs.get(String.valueOf(message.getCallId()));
        if (method.equals("ACK")) {
            if (dialog != null) {
                dialog.test(message);
            }
            return;
        }
        SipMessage last = answered.get(message.getViaParam("branch") + " " + method);
        if (last != null) {
            try {
                sendResponse(last);
            } catch (IOException e) {
                LOG.log(Level.INFO, "resending a response failed", e);
            }
            return;
        }
        if (dialog != null && dialog.test(message)) {
            return;
        }
        boolean inDialog = message.getToHeader() != null && message.getToHeader().getTag() != null;
        if (method.equals("INVITE") && !inDialog) {
            for (Predicate<SipMessage> call : listening) {
                if (call.test(message)) {
                    return;
                }
            }
        }
        if (inDialog || method.equals("CANCEL")) {
            try {
                sendResponse(message.createResponse(481, "Call/Transaction Does Not Exist", null));
            } catch (IOException e) {
                LOG.log(Level.INFO, "answering a stray request failed", e);
            }
            return;
        }
        toHandlers(message);
    }

    private void toHandlers(SipMessage message) {
        for (SipMessageHandler handler : handlers.values()) {
            handler.onReceivedMessage(this, message);
        }
    }

    /** A TCP or TLS connection: SIP messages framed by Content-Length. */
    private final class Connection {
        final String key;
        final Socket socket;
        private final OutputStream out;

        Connection(String key, Socket socket) throws IOException {
            this.key = key;
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        synchronized void send(byte[] data) throws IOException {
            out.write(data);
            out.flush();
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
                // closing anyway
            }
        }

        void receive() {
            try {
                InputStream in = socket.getInputStream();
                while (true) {
                    ByteArrayOutputStream head = new ByteArrayOutputStream();
                    int c;
                    int match = 0;
                    while (match < 4 && (c = in.read()) >= 0) {
                        if (head.size() == 0 && (c == '\r' || c == '\n')) {
                            continue;
                        }
                        head.write(c);
                        match = (c == (match % 2 == 0 ? '\r' : '\n')) ? match + 1 : (c == '\r' ? 1 : 0);
                    }
                    if (match < 4) {
                        throw new IOException("connection closed by " + key);
                    }
                    String text = head.toString(StandardCharsets.UTF_8.name());
                    java.util.regex.Matcher m = java.util.regex.Pattern
                            .compile("(?im)^(?:Content-Length|l)\\s*:\\s*(\\d+)").matcher(text);
                    byte[] body = new byte[m.find() ? Integer.parseInt(m.group(1)) : 0];
                    for (int read = 0; read < body.length; ) {
                        int n = in.read(body, read, body.length - read);
                        if (n < 0) {
                            throw new IOException("connection closed by " + key);
                        }
                        read += n;
                    }
                    String[] peer = key.split(":(?=\\d+$)");
                    SipProvider.this.receive(text + new String(body, StandardCharsets.UTF_8), peer[0],
                            Integer.parseInt(peer[1]));
                }
            } catch (IOException e) {
                connections.remove(key, this);
                close();
                if (running) {
                    lost(e);
                }
            }
        }
    }
}
