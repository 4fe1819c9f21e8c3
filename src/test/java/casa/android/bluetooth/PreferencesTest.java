/*
 * Opens the preferences screen through the main screen's preferences button and checks how it
 * behaves against stored values. Helpers bond devices on the shadow adapter, find the
 * PreferencesFragment in main_container, click preferences and read their visibility and
 * summaries. Edits go through type, which calls the change listener first, as the edit dialog
 * does. The last two tests switch to TCP mode and read the settings that the app logs on start.
 */
package casa.android.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.SharedPreferences;
import android.view.KeyEvent;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.net.ServerSocket;
import java.util.HashSet;
import java.util.Set;

/**
 * The preferences screen, opened from the main screen's preferences button.
 */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

	@Before
	public void setUp() {
		// The adapter name "Phone" is what the device_name summary is expected to show.
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		adapter.setName("Phone");
	}

	private void bond(String... names) {
		final Set<BluetoothDevice> devices = new HashSet<>();
		for (int i = 0; i < names.length; i++) {
			// Addresses differ only in their last digit, taken from the index, so each name gets
			// its own device for up to ten names.
			final BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:5" + i);
			shadowOf(device).setName(names[i]);
			devices.add(device);
		}
		// Each call replaces the whole bonded set, so a later bond drops the earlier devices.
		shadowOf(adapter).setBondedDevices(devices);
	}

	private static PreferencesFragment open(Screen screen) {
		screen.click(R.id.prefs_button);
		// The preferences fragment takes the place of the main one in main_container; onMainScreen
		// checks that same container for MainFragment.
		return (PreferencesFragment) screen.activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
	}

	private static void click(PreferencesFragment fragment, String key) {
		fragment.findPreference(key).performClick();
		Screen.idle();
	}

	private static boolean visible(PreferencesFragment fragment, String key) {
		return fragment.findPreference(key).isVisible();
	}

	private static boolean onMainScreen(Screen screen) {
		return screen.activity.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof MainFragment;
	}

	/**
	 * bluetooth_on starts true, so the Bluetooth category shows. One click stores false and swaps
	 * to the TCP category, which is still shown when the screen is reopened after the back button.
	 * The hardware back key, sent as a down and an up event, also returns to the main screen.
	 */
	@Test
	public void buttonOpensScreenSwitchShowsOneCategoryAndBackReturns() {
		final Screen screen = new Screen();
		PreferencesFragment fragment = open(screen);
		assertTrue(visible(fragment, "bluetooth_category"));
		assertFalse(visible(fragment, "tcp_category"));

		click(fragment, "bluetooth_on");
		assertFalse(visible(fragment, "bluetooth_category"));
		assertTrue(visible(fragment, "tcp_category"));
		assertFalse(prefs.getBoolean("bluetooth_on", true));

		click(fragment, "back_button");
		assertTrue(onMainScreen(screen));

		fragment = open(screen);
		assertTrue(visible(fragment, "tcp_category"));
		screen.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		screen.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		Screen.idle();
		assertTrue(onMainScreen(screen));
	}

	/**
	 * Enters a text as the edit dialog does: kept only if the change listener accepts it.
	 */
	private static void type(EditTextPreference pref, String text) {
		// If the listener returns false, setText is skipped and the stored value is left as the
		// listener left it.
		if (pref.callChangeListener(text))
			pref.setText(text);
	}

	@Test
	public void localPortsAreCleaned() {
		final EditTextPreference lports = open(new Screen()).findPreference("lports");

		// Empty entries are dropped: ",80,,443," is stored and shown as "80,443".
		type(lports, ",80,,443,");
		assertEquals("80,443", prefs.getString("lports", ""));
		assertEquals("80,443", lports.getSummary().toString());

		// Order is kept, not sorted.
		type(lports, "443,80");
		assertEquals("443,80", prefs.getString("lports", ""));
		assertEquals("443,80", lports.getSummary().toString());
	}

	@Test
	public void peerListFollowsBondedDevices() {
		final PreferencesFragment fragment = open(new Screen());

		// Trace: no bonded device gives NO_PEER, one gives its name, two that include the stored
		// Peer keep Peer, and two that do not include it give the empty string.
		click(fragment, "peer_name");
		assertEquals(PreferencesFragment.NO_PEER, prefs.getString("peer_name", ""));

		bond("Peer");
		click(fragment, "peer_name");
		assertEquals("Peer", prefs.getString("peer_name", ""));

		bond("Peer", "Other");
		click(fragment, "peer_name");
		assertEquals("Peer", prefs.getString("peer_name", ""));

		bond("Third", "Other");
		click(fragment, "peer_name");
		assertEquals("", prefs.getString("peer_name", ""));
	}

	@Test
	public void summariesFollowStoredValues() {
		bond("Peer");
		prefs.edit().putString("wait", "7").putString("lepton_host", "127.0.0.1").commit();
		final PreferencesFragment fragment = open(new Screen());

		assertEquals("Phone", fragment.findPreference("device_name").getSummary().toString());
		assertEquals("Peer", fragment.findPreference("peer_name").getSummary().toString());
		assertEquals("7", fragment.findPreference("wait").getSummary().toString());
		assertEquals("127.0.0.1", fragment.findPreference("lepton_host").getSummary().toString());

		// A collection runs before the change, so the summary updating afterwards shows that the
		// change listener is still strongly held.
		System.gc();
		prefs.edit().putString("peer_name", "Other").commit();
		assertEquals("Other", fragment.findPreference("peer_name").getSummary().toString());
	}

	@Test
	public void startLogsTheTcpSettingsAndSkipsBadPorts() throws Exception {
		// Binding port 0 gets a free port, which is closed at once, so the LEPTON connection most
		// likely finds nothing listening there.
		final ServerSocket unused = new ServerSocket(0);
		unused.close();
		// In "80,x" the x is not a port, so only 80 appears in the logged list.
		prefs.edit().putBoolean("bluetooth_on", false).putString("device_id", "node1")
				.putString("lepton_host", "127.0.0.1").putString("lepton_port", Integer.toString(unused.getLocalPort()))
				.putString("lports", "80,x").putString("wait", "1").commit();
		final Screen screen = new Screen();

		screen.click(R.id.start_button);
		// After the TCP GATEWAY heading, the settings are logged in this order, one per line.
		assertTrue(screen.log(), screen.log().contains("TCP GATEWAY\nGateway device id: node1\nLEPTON host address: 127.0.0.1\n"
				+ "LEPTON port number: " + unused.getLocalPort() + "\nLocal ports: [80]\nwait: 1"));

		screen.click(R.id.start_button);
		screen.waitForStatus(R.string.stopped_status);
	}

	@Test
	public void emptyNumberFieldsGiveTheirDefaults() throws Exception {
		// The empty LEPTON port and wait fields fall back to 6789 and 10; lports is never set
		// here, so the list is empty.
		prefs.edit().putBoolean("bluetooth_on", false).putString("lepton_host", "127.0.0.1")
				.putString("lepton_port", "").putString("wait", "").commit();
		final Screen screen = new Screen();

		screen.click(R.id.start_button);
		assertTrue(screen.log(), screen.log().contains("LEPTON port number: 6789\nLocal ports: []\nwait: 10"));

		screen.click(R.id.start_button);
		screen.waitForStatus(R.string.stopped_status);
	}
}
