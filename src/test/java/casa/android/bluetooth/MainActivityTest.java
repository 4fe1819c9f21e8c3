/*
 * Launches MainActivity under Robolectric and checks what opening the app stores and shows. After
 * a Screen is built, the device name, device_id and peer_name are read back from the default
 * SharedPreferences. The permission-refusal path is driven by calling onRequestPermissionsResult
 * directly. Further tests check that Logger lines written on another thread reach the log view and
 * that both screens survive activity recreation.
 */
package casa.android.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import casa.util.Logger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.Set;

/**
 * The job "open the app", and the log view, through MainActivity as Robolectric launches it.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	/**
	 * Grants BLUETOOTH_CONNECT before naming the adapter; tests that skip this helper run without
	 * that permission.
	 */
	private void nameAdapter(String name) {
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		BluetoothAdapter.getDefaultAdapter().setName(name);
	}

	@Test
	public void opensStoppedAndStoresCleanedDeviceName() {
		// The name is shown as given, while the stored device_id drops the space and the
		// exclamation mark: "My Phone!" becomes "MyPhone".
		nameAdapter("My Phone!");
		final Screen screen = new Screen();

		assertEquals(app.getString(R.string.stopped_status), screen.status());
		assertEquals(app.getString(R.string.start_button), screen.text(R.id.start_button));
		assertEquals("My Phone!", screen.activity.getDeviceName());
		assertEquals("MyPhone", prefs.getString("device_id", ""));
		// With no bonded device, peer_name is set to NO_PEER.
		assertEquals(PreferencesFragment.NO_PEER, prefs.getString("peer_name", ""));
	}

	@Test
	public void refusedPermissionGivesSimulatedId() {
		final Screen screen = new Screen();
		// The refusal is delivered with DEVICE_NAME_PERMISSION; the id then becomes "simul-"
		// followed by one to four lowercase hex digits.
		screen.activity.onRequestPermissionsResult(MainActivity.DEVICE_NAME_PERMISSION,
				new String[] {Manifest.permission.BLUETOOTH_CONNECT}, new int[] {PackageManager.PERMISSION_DENIED});

		assertTrue(prefs.getString("device_id", ""), prefs.getString("device_id", "").matches("simul-[0-9a-f]{1,4}"));
	}

	@Test
	public void storedDeviceIdIsKept() {
		// A device_id that is already stored is kept, even with an adapter name that would give a
		// different one.
		prefs.edit().putString("device_id", "kept").commit();
		nameAdapter("Other");
		new Screen();

		assertEquals("kept", prefs.getString("device_id", ""));
	}

	@Test
	public void singleBondedDeviceBecomesPeer() {
		nameAdapter("Phone");
		final BluetoothDevice peer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(peer).setName("Peer");
		// There is exactly one bonded device, so its name becomes peer_name.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Set.of(peer));
		new Screen();

		assertEquals("Peer", prefs.getString("peer_name", ""));
	}

	@Test
	public void loggerLinesFromAnotherThreadShowInLogView() throws Exception {
		final Screen screen = new Screen();
		final Thread thread = new Thread(() -> Logger.log("TEST", "hello from a thread"));
		thread.start();
		thread.join();
		// Screen.idle is called after join, so the line, logged on another thread, can reach the
		// log view before the check.
		Screen.idle();

		assertTrue(screen.log(), screen.log().contains("TEST: hello from a thread"));
	}

	@Test
	public void mainAndPreferencesScreensSurviveRecreation() {
		// The activity is recreated once on the main screen and once after the preferences are
		// opened; the status view must still read stopped.
		final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		controller.recreate();
		controller.get().findViewById(R.id.prefs_button).performClick();
		Screen.idle();
		controller.recreate();
		Screen.idle();

		final TextView status = controller.get().findViewById(R.id.status_view);
		assertEquals(app.getString(R.string.stopped_status), status.getText().toString());
	}
}
