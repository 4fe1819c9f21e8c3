package casa.gateway;

import casa.util.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Forwards TCP connections through a tunnel. Each connection accepted on a local port of lfwd gets
 * a channel and is opened at the far end, another Gateway, which connects to the address lfwd gives
 * for that port; bytes are then relayed both ways until either side closes.
 * <p>
 * Frames on the tunnel: the type (byte) and the channel (int), then for OPEN the host (UTF) and the
 * port (int), for DATA the length (int) and the bytes, for CLOSE nothing. A failed far connect is
 * answered by CLOSE.
 * </p>
 */
public class Gateway extends Thread {

	private static final byte OPEN = 1, DATA = 2, CLOSE = 3;
	private static final int BUFFER_SIZE = 4096;

	private final TunnelSocket tunnel_;
	private final DataInputStream in_;
	private final DataOutputStream out_;
	private final Map<Integer, InetSocketAddress> lfwd_;
	private final List<ServerSocket> listeners_ = new ArrayList<>();
	private final Map<Integer, Socket> connections_ = new ConcurrentHashMap<>();
	private final AtomicInteger lastChannel_ = new AtomicInteger();

	/**
	 * Binds one server socket per local port to forward.
	 *
	 * @param name the log tag, "GW" if null
	 * @param tunnel the tunnel to the far end
	 * @param lfwd the address the far end connects to, for each local port (may be empty)
	 * @param bindAddr the local address to listen on, all local addresses if null
	 * @throws IOException if a port cannot be bound or the tunnel has no streams
	 */
	public Gateway(String name, TunnelSocket tunnel, Map<Integer, InetSocketAddress> lfwd, InetAddress bindAddr) throws IOException {
		super(name == null ? "GW" : name);
		tunnel_ = tunnel;
		lfwd_ = lfwd;
		in_ = new DataInputStream(new BufferedInputStream(tunnel.getInputStream()));
		out_ = new DataOutputStream(new BufferedOutputStream(tunnel.getOutputStream()));
		try {
			for (Integer port : lfwd.keySet())
				listeners_.add(new ServerSocket(port, 50, bindAddr));
		} catch (IOException e) {
			for (ServerSocket listener : listeners_)
				listener.close();
			throw e;
		}
	}

	private void log(String msg) {
		Logger.log(getName(), msg);
	}

	/**
	 * Accepts local connections and reads the tunnel until it ends, then closes everything.
	 */
	@Override
	public void run() {
		for (ServerSocket listener : listeners_)
			new Thread(() -> accept(listener), getName() + ":" + listener.getLocalPort()).start();
		try {
			while (true) {
				final byte type = in_.readByte();
				final int channel = in_.readInt();
				if (type == OPEN)
					// Connecting in this thread keeps the DATA frames that follow until the
					// connection is there.
					connect(channel, in_.readUTF(), in_.readInt());
				else if (type == DATA) {
					final byte[] data = new byte[in_.readInt()];
					in_.readFully(data);
					write(channel, data);
				} else if (type == CLOSE)
					closeChannel(channel, false);
				else
					throw new IOException("unknown frame type " + type);
			}
		} catch (IOException e) {
			log("Tunnel ended: " + e);
		} finally {
			close();
		}
	}

	/**
	 * Closes the tunnel, the listeners and the connections; may be called more than once.
	 */
	public void close() {
		try {
			tunnel_.close();
		} catch (IOException e) {
			// already closed
		}
		for (ServerSocket listener : listeners_)
			try {
				listener.close();
			} catch (IOException e) {
				// already closed
			}
		for (Integer channel : connections_.keySet())
			closeChannel(channel, false);
		// A blocked read on some tunnels (Bluetooth) ends only on an interrupt.
		interrupt();
	}

	private void accept(ServerSocket listener) {
		final InetSocketAddress addr = lfwd_.get(listener.getLocalPort());
		try {
			while (true) {
				final Socket socket = listener.accept();
				final int channel = lastChannel_.incrementAndGet();
				log("Channel " + channel + ": " + socket.getRemoteSocketAddress() + " -> " + addr);
				connections_.put(channel, socket);
				send(OPEN, channel, addr, null, 0);
				relay(channel, socket);
			}
		} catch (IOException e) {
			// listener or tunnel closed
		}
	}

	private void connect(int channel, String host, int port) throws IOException {
		try {
			final Socket socket = new Socket(host, port);
			connections_.put(channel, socket);
			relay(channel, socket);
		} catch (IOException e) {
			log("Channel " + channel + ": cannot connect to " + host + ":" + port + ": " + e);
			send(CLOSE, channel, null, null, 0);
		}
	}

	/**
	 * Sends what a connection reads through the tunnel, in a thread of its own, and closes the
	 * channel when the connection ends.
	 */
	private void relay(int channel, Socket socket) {
		new Thread(() -> {
			final byte[] buffer = new byte[BUFFER_SIZE];
			try {
				final InputStream in = socket.getInputStream();
				int n;
				while ((n = in.read(buffer)) >= 0)
					send(DATA, channel, null, buffer, n);
			} catch (IOException e) {
				// connection or tunnel closed
			}
			closeChannel(channel, true);
		}, getName() + "#" + channel).start();
	}

	private void write(int channel, byte[] data) {
		final Socket socket = connections_.get(channel);
		if (socket != null)
			try {
				socket.getOutputStream().write(data);
			} catch (IOException e) {
				closeChannel(channel, true);
			}
	}

	/**
	 * Closes a connection once, telling the far end if asked to.
	 */
	private void closeChannel(int channel, boolean tellFarEnd) {
		final Socket socket = connections_.remove(channel);
		if (socket != null) {
			try {
				socket.close();
				if (tellFarEnd)
					send(CLOSE, channel, null, null, 0);
			} catch (IOException e) {
				// tunnel closed
			}
		}
	}

	private void send(byte type, int channel, InetSocketAddress addr, byte[] data, int len) throws IOException {
		synchronized (out_) {
			out_.writeByte(type);
			out_.writeInt(channel);
			if (type == OPEN) {
				out_.writeUTF(addr.getHostString());
				out_.writeInt(addr.getPort());
			} else if (type == DATA) {
				out_.writeInt(len);
				out_.write(data, 0, len);
			}
			out_.flush();
		}
	}
}
