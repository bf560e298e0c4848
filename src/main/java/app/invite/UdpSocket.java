package app.invite;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

import app.log.Log2;

// The RTP/ZRTP datagram socket of a call: sends to the remote media address, hands what arrives to the receiver.
public final class UdpSocket {
    private static final int MAX_DATAGRAM = 2048;

    private final DatagramSocket socket;
    private final InetSocketAddress remote;
    private volatile ProgressTracker receiver;
    private volatile boolean running;
    private Thread thread;

    public UdpSocket(ProgressTracker receiver, String remoteAddress, int remotePort, int localPort) throws IOException {
        this.receiver = receiver;
        this.remote = new InetSocketAddress(remoteAddress, remotePort);
        this.socket = new DatagramSocket(localPort);
    }

    public void setReceiver(ProgressTracker receiver) {
        this.receiver = receiver;
    }

    public synchronized void start() {
        if (thread != null) {
            return;
        }
        running = true;
        thread = new Thread(this::receiveLoop, "RTP-receive");
        thread.start();
    }

    private void receiveLoop() {
        byte[] buffer = new byte[MAX_DATAGRAM];
        DatagramPacket datagram = new DatagramPacket(buffer, buffer.length);
        while (running) {
            try {
                datagram.setLength(buffer.length);
                socket.receive(datagram);
                byte[] data = new byte[datagram.getLength()];
                System.arraycopy(buffer, 0, data, 0, data.length);
                ProgressTracker target = receiver;
                if (target != null) {
                    target.onPacketReceived(data, data.length);
                }
            } catch (IOException e) {
                if (running) {
                    Log2.logError("UdpSocket receive failed", e);
                }
            }
        }
    }

    public void send(int length, byte[] data) {
        try {
            socket.send(new DatagramPacket(data, length, remote));
        } catch (IOException e) {
            Log2.logError("UdpSocket send failed", e);
        }
    }

    public synchronized void close() {
        running = false;
        socket.close();
        thread = null;
    }
}
