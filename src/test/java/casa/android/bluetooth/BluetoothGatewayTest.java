/*
 * Drives the Bluetooth gateway from the main screen with Robolectric, with the Bluetooth shadows
 * replaced by PeerDevice and PeerSocket so that the test can act as the peer. Each RFCOMM socket
 * the app creates lands in a shared queue with its channel. The test takes the sockets in order,
 * writes answer lines into their input feeders and reads Gateway frames from their output sinks.
 * Static shadow state is reset before each test. The tests cover the start, forward and stop
 * cycle, single-channel mode, retries after refused connects or unbindable ports, start checks and
 * permission requests, and BluetoothHandler on its own.
 */
package casa.android.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import androidx.preference.PreferenceManager;

import casa.util.Logger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The Bluetooth gateway job, with Robolectric's Bluetooth shadows; the test plays the peer device
 * on the pipes of the RFCOMM sockets that the app creates.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BluetoothGatewayTest.PeerDevice.class, BluetoothGatewayTest.PeerSocket.class})
public class BluetoothGatewayTest {

	/**
	 * Hands the test each RFCOMM socket the app creates, with its channel.
	 */
	@Implements(BluetoothDevice.class)
	public static class PeerDevice extends ShadowBluetoothDevice {

		/**
		 * Static, so that the shadow instances and the test thread share one queue; each entry
		 * holds the channel as an Integer and the created socket.
		 */
		static final BlockingQueue<Object[]> sockets = new LinkedBlockingQueue<>();

		@Implementation
		protected BluetoothSocket createRfcommSocket(int channel) {
			// A socket made through Shadow.newInstanceOf gets the registered PeerSocket shadow,
			// which is why tests can cast its shadow to PeerSocket and check closed.
			final BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
			sockets.add(new Object[] {channel, socket});
			return socket;
		}
	}

	/**
	 * Refuses the app's connects while refuse is set, and tells whether the app closed a socket.
	 */
	@Implements(BluetoothSocket.class)
	public static class PeerSocket extends ShadowBluetoothSocket {

		/**
		 * Static and volatile because the app's connects run off the test thread and the flag
		 * covers every socket; closed, by contrast, belongs to each socket.
		 */
		static volatile boolean refuse;
		volatile boolean closed;

		@Implementation
		protected void connect() throws IOException {
			if (refuse)
				throw new IOException("peer unreachable");
			super.connect();
		}

