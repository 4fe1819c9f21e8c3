/*
 * Drives the gateway's lifecycle from the main screen. The single button toggles between start()
 * and stop(). The gateway, built as a Bluetooth or TCP variant from PreferencesFragment values,
 * reports back through the on* callbacks, which post setStatus to the UI thread and ignore any
 * gateway other than the one currently held. setStatus is the only place that changes status and
 * the widgets. Its STOPPED case clears gateway, which is what makes late events from an old
 * gateway drop out.
 */
package casa.android.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import casa.android.util.AndroidPrintStream;
import casa.android.util.LogView;
import casa.util.Logger;

import java.io.FileNotFoundException;

/**
 * Fragment that displays the gateway's state and starts and stops the BT-TCP gateway.
 *
 */
public class MainFragment extends Fragment {

	private final MainActivity activity;
	private final PreferencesFragment prefs;
	private LogView logView;
	private Button startButton;
	private TextView statusView;
	/**
	 * Gateway being started, running or closing; null whenever status is STOPPED, and compared by
	 * identity in the on* callbacks.
	 */
	private TunnelEndPoint gateway;

	/**
	 * One of the constants below; it starts at 0, which is STOPPED, and is re-applied to new
	 * widgets by onViewCreated.
	 */
	private int status;

	private final static int STOPPED = 0, STARTED = 1, CONNECTING = 2, STOPPING = 3, STARTING = 4, CLOSED = 5;

	private final static int STOP_COLOR = 0xFFFF0000, START_COLOR = 0xFF00FF00, STOPPING_COLOR = 0x3fff0000, STARTING_COLOR = 0x3f00ff00;
	private final static int DEFAULT_COLOR = 0xFF000000, INFO_COLOR = 0xFF888888, ERROR_COLOR = 0XFFFF0000, TIME_COLOR = 0XFF0000FF;
	private final static int SUCCESS_COLOR = 0xFF00FF00;

