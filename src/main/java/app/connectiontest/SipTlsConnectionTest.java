/*
 * Runs a one-shot SIP-over-TLS reachability test. runTest opens a SecureSocket to the configured
 * host and port, writes a hand-built REGISTER request, reads up to 40 bytes of the reply and logs
 * them. Progress is reported in steps through setProgress from the base test. The finally block
 * closes the streams and the socket whether the exchange succeeds or throws, and any exception is
 * rethrown to the caller.
 */
package app.connectiontest;

import stack.HostPort;
import app.tls.SecureSocket;
import app.log.Log2;
import app.diagnostics.TestContext;

import java.io.InputStream;
import java.io.OutputStream;

public final class SipTlsConnectionTest extends BaseConnectionTest 
{
    private String host;
    private int port;

    private SecureSocket socket;

    public SipTlsConnectionTest(TestContext dispatcher, String serverUrl, int serverPort) 
    {
        super(dispatcher, 30000);
        this.host = serverUrl;
        this.port = serverPort;
        testType = 98;
    }

    /**
     * Builds the REGISTER text used as a probe: only the request line and the To/From headers use
     * host, and every other field is fixed. Header lines end with a bare newline, while the final
     * Content-Length line ends with CRLF twice, which ends the headers with an empty body.
     */
    private String buildRegisterRequest() 
    {
        StringBuffer sbREGISTER = new StringBuffer();
        sbREGISTER.append("REGISTER sip:" + host + " SIP/2.0\n");
        sbREGISTER.append("Via: SIP/2.0/TLS " + "192.168.1.1" + ":" + 4000 + ";rport;branch=z9hG4bK98155\n");
        sbREGISTER.append("Max-Forwards: 70\n");
        sbREGISTER.append("To: \"" + "0000000000000" + "\" <sips:" + "0000000000000" + "@" + host + ">\n");
        sbREGISTER.append("From: \"" + "0000000000000" + "\" <sips:" + "0000000000000" + "@" + host + ">;tag=z9hG4bK01446409\n");
        sbREGISTER.append("Call-ID: 663678236162@192.168.1.1\n");
        sbREGISTER.append("CSeq: 191522552 REGISTER\n");
        sbREGISTER.append("Contact: <sips:" + "0000000000000" + "@" + "192.168.1.1" + ":" + 4000 + ">\n");
        sbREGISTER.append("Expires: 300\n");
        sbREGISTER.append("User-Agent: sipclient-10.1\n");
        sbREGISTER.append("Allow: INVITE, ACK, CANCEL, OPTIONS, BYE, REFER, NOTIFY, MESSAGE, SUBSCRIBE, INFO\n");
        sbREGISTER.append("Content-Length: 0\r\n\r\n");

        return sbREGISTER.toString();
    }

    @Override
    public void runTest() throws Exception 
    {
        OutputStream outT = null;
        InputStream inT = null;

        try 
        {
            HostPort destination = new HostPort(host,port);
            Log2.logAt(Log2.infoLevel,  "SipTlsConnectionTest " + "TlsSocket(" + destination.getHost() + ":" + destination.getPort() + ")");
            socket = new SecureSocket(destination.getPort(),destination.getHost());
            // Progress values are written as differences: 50 - 17 gives 33 after connecting, and
            // 83 - 17 gives 66 after the request is sent.
            setProgress(50 - 17);
            inT = socket.getInputStream();
            outT = socket.getOutputStream();
            outT.write(buildRegisterRequest().getBytes());
            outT.flush();
            setProgress(83 - 17);
            byte []rsp = new byte [40];
            // Only this single read is made, filling at most 40 bytes; positions it does not fill
            // stay zero in rsp and appear in the logged string.
            inT.read(rsp,0,rsp.length);
            Log2.logAt(Log2.infoLevel,  "SipTlsConnectionTest " + "returns " + new String(rsp));
            setProgress(100);
        } 
        catch (Exception e) 
        {
            throw e;
        } 
        finally
        {
            // 117 - 17 is 100, so progress ends at 100 even when an exception is being rethrown.
            setProgress(117 - 17);
            if(inT!=null)
                inT.close();
            if(outT!=null)
                outT.close();
            if(socket!=null)
                socket.close();
        }
    }

    public String getAddress() 
    {
        return host + ":" + port;
    }
}