		@Implementation
		protected void close() throws IOException {
			// Set before super.close(), so a close that throws still counts as closed.
			closed = true;
			super.close();
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

	@Before
	public void setUp() {
		// The queue and the refuse flag are static, so anything left from an earlier test is
		// dropped here.
		PeerDevice.sockets.clear();
		PeerSocket.refuse = false;
		// Both permissions, an enabled adapter and one bonded device named Peer make up the normal
		// start case; single tests undo one of these.
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
		shadowOf(adapter).setEnabled(true);
		adapter.setName("Phone");
		final BluetoothDevice peer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(peer).setName("Peer");
		shadowOf(adapter).setBondedDevices(Set.of(peer));
		// Port 5000 is the one that is forwarded; commit writes synchronously, so the values are
		// stored before any screen is built.
		prefs.edit().putString("lports", "5000").putString("wait", "1").commit();
	}

	/**
	 * Takes the next socket the app creates, checking its channel.
	 */
	private static ShadowBluetoothSocket nextSocket(int channel) throws InterruptedException {
		final Object[] next = PeerDevice.sockets.poll(10, TimeUnit.SECONDS);
		// If no socket arrives within 10 seconds, poll returns null and this line throws, failing
		// the test instead of letting it hang.
		assertEquals(channel, next[0]);
		return shadowOf((BluetoothSocket) next[1]);
	}

	private static void answer(ShadowBluetoothSocket socket, String line) throws IOException {
		// Bytes fed here are what the app reads from the socket's input stream; each answer ends
		// with a newline.
		socket.getInputStreamFeeder().write((line + "\n").getBytes());
	}

	// Trace: the two sockets on channel 1 are answered "0" and then "7", the app opens its tunnel
	// on channel 7, and a local client on port 5000 then has its traffic framed on that tunnel.
	@Test
	public void startForwardsLocalPortsThroughThePeerAndStopClosesThem() throws Exception {
		final Screen screen = new Screen();
		screen.click(R.id.start_button);

		answer(nextSocket(1), "0");
		answer(nextSocket(1), "7");
		final ShadowBluetoothSocket tunnel = nextSocket(7);
		screen.waitForStatus(R.string.started_status);

		final DataInputStream fromApp = new DataInputStream(tunnel.getOutputStreamSink());
		final DataOutputStream toApp = new DataOutputStream(tunnel.getInputStreamFeeder());
		try (Socket client = new Socket("127.0.0.1", 5000)) {
			// Frame type 1 is OPEN: the channel, then the far address for port 5000 as UTF host
			// text and an int port.
			assertEquals(1, fromApp.readByte());
			final int channel = fromApp.readInt();
			assertEquals("127.0.0.1:5000", fromApp.readUTF() + ":" + fromApp.readInt());

			client.getOutputStream().write("hello".getBytes());
			// Type 2 is DATA: the same channel, a length of 5 and the bytes of hello.
			assertEquals(2, fromApp.readByte());
			assertEquals(channel, fromApp.readInt());
			final byte[] data = new byte[fromApp.readInt()];
			fromApp.readFully(data);
			assertEquals("hello", new String(data));

			// The peer answers with a 3-byte DATA frame and then CLOSE (type 3). readAllBytes
			// returns only at end of stream, so it passes only once CLOSE has shut the client's
			// socket after bye was written.
			toApp.writeByte(2);
			toApp.writeInt(channel);
			toApp.writeInt(3);
			toApp.write("bye".getBytes());
			toApp.writeByte(3);
			toApp.writeInt(channel);
			assertArrayEquals("bye".getBytes(), client.getInputStream().readAllBytes());
		}

		screen.click(R.id.start_button);
		screen.waitForStatus(R.string.stopped_status);
		// Stopping closes the listener, so a fresh connect to 5000 is refused.
		assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", 5000).close());
	}

	// With single_channel_mode on, the tunnel opens on the configured channel 3 at once, and
	// stopping must leave no further socket created.
	@Test
	public void singleChannelModeTunnelsOnTheSignallingChannel() throws Exception {
		prefs.edit().putBoolean("single_channel_mode", true).putString("channel", "3").commit();
		final Screen screen = new Screen();
		screen.click(R.id.start_button);

		nextSocket(3);
		screen.waitForStatus(R.string.started_status);
		screen.click(R.id.start_button);
		screen.waitForStatus(R.string.stopped_status);
		assertTrue(PeerDevice.sockets.isEmpty());
	}

	@Test
	public void refusedConnectsCloseTheirSocketsAndAreRetried() throws Exception {
		// Every connect throws, so the first channel-1 socket must be closed and a second one
		// created for the retry.
		PeerSocket.refuse = true;
		final Screen screen = new Screen();
		screen.click(R.id.start_button);

		final PeerSocket refused = (PeerSocket) nextSocket(1);
		nextSocket(1);
		assertTrue(refused.closed);
		screen.click(R.id.start_button);
		screen.waitForStatus(R.string.stopped_status);
	}

	// Holding port 5000 makes the Gateway constructor fail to bind; the app must then close that
	// tunnel socket and create another on channel 3.
	@Test
	public void tunnelWhosePortsCannotBeBoundIsClosedAndReopened() throws Exception {
		prefs.edit().putBoolean("single_channel_mode", true).putString("channel", "3").commit();
		try (ServerSocket taken = new ServerSocket(5000)) {
			final Screen screen = new Screen();
			screen.click(R.id.start_button);

			final PeerSocket first = (PeerSocket) nextSocket(3);
			nextSocket(3);
			assertTrue(first.closed);
			screen.click(R.id.start_button);
			screen.waitForStatus(R.string.stopped_status);
		}
	}

	// Each failure is logged and leaves the status at stopped; in the second case the adapter is
	// enabled but no bonded device matches the peer name.
	@Test
	public void startChecksAdapterAndPeer() {
		shadowOf(adapter).setEnabled(false);
		Screen screen = new Screen();
		screen.click(R.id.start_button);
		assertTrue(screen.log().contains("Unable to start Bluetooth: Bluetooth state is OFF"));
		assertEquals(app.getString(R.string.stopped_status), screen.status());

		shadowOf(adapter).setEnabled(true);
		shadowOf(adapter).setBondedDevices(Set.of());
		screen = new Screen();
		screen.click(R.id.start_button);
		assertTrue(screen.log().contains("Unable to start Bluetooth: unknown peer name"));
		assertEquals(app.getString(R.string.stopped_status), screen.status());
	}

	@Test
	public void startAsksForScanPermission() throws Exception {
		// Only the scan permission is denied. The app requests it with START_GATEWAY_PERMISSION,
		// and the test delivers the answer itself through onRequestPermissionsResult.
		shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
		Screen screen = new Screen();
		final String[] scan = {Manifest.permission.BLUETOOTH_SCAN};

		screen.click(R.id.start_button);
		assertEquals(MainActivity.START_GATEWAY_PERMISSION, shadowOf(screen.activity).getLastRequestedPermission().requestCode);
		screen.activity.onRequestPermissionsResult(MainActivity.START_GATEWAY_PERMISSION, scan, new int[] {PackageManager.PERMISSION_DENIED});
		assertTrue(screen.log().contains("BLUETOOTH_SCAN permission not granted"));
		assertEquals(app.getString(R.string.stopped_status), screen.status());

		screen = new Screen();
		screen.click(R.id.start_button);
		screen.activity.onRequestPermissionsResult(MainActivity.START_GATEWAY_PERMISSION, scan, new int[] {PackageManager.PERMISSION_GRANTED});
		// After a grant, start goes on to the first channel-1 socket; nothing answers it, so the
		// status stays at connecting until stop.
		nextSocket(1);
		screen.waitForStatus(R.string.connecting_status);
		screen.click(R.id.start_button);
		screen.waitForStatus(R.string.stopped_status);
	}

	@Test
	public void bluetoothHandlerListsShowsAndConnectsBondedDevices() {
		final BluetoothHandler handler = new BluetoothHandler(new Screen().activity);
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Logger lines go to out, so what listPairedDevices and showDevice log can be checked.
		Logger.enable(new PrintStream(out, true), "");

		handler.listPairedDevices();
		handler.showDevice("Peer");
		assertTrue(out.toString(), out.toString().contains("Peer=00:11:22:33:44:55"));
		assertTrue(out.toString(), out.toString().contains("addr= 00:11:22:33:44:55"));

		// Nobody is not bonded, so connect fails; Peer is bonded, and its socket stays connected
		// until close.
		assertFalse(handler.connect("Nobody"));
		assertTrue(handler.connect("Peer"));
		assertTrue(handler.getSocket().isConnected());
		handler.close();
		assertFalse(handler.getSocket().isConnected());
	}
}
