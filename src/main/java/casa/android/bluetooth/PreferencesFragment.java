/*
 * Edits and reads the gateway settings kept in the app's default SharedPreferences, which
 * MainFragment reads when building a gateway. The typed getters read storage directly, so they
 * work whether or not the screen has been shown. On screen, a switch shows either the Bluetooth or
 * the TCP category, summaries follow stored values, and numeric fields accept only digits. The
 * local ports text is cleaned before it is kept. The peer list is rebuilt from the activity's
 * paired devices on each click.
 */
package casa.android.bluetooth;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.util.Log;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreferenceCompat;

import java.util.HashSet;
import java.util.Set;

/**
 * A fragment that invokes the Java preferences editor.
 *
 */
public class PreferencesFragment extends PreferenceFragmentCompat {

	/**
	 * Stored as the peer name when no device is paired; MainFragment treats it as no peer.
	 */
	public final static String NO_PEER = "No paired device";
	private final SharedPreferences preferences;
	private PreferenceCategory bluetoothCategory, tcpCategory;
	private final MainActivity activity;
	/**
	 * Kept here because SharedPreferences holds its listeners only weakly.
	 */
	private final SharedPreferences.OnSharedPreferenceChangeListener summaryUpdater = (prefs, key) ->
			initSummary(findPreference(key));

	/**
	 * Constructor.
	 *
	 * @param activity The parent activity.
	 */
	public PreferencesFragment(final MainActivity activity) {

		this.activity = activity;
		preferences = PreferenceManager.getDefaultSharedPreferences(activity);
	}

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

		setPreferencesFromResource(R.xml.preferences, rootKey);

		Log.v("PREF", "onCreatePreferences");

		findPreference("back_button").setOnPreferenceClickListener((pref) -> {
			activity.onBackPressed();
			return true;
		});

		final var bluetoothOn = (SwitchPreferenceCompat) findPreference("bluetooth_on");
		bluetoothCategory = findPreference("bluetooth_category");
		tcpCategory = findPreference("tcp_category");

		// The change listener receives the new value before it is stored, so it uses its argument
		// rather than re-reading the switch; this call covers the initial state.
		setPreferencesVisible(bluetoothOn.isChecked());

		bluetoothOn.setOnPreferenceChangeListener((pref, checked) -> {
			setPreferencesVisible((Boolean) checked);
			return true;
		});

		initSummary(getPreferenceScreen());

		// Also fires for writes made by this class, such as setPeerName and checkLPorts, so their
		// summaries follow the stored value.
		preferences.registerOnSharedPreferenceChangeListener(summaryUpdater);