	/**
	 * Constructor.
	 *
	 * @param activity The parent activity.
	 * @param prefsFragment The preferences fragment.
	 */
	public MainFragment(final MainActivity activity, final PreferencesFragment prefsFragment) {

		// Passing the layout id lets Fragment inflate fragment_main itself, so onViewCreated can
		// look the widgets up directly.
		super(R.layout.fragment_main);

		this.activity = activity;
		prefs = prefsFragment;
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {

		super.onViewCreated(view, savedInstanceState);

		startButton = view.findViewById(R.id.start_button);
		statusView = view.findViewById(R.id.status_view);
		logView = view.findViewById(R.id.log_view);

		final var scrollView = (ScrollView) view.findViewById(R.id.scroll_view);
		logView.setScrollView(scrollView);

		try {
			// Hands Logger a print stream bound to the log view so its output appears on screen;
			// if that throws FileNotFoundException, the error goes straight to the view instead.
			Logger.enable(new AndroidPrintStream(activity, logView, TIME_COLOR, DEFAULT_COLOR), "");

		} catch (FileNotFoundException e) {
			logView.log("Error while redirecting the output stream to the Android view: " + e.getMessage(), TIME_COLOR, ERROR_COLOR);
		}

		startButton.setOnClickListener((view2) -> startStop());

		final var prefsButton = (ImageButton) view.findViewById(R.id.prefs_button);
		prefsButton.setOnClickListener((view2) -> activity.setFragment(prefs));

		// Re-applies the stored status to the fresh widgets; on first creation this is STOPPED,
		// and since gateway is still null no "Gateway stopped" line is logged.
		setStatus(status);
	}

	/**
	 * Called when the gateway connects to the LEPTON GW.
	 *
	 * @param gateway The gateway.
	 */
	public void onConnecting(final TunnelEndPoint gateway) {

		// Events from a gateway that is no longer the current one are ignored.
		if (gateway == this.gateway)
			activity.runOnUiThread(() -> setStatus(CONNECTING));
	}

	/**
	 * Called when the gateway successfully connects to the LEPTON GW.
	 *
	 * @param gateway The gateway.
	 */
	public void onStarted(final TunnelEndPoint gateway) {

		if (gateway == this.gateway)
			activity.runOnUiThread(() -> setStatus(STARTED));
	}

	/**
	 * Called by a closed gateway.
	 *
	 * @param gateway The gateway.
	 */
	public void onClosed(final TunnelEndPoint gateway) {

		if (gateway == this.gateway)
			activity.runOnUiThread(() -> setStatus(CLOSED));
	}

	/**
	 * Called by a stopped gateway.
	 *
	 * @param gateway The gateway.
	 */
	public void onStopped(final TunnelEndPoint gateway) {

		if (gateway == this.gateway)
			activity.runOnUiThread(() -> setStatus(STOPPED));
	}

	/**
	 * Logs a message in the log view.
	 *
	 * @param line The text line.
	 */
	public void log(final String line) {

		// logView is set only in onViewCreated, so lines arriving before the view exists are
		// dropped.
		if (logView != null)
			logView.log(line, TIME_COLOR, DEFAULT_COLOR);
	}

	/**
	 * Start or stop the gateway.
	 */
	private void startStop() {

		// Any status other than STOPPED, including STARTED, CONNECTING and CLOSED, means stop;
		// during STARTING and STOPPING the button is disabled.
		if (status == STOPPED)
			start();

		else
			stop();
	}

	/**
	 * Start the gateway.
	 */
	private void start() {

		if (!canStart())
			return;

		setStatus(STARTING);

		logView.log(prefs.toString(), TIME_COLOR, INFO_COLOR);

		// If a constructor or the permission check throws, the screen returns to STOPPED; if a
		// gateway was already assigned, setStatus logs "Gateway stopped" and drops it.
		try {
			if (prefs.bluetoothOn()) {
				gateway = new BT_Gateway(activity.getAdapter(), prefs.getPeerName(), prefs.getChannel(),
						prefs.isSingleChannel(), prefs.getWait(), prefs.getLports(), this);

			} else {
				gateway = new TCP_Gateway(prefs.getDeviceId(), prefs.getLeptonHost(), prefs.getLeptonPort(),
						prefs.getWait(), prefs.getLports(), this);
			}

			checkPermissionsAndStartGateway();

		} catch (Exception e) {
			logView.log("Error while starting gateway: " + e.getMessage(), TIME_COLOR, ERROR_COLOR);
			setStatus(STOPPED);
		}
	}

	/**
	 * Only Bluetooth mode is checked, and TCP mode always passes. Conditions are tested in order
	 * and only the first failure is reported. A peer equal to NO_PEER, which PreferencesFragment
	 * stores when nothing is paired, counts as unknown.
	 */
	private boolean canStart() {

		if (prefs.bluetoothOn()) {
			final var deviceName = activity.getDeviceName();
			final var peerName = prefs.getPeerName();
			final var adapter = activity.getAdapter();
			String err = null;

			if (adapter == null)
				err = "Bluetooth not supported";

			else if (adapter.getState() != BluetoothAdapter.STATE_ON)
				err = "Bluetooth state is OFF";

			else if (deviceName == null || deviceName.isEmpty())
				err = "unknown device name";

			else if (peerName == null || peerName.isEmpty() || peerName.equals(PreferencesFragment.NO_PEER))
				err = "unknown peer name";

			if (err != null) {
				logView.log("Unable to start Bluetooth: " + err, TIME_COLOR, ERROR_COLOR);
				return false;
			}
		}

		return true;
	}

	/**
	 * Checks whether the SDK version requires BLUETOOTH_SCAN permission to start the gateway.
	 * If the permission is missing, it is requested from the activity and startGateway()
	 * is expected to be called once the request has been answered.
	 */
	private void checkPermissionsAndStartGateway() {

		// TCP gateways and SDK levels below 31 start at once. Otherwise, without the permission,
		// only a request is sent, and the status stays STARTING with the button disabled until
		// startGateway runs.
		if (gateway instanceof TCP_Gateway || Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
				activity.checkSelfPermission(android.Manifest.permission.BLUETOOTH_SCAN) ==
				PackageManager.PERMISSION_GRANTED)
			startGateway(true);

		else
			activity.requestPermissions(new String[]{android.Manifest.permission.BLUETOOTH_SCAN}, MainActivity.START_GATEWAY_PERMISSION);
	}

	/**
	 * Starts the gateway.
	 *
	 * @param scanGranted True if BLUETOOTH_SCAN permission has been granted,
	 *                    or if it is not required.
	 */
	public void startGateway(boolean scanGranted) {

		// A refused permission ends in STOPPED; because gateway is still set, setStatus logs
		// "Gateway stopped" and clears it.
		if (scanGranted)
			gateway.start();

		else {
			logView.log("Error while starting the gateway: BLUETOOTH_SCAN permission not granted",
					TIME_COLOR, ERROR_COLOR);

			setStatus(STOPPED);
		}
	}

	/**
	 * Stop the gateway.
	 */
	private void stop() {

		// STOPPED is not set here when a gateway exists, so the screen leaves STOPPING only
		// through one of the on* callbacks.
		if (gateway != null) {
			setStatus(STOPPING);
			gateway.close();

		} else
			setStatus(STOPPED);
	}

	/**
	 * Sets the gateway's status in the GUI.
	 *
	 * @param status The gateway's status.
	 */
	private void setStatus(final int status) {

		this.status = status;
		startButton.setEnabled(true);

		switch (status) {

			case STOPPED:
				// Logs only when a gateway was held, then drops it so later callbacks from it fail
				// the identity check.
				if (gateway != null)
					logView.log("Gateway stopped", TIME_COLOR, ERROR_COLOR);

				gateway = null;
				statusView.setText(R.string.stopped_status);
				statusView.setBackgroundColor(STOP_COLOR);
				startButton.setText(R.string.start_button);
				break;

			case STOPPING:
				statusView.setText(R.string.stopping_status);
				statusView.setBackgroundColor(STOPPING_COLOR);
				startButton.setEnabled(false);
				break;

			case STARTING:
				statusView.setText(R.string.starting_status);
				statusView.setBackgroundColor(STARTING_COLOR);
				startButton.setEnabled(false);
				break;

			case STARTED:
				logView.log("Gateway started", TIME_COLOR, SUCCESS_COLOR);
				statusView.setText(R.string.started_status);
				statusView.setBackgroundColor(START_COLOR);
				startButton.setText(R.string.stop_button);
				break;

			case CONNECTING:
				logView.log("Connecting...", TIME_COLOR, SUCCESS_COLOR);
				statusView.setText(R.string.connecting_status);
				statusView.setBackgroundColor(STARTING_COLOR);
				startButton.setText(R.string.stop_button);
				break;

			// CLOSED keeps the current button label and leaves the button enabled, so a click goes
			// through stop() and closes the gateway.
			case CLOSED:
				logView.log("Tunnel closed", TIME_COLOR, ERROR_COLOR);
				statusView.setText(R.string.closed_status);
				statusView.setBackgroundColor(STOPPING_COLOR);
				break;
		}
	}
}
