/*
 * Wraps a java.net.Socket as a TunnelSocket for a Gateway. Both streams and close go straight to
 * the wrapped socket, with nothing added.
 */
package casa.gateway;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * A tunnel over a TCP socket.
 */
public class TCP_TunnelSocket implements TunnelSocket {

	private final Socket socket_;

	public TCP_TunnelSocket(Socket socket) {
		socket_ = socket;
	}

	@Override
	public InputStream getInputStream() throws IOException {
		return socket_.getInputStream();
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		return socket_.getOutputStream();
	}

	@Override
	public void close() throws IOException {
		socket_.close();
	}
}
