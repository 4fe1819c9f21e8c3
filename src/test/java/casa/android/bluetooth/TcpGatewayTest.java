/*
 * Runs the app in TCP mode through Screen against a LeptonAgent on a local control port, with an
 * echo server standing for the node's port. Preferences are written before the Screen is built.
 * Each test owns the agent or server it creates, and tearDown closes whichever were made.
 */
package casa.android.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import lepton.LeptonAgent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * The TCP gateway job: Start asks the LEPTON agent (its stand-in) for a node, tunnels to it and
 * forwards the node's ports; Stop tells the agent and closes the forwarded ports.
 */
@RunWith(RobolectricTestRunner.class)
public class TcpGatewayTest {

	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	private ServerSocket echoServer;
	private LeptonAgent agent;

	@After
	public void tearDown() throws IOException {
		if (agent != null)
			agent.close();
		if (echoServer != null)
			echoServer.close();
	}

	private void setTcpMode(int leptonPort) {
		prefs.edit().putBoolean("bluetooth_on", false).putString("lepton_host", "127.0.0.1")
				.putString("lepton_port", Integer.toString(leptonPort)).putString("wait", "1")
				.putString("device_id", "node1").commit();
	}

	/**
	 * Stands for the node's napi port: echoes what each connection sends.
	 */
	private int startEchoServer() throws IOException {
		// Port 0 lets the system choose a free port. The accept loop ends when tearDown closes the
		// server, and each connection echoes until its client closes.
		echoServer = new ServerSocket(0);
		new Thread(() -> {
			try {
				while (true) {
					final Socket s = echoServer.accept();
					new Thread(() -> {
						try (s) {
							s.getInputStream().transferTo(s.getOutputStream());
						} catch (IOException e) {
							// connection closed
						}
					}).start();
				}
			} catch (IOException e) {
				// server closed
			}
		}).start();
		return echoServer.getLocalPort();
	}

	@Test
	public void startForwardsNodePortsAndStopTellsTheAgent() throws Exception {
		// The echo server's port is the only node port given, so the agent announces it as
		// dodwan_napi_tcp.port.
		agent = new LeptonAgent(0, startEchoServer());
		agent.start();
		setTcpMode(agent.getPort());
		final Screen screen = new Screen();

		screen.click(R.id.start_button);
		screen.waitForStatus(R.string.started_status);
		// The request's field order is not fixed, so both orders are accepted.
		assertTrue(agent.requests.get(0).matches("(cmd=start,node_id=node1|node_id=node1,cmd=start)"));

		// The test expects the gateway to listen on local port 8030; "ping" must come back
		// unchanged through the tunnel and the echo server.
		try (Socket client = new Socket("127.0.0.1", 8030)) {
			client.getOutputStream().write("ping".getBytes());
			final InputStream in = client.getInputStream();
			assertArrayEquals("ping".getBytes(), in.readNBytes(4));
		}

		// A second click on the same button stops the job.
		screen.click(R.id.start_button);
		screen.waitForStatus(R.string.stopped_status);
		// The stop request is waited for rather than checked at once, since the status can change
		// before the request reaches the agent.
		Screen.waitFor("cmd=stop sent", () -> agent.requests.stream().anyMatch(r -> r.contains("cmd=stop") && r.contains("node_id=node1")));
		assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", 8030).close());
	}

	@Test
	public void silentAgentIsRetriedUntilStop() throws Exception {
		// Binding and then closing a server socket gives a port with no listener, so every
		// connection to the agent fails.
		final ServerSocket unused = new ServerSocket(0);
		unused.close();
		setTcpMode(unused.getLocalPort());
		final Screen screen = new Screen();

		screen.click(R.id.start_button);
		screen.waitForStatus(R.string.connecting_status);
		// Splitting on "ERROR." with limit -1 gives one more piece than there are matches, so more
		// than two pieces means at least two failed tries were logged; "a ERROR. b ERROR. c" gives
		// 3 pieces.
		Screen.waitFor("two failed tries", () -> screen.log().split("ERROR\\.", -1).length > 2);
		assertEquals(screen.activity.getString(R.string.connecting_status), screen.status());

		screen.click(R.id.start_button);
		screen.waitForStatus(R.string.stopped_status);
	}
}
