/*
 * Runs a UDP echo test against host on port 1919. Each of 30 rounds sends 180 random bytes, waits
 * 100 ms, then expects the same bytes back within the socket's 5-second timeout. A timeout in one
 * round marks the test failed but the loop continues, while any other exception ends the loop.
 * After the socket is closed, runTest throws if anything failed, so the caller sees a single pass
 * or fail.
 */
package app.connectiontest;

import android.annotation.SuppressLint;

import app.log.Log2;
import app.invite.PortFinder;
import app.diagnostics.TestContext;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.security.SecureRandom;
import java.util.Arrays;

public final class UdpConnectionTest extends BaseConnectionTest 
{
    /**
     * Starts true and is only ever cleared; runTest reads it after the finally block.
     */
    private boolean succeeded = true;
    private DatagramSocket socket;
    private int localPort;
    private int remotePort;
    private SecureRandom random;
    private String host;

    @SuppressLint("TrulyRandom")
    public UdpConnectionTest(TestContext dispatcher, String serverUrl) 
    {
        super(dispatcher, 60000);
        testType = 97;
        this.host = serverUrl;
        this.remotePort = 1919;
        try
        {
            // If the port lookup throws, local port 5000 is used instead.
            localPort = PortFinder.getSafeUdpPort2(0);
        }
        catch (PortFinder.NetworkException e)
        {
            localPort = 5000;
        }
        this.random = new SecureRandom();
    }

    private void sendPacket(byte []data) throws IOException 
    {
        // The host name is resolved again on every send.
        InetAddress server = InetAddress.getByName(host);
        DatagramPacket packet = new DatagramPacket(data, data.length,server,remotePort);
        socket.send(packet);
    }

    private void receiveEcho(byte []data) throws Exception 
    {
        // receive udp packets
        DatagramPacket packet = new DatagramPacket(new byte[180], 180);
        // The 180-byte buffer matches the size of each sent payload. getData returns the whole
        // buffer, not only the received length.
        socket.receive(packet);
        byte []received = packet.getData();

        if (received.length != data.length)
            throw new Exception("Received packet length "+data.length+" but original is "+data.length+"");
        if (!Arrays.equals(data, received))
            throw new Exception("Received packet != original packet");
    }

    /*
     * echo test
     *
     */
    @Override
    public void runTest() throws Exception 
    {
        try 
        {
            Log2.logAt(Log2.infoLevel, "UdpConnectionTest - Creating " + "UDPSocket, " + "address = " + host + " target " + remotePort + " source " + localPort);
            socket = new DatagramSocket(localPort);
            socket.setSoTimeout(5000);

            for (int i = 0; i != 30; i++)
            {
                try 
                {
                    byte []data = new byte [180];
                    random.nextBytes(data);
                    sendPacket(data);
                    Thread.sleep(100L);
                    receiveEcho(data);
                    // Progress goes 0, 3, …, 87 over rounds that succeed, and finally sets it to
                    // 100.
                    setProgress(i * 3);
                } 
                catch (InterruptedIOException e) 
                {
                    succeeded = false;
                }
            }
        } 
        catch (Exception e) 
        {
            Log2.logError("UdpConnectionTest error", e);
            succeeded = false;
        } 
        finally 
        {
            setProgress(100);
            if(socket!=null)
            {
                socket.disconnect();
                socket.close();
            }
        }

        if (!succeeded)
            throw new Exception("UdpConnectionTest Failed");
    }

    public String getAddress() 
    {
        return host + ":" + remotePort;
    }
}
