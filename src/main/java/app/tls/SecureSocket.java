package app.tls;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

// A TLS client socket to the SIP server, handshake done on opening.
public final class SecureSocket {
	private final SSLSocket socket;

	public SecureSocket(int port, String host) throws IOException {
		socket = (SSLSocket) SSLSocketFactory.getDefault().createSocket(host, port);
		SSLParameters params = socket.getSSLParameters();
		params.setEndpointIdentificationAlgorithm("HTTPS");
		socket.setSSLParameters(params);
		socket.startHandshake();
	}

	public final InputStream getInputStream() throws IOException {
		return socket.getInputStream();
	}

	public final OutputStream getOutputStream() throws IOException {
		return socket.getOutputStream();
	}

	public final void close() throws IOException {
		socket.close();
	}
}