		setInputTypes();
	}

	/**
	 * @return bluetooth is switched on.
	 */
	public boolean bluetoothOn() {
		// Bluetooth mode is the default while the switch has never been stored.
		return getBoolean("bluetooth_on", true);
	}

	/**
	 * @return single channel mode is switched on.
	 */
	public boolean isSingleChannel() {

		return getBoolean("single_channel_mode", false);
	}

	/**
	 * @return the wait parameter.
	 */
	public int getWait() {

		return getInteger("wait", 10);
	}

	/**
	 * @return the local ports.
	 */
	public Set<Integer> getLports() {
		return getIntegerSet("lports");
	}

	/**
	 * @return the Bluetooth signalling channel.
	 */
	public int getChannel() {

		return getInteger("channel", 1);
	}

	/**
	 * @return the Bluetooth peer's name.
	 */
	public String getPeerName() {

		return getString("peer_name", "");
	}

	/**
	 * @return the gateway's LEPTON identifier.
	 */
	public String getDeviceId() {

		return getString("device_id", "");
	}

	/**
	 * @return the LEPTON GW host address.
	 */
	public String getLeptonHost() {

		return getString("lepton_host", "10.0.0.1");
	}

	/**
	 * @return the LEPTON GW socket port.
	 */
	public int getLeptonPort() {

		return getInteger("lepton_port", 6789);
	}

	/**
	 * Returns a string version of the preferences to be displayed in the GUI.
	 *
	 * @return the string.
	 */
	public String toString() {

		final boolean bluetooth = bluetoothOn();
		// Example in TCP mode: the header, device id, host and port lines, then "Local ports: [80,
		// 443]" and "wait: 10", with the set printed in HashSet order.
		final var buffer = new StringBuilder(bluetooth ? "BLUETOOTH GATEWAY" : "TCP GATEWAY");

		if (bluetooth)
			buffer.append("\nBluetooth device name: ").append(activity.getDeviceName())
					.append("\nBluetooth peer name: ").append(getPeerName())
					.append("\nBluetooth signalling channel: ").append(getChannel());

		else
			buffer.append("\nGateway device id: ").append(getDeviceId())
					.append("\nLEPTON host address: ").append(getLeptonHost())
					.append("\nLEPTON port number: ").append(getLeptonPort());

		buffer.append("\nLocal ports: ").append(getLports()).append("\nwait: ").append(getWait());

		return buffer.toString();
	}

	/**
	 * Displays the device's Bluetooth name in the UI.
	 *
	 * @param deviceName The name.
	 */
	public void setDeviceName(String deviceName) {

		final var pref = findPreference("device_name");
		if (pref != null)
			pref.setSummary(deviceName);
	}

	/**
	 * Displays the selected peer's name in the UI and stores it.
	 *
	 * @param peerName The name.
	 */
	public void setPeerName(final String peerName) {

		final var pref = (ListPreference) findPreference("peer_name");
		if (pref != null)
			pref.setSummary(peerName);

		preferences.edit().putString("peer_name", peerName).apply();
	}

	/**
	 * Displays the preferences values in the preference fragment.
	 *
	 * @param pref The preferences, with all its children.
	 */
	private void initSummary(Preference pref) {

		// Walks groups recursively. Of the switches, only single_channel_mode is re-synced from
		// storage. Edit texts show their text, and device_name and peer_name take their values
		// from the activity and getPeerName. A null value leaves the summary unchanged.
		if (pref instanceof PreferenceGroup) {
			final var grp = (PreferenceGroup) pref;
			for (int i = 0; i < grp.getPreferenceCount(); ++i)
				initSummary(grp.getPreference(i));

		} else if (pref instanceof SwitchPreferenceCompat) {
			if (pref.getKey().equals("single_channel_mode"))
				((SwitchPreferenceCompat) pref).setChecked(isSingleChannel());

		} else {
			String value = null;
			if (pref instanceof EditTextPreference)
				value = ((EditTextPreference) pref).getText();

			else
				switch (pref.getKey()) {

					case "device_name":
						value = activity.getDeviceName();
						break;

					case "peer_name":
						value = getPeerName();
						break;
				}

			if (value != null)
				pref.setSummary(value);
		}
	}

	/**
	 * Toggle the visibility of the preferences according to the gateway's communication mode.
	 *
	 * @param visible The visibility of the Bluetooth preferences.
	 */
	private void setPreferencesVisible(final boolean visible) {

		// Exactly one of the two categories is visible at a time.
		bluetoothCategory.setVisible(visible);
		tcpCategory.setVisible(!visible);
	}

	/**
	 * Converts a string representing comma-separated integer values to a set of integers.
	 *
	 * @param preference The preference key.
	 * @return the set of valid integers; invalid values are skipped.
	 */
	private Set<Integer> getIntegerSet(final String preference) {

		// Example: "80,,x,443" splits into "80", "", "x" and "443" and yields {80, 443}, with two
		// messages on standard error. An unset key gives one empty piece and an empty set, and
		// duplicates collapse.
		final String str = preferences.getString(preference, "");
		final var ret = new HashSet<Integer>();

		for (String val : str.split(","))
			try {
				ret.add(Integer.parseInt(val));

			} catch (NumberFormatException ignored) {
				System.err.println(val + ": invalid integer value in " + str);
			}

		return ret;
	}

	/**
	 * Convenience method to get a String preference value.
	 *
	 * @param preference The preference key.
	 * @return the preference value.
	 */
	private String getString(final String preference, final String defValue) {
		return preferences.getString(preference, defValue);
	}

	/**
	 * Convenience method to get an Int preference value.
	 *
	 * @param preference The preference key.
	 * @return the preference value.
	 */
	private int getInteger(final String preference, final int defValue) {
		// Edit fields store text, so the default is turned into text too and every value is
		// parsed; text that isn't a decimal integer, such as an emptied field, gives the default.
		var str = preferences.getString(preference, Integer.toString(defValue));
		try {
			return Integer.parseInt(str);

		} catch (NumberFormatException ignored) {
			return defValue;
		}
	}

	/**
	 * Convenience method to get a Boolean preference value.
	 *
	 * @param preference The preference key.
	 * @return the preference value.
	 */
	private boolean getBoolean(final String preference, final boolean defValue) {
		return preferences.getBoolean(preference, defValue);
	}

	/**
	 * Defines the input types authorised in some edit text preferences.
	 */
	private void setInputTypes() {

		// Restricts these fields to the digits 0-9 while editing; getInteger still parses the
		// stored text on each read.
		for (var id : new String[]{"wait", "channel", "lepton_port"}) {
			final var pref = (EditTextPreference) findPreference(id);

			pref.setOnBindEditTextListener((edit) -> {
				edit.setInputType(InputType.TYPE_CLASS_NUMBER);
				edit.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
			});
		}

		final var lportsPref = (EditTextPreference) findPreference("lports");

		lportsPref.setOnBindEditTextListener((edit) ->
				edit.setKeyListener(DigitsKeyListener.getInstance("0123456789,")));

		// A false result rejects the typed text, which checkLPorts has already replaced with its
		// cleaned form.
		lportsPref.setOnPreferenceChangeListener((pref, value) ->
				checkLPorts((EditTextPreference) pref, (String) value));

		final var peerNamePref = (ListPreference) findPreference("peer_name");

		peerNamePref.setOnPreferenceClickListener((pref) ->
				setPeersList(peerNamePref));
	}

	/**
	 * Sets the list of paired devices, prior to display them when the user wants to change the peer.
	 *
	 * @param pref the peer preference.
	 */
	private boolean setPeersList(final ListPreference pref) {

		boolean ret = false;
		var pairedDevices = activity.getBluetoothPeers();

		// With no paired device, NO_PEER becomes the only entry and, through the single-entry
		// branch, the stored peer name.
		if (pairedDevices.length == 0)
			pairedDevices = new String[]{NO_PEER};

		// With two or more entries, the stored peer becomes the list's default if it is still
		// paired, and is cleared otherwise. With exactly one entry, that entry is stored at once.
		// The result tells the click listener whether there was a choice.
		if (pairedDevices.length > 1) {
			final String oldPeer = checkPeerName(getPeerName(), pairedDevices);

			if (oldPeer != null)
				pref.setDefaultValue(oldPeer);

			ret = true;

		} else
			setPeerName(pairedDevices[0]);

		pref.setEntries(pairedDevices);
		pref.setEntryValues(pairedDevices);

		return ret;
	}

	/**
	 * Checks whether the peer name is still valid.
	 *
	 * @param peerName its value.
	 * @param peers    available Bluetooth peers' names.
	 * @return the peer name or null if invalid.
	 */
	private String checkPeerName(String peerName, String[] peers) {

		boolean ret = false;

		// An empty name never matches, so it is rewritten as empty and null is returned.
		if (!peerName.isEmpty())

			for (int i = 0; i < peers.length && !ret; ++i)
				ret = peerName.equals(peers[i]);

		if (!ret)
			setPeerName("");

		return ret ? peerName : null;
	}

	/**
	 * Checks the validity of the local ports preference. A very simple check that avoids
	 * some silly strings without being too exigent on syntax compliance.
	 *
	 * @param pref       the local ports preference object.
	 * @param ports      the entered ports.
	 * @return true if the checked ports match the entered ones, false otherwise.
	 */
	private boolean checkLPorts(EditTextPreference pref, String ports) {

		boolean modified = false;

		// Collapsing every run of commas first leaves at most one comma at each end, so single
		// trims suffice. Example: ",80,,,443," becomes ",80,443,", then "80,443", with modified
		// true.
		while (ports.contains(",,")) {
			ports = ports.replace(",,", ",");
			modified = true;
		}

		if (ports.startsWith(",")) {
			ports = ports.substring(1);
			modified = true;
		}

		if (ports.endsWith(",")) {
			ports = ports.substring(0, ports.length() - 1);
			modified = true;
		}

		// The cleaned string is stored and shown instead of the typed one, and returning false
		// keeps the listener from storing the raw text.
		if (modified) {
			preferences.edit().putString("lports", ports).apply();
			pref.setText(ports);
		}

		pref.setSummary(ports);
		return !modified;
	}

}
