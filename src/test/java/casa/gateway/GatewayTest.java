/*
 * Tests Gateway with a pair joined by a real loopback TCP connection: the near one is given a
 * forward from localPort to a target address, and the far one is given none. Each test calls
 * startGateways with the target server's port or a port with no listener, then uses plain sockets
 * as client and target. tearDown closes whichever gateways were built and the target server.
 */
package casa.gateway;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import org.junit.After;
import org.junit.Test;

import java.io.IOException;
import java.net.BindException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

/**
 * The forwarding rules: two Gateways joined by a TCP tunnel, the near one listening on a local
 * port that the far one connects to a target for.
 */
public class GatewayTest {

	private final InetAddress loopback = InetAddress.getLoopbackAddress();
	private final ServerSocket target;
	private final int localPort;
	private Gateway near, far;
	private Socket farTunnel;

	public GatewayTest() throws IOException {
		target = new ServerSocket(0, 50, loopback);
		// localPort is only known to be free when the test is constructed; nothing holds it until
		// the near Gateway binds it.
		localPort = freePort();
	}

	/**
	 * Opens and closes a server socket on port 0 to learn a port that was free a moment before.
	 */
	private static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	private void startGateways(int targetPort) throws IOException {
		// The tunnel server only pairs the two tunnel ends. try-with-resources closes it after the
		// accept, which leaves the two connected sockets open.
		try (ServerSocket tunnelServer = new ServerSocket(0, 50, loopback)) {
			final Socket nearTunnel = new Socket(loopback, tunnelServer.getLocalPort());
			farTunnel = tunnelServer.accept();
			final Map<Integer, InetSocketAddress> lfwd = new HashMap<>();
			lfwd.put(localPort, new InetSocketAddress("127.0.0.1", targetPort));
			// The near gateway gets the map from localPort to the target and the loopback address;
			// the far one gets an empty map and null. In these tests, connections therefore start
			// only at the near side.
			near = new Gateway(null, new TCP_TunnelSocket(nearTunnel), lfwd, loopback);
			far = new Gateway("FAR", new TCP_TunnelSocket(farTunnel), new HashMap<>(), null);
			near.start();
			far.start();
		}
	}

	@After
	public void tearDown() throws IOException {
		if (near != null)
			near.close();
		if (far != null)
			far.close();
		target.close();
	}

	private Socket connectClient() throws IOException {
		final Socket client = new Socket(loopback, localPort);
		// A 5 s read timeout makes a lost byte fail the test instead of hanging it.
		client.setSoTimeout(5000);
		return client;
	}

	private Socket acceptAtTarget() throws IOException {
		final Socket s = target.accept();
		s.setSoTimeout(5000);
		return s;
	}

	@Test
	public void twoConnectionsKeepTheirBytesApart() throws IOException {
		startGateways(target.getLocalPort());
		// Each client is accepted at the target before the next one connects, which pairs c1 with
		// t1 and c2 with t2. The replies are written in the reverse order to show that each
		// connection keeps its own bytes.
		try (Socket c1 = connectClient(); Socket t1 = acceptAtTarget(); Socket c2 = connectClient(); Socket t2 = acceptAtTarget()) {
			c1.getOutputStream().write("one".getBytes());
			c2.getOutputStream().write("two".getBytes());
			t2.getOutputStream().write("TWO".getBytes());
			t1.getOutputStream().write("ONE".getBytes());

			assertArrayEquals("one".getBytes(), t1.getInputStream().readNBytes(3));
			assertArrayEquals("two".getBytes(), t2.getInputStream().readNBytes(3));
			assertArrayEquals("ONE".getBytes(), c1.getInputStream().readNBytes(3));
			assertArrayEquals("TWO".getBytes(), c2.getInputStream().readNBytes(3));
		}
	}

	@Test
	public void failedFarConnectClosesTheLocalConnection() throws IOException {
		// A port from freePort has no listener, so the far gateway's connect fails; read returning
		// -1 shows that the near side then closed the client.
		startGateways(freePort());
		try (Socket client = connectClient()) {
			assertEquals(-1, client.getInputStream().read());
		}
	}

	@Test
	public void eitherEndClosingClosesItsPartner() throws IOException {
		startGateways(target.getLocalPort());
		try (Socket client = connectClient(); Socket t = acceptAtTarget()) {
			client.close();
			// The check is made in both directions: a close at either end must reach the other end
			// as end of stream.
			assertEquals(-1, t.getInputStream().read());
		}
		try (Socket client = connectClient(); Socket t = acceptAtTarget()) {
			t.close();
			assertEquals(-1, client.getInputStream().read());
		}
	}

	@Test
	public void portInUseMakesTheConstructorThrow() throws IOException {
		// Holding localPort first makes the near Gateway's bind fail, and the BindException comes
		// out of startGateways.
		try (ServerSocket taken = new ServerSocket(localPort, 50, loopback)) {
			assertThrows(BindException.class, () -> startGateways(target.getLocalPort()));
		}
	}

	@Test
	public void closingTheTunnelEndsRunAndTheListeners() throws Exception {
		startGateways(target.getLocalPort());
		// Closing the far end of the tunnel must end the near gateway's thread within 5 s and
		// close its listener, so localPort then refuses connections.
		farTunnel.close();
		near.join(5000);

		assertFalse(near.isAlive());
		assertThrows(ConnectException.class, () -> new Socket(loopback, localPort).close());
	}
}
