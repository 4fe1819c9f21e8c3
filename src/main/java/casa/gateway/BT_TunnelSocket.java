/*
 * Wraps an Android BluetoothSocket as a TunnelSocket so that a Gateway can run over Bluetooth.
 * Both streams and close are passed straight to the wrapped socket, and the constructor does not
 * connect it.
 */
package casa.gateway;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A tunnel over a Bluetooth RFCOMM socket.
 */
public class BT_TunnelSocket implements TunnelSocket {

	private final BluetoothSocket socket_;

	public BT_TunnelSocket(BluetoothSocket socket) {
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
