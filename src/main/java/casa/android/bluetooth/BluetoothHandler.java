/*
 * Wraps the default Bluetooth adapter for one outgoing serial connection. connect() looks up a
 * bonded device by name, cancels any discovery, opens an RFCOMM socket by service UUID and keeps
 * it in btSocket_, where getSocket() and close() use it. The static helpers call hidden
 * BluetoothDevice methods through reflection to bond, unbond or open an RFCOMM socket on an
 * explicit channel.
 */
package casa.android.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.ParcelUuid;

import casa.util.Logger;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Set;
import java.util.UUID;

public class BluetoothHandler {

	private BluetoothAdapter btAdapter_;  
	private BluetoothSocket btSocket_;
	private BluetoothDevice device_;
	private MainActivity context = null;
	
	//Standard SerialPortService ID
	private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
	
	/**
	 * Constructor
	 */
	public BluetoothHandler(MainActivity context) {
		this.context = context;
		
		btAdapter_ = BluetoothAdapter.getDefaultAdapter();
		// A disabled adapter is only logged, so the handler is still built and later calls run
		// against the disabled adapter.
		if (btAdapter_.isEnabled()) {
			log("OK: Bluetooth is enabled");
		}
		else {
			log("WARNING: Bluetooth is disabled");
		}
		listPairedDevices();
	}
	
	public void log(String s) {
		Logger.log("BTH", s);
	}
	
	/**
	 * List the devices that are already paired
	 */
	public void listPairedDevices() {
		Set<BluetoothDevice> pairedDevices = btAdapter_.getBondedDevices();
		log("Paired devices:");
		if (pairedDevices.size() > 0) {
		    // There are paired devices. Get the name and address of each paired device.
		    for (BluetoothDevice device : pairedDevices) {
		        String deviceName = device.getName();
		        String deviceHardwareAddress = device.getAddress(); // MAC address
		        log(deviceName + "=" + deviceHardwareAddress);
		    }
		} else {
			log("None");
		}
	}
	
	/**
	 * Returns the first bonded device whose name equals name exactly, case included, or null when
	 * none matches or nothing is bonded.
	 */
	public BluetoothDevice getDevice(String name) {
		Set<BluetoothDevice> pairedDevices = btAdapter_.getBondedDevices();
		for (BluetoothDevice device: pairedDevices) {
			if (device.getName().equals(name)) {
				return device;
			}
		}
		return null;
	}
	
	public void showDevice(String name) {
		BluetoothDevice device = getDevice(name);
		log(name);
		if (device == null) {
			log("  Not found");
			return;
		}
		log("  addr= " + device.getAddress());
		log("  UUIDs");
		ParcelUuid[] uuids = device.getUuids();
		// getUuids() returns null when no service UUIDs are cached.
		if (uuids != null)
			for (ParcelUuid uuid : uuids) {
				log("    " + uuid);
			}
	}
	
	public static void pair(BluetoothDevice device) throws Exception {
		// Any failure to find or invoke the hidden method is thrown to the caller unchanged.
		Method method = device.getClass().getMethod("createBond", (Class[]) null);
		method.invoke(device, (Object[]) null);
	}
	
	public static void unpair(BluetoothDevice device) throws Exception {
	    Method method = device.getClass().getMethod("removeBond", (Class[]) null);
	    method.invoke(device, (Object[]) null);
	}
	
    /**
     * Creates an Rfcomm socket at a given channel through reflection
     */
    public static BluetoothSocket createRfcommSocket(BluetoothDevice device, int channel) throws Exception {
        // Connects straight to the given channel number, with no service record lookup, unlike
        // connect(), which goes by UUID.
        Method m = device.getClass().getMethod("createRfcommSocket", new Class[] { int.class });
        return (BluetoothSocket) m.invoke(device, channel);
    }
	
	public BluetoothSocket getSocket() {
		return btSocket_;
	}
	
	public boolean connect(String name) {
		// A second connect() while the current socket is still connected is refused with false, so
		// the caller has to close() first.
		if (btSocket_ != null && btSocket_.isConnected()) {
			log("Socket is already connected");
			return false;
		}
		log("Attempting to connect to " + name);
		
		BluetoothDevice device;
		
		// Discovery is stopped so that no scan is still running while the connection is attempted.
		if (btAdapter_.isDiscovering()) {
			log("Cancelling discovery");
			btAdapter_.cancelDiscovery();
		}
		
		device = getDevice(name);
		// device_ is overwritten even with null, so a failed lookup clears the previously found
		// device.
		device_ = device;
		if (device == null) {
			log("Device " + name + " is unkown");
			return false;
		}
		
		
		try {
			btSocket_ = device.createRfcommSocketToServiceRecord(MY_UUID);
			
		    // Blocks until the link is up or an IOException is thrown.
		    btSocket_.connect();
		    log("Connected!");
		    return true;
		} catch (IOException e) {
			log("Connection failed: " + e);
			
			try {
				// The closed socket stays in btSocket_; since it is not connected, a later
				// connect() goes ahead and replaces it.
				btSocket_.close();
			} catch (Exception e2) {
				
			}
			return false;
		}

	}
	
	public void close() {
		// Does nothing when connect() was never called or the socket is no longer connected.
		if (btSocket_ == null || !btSocket_.isConnected()) {
			log("Socket not connected");
			return;
		}
		
		try {
			if (btSocket_ != null) {
				btSocket_.close();
				log("Connection closed");
			}
		}
		catch (IOException e) {
			log("Failed to close the socket");
		}
		
	}
}
