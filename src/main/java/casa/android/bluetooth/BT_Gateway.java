package casa.android.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import casa.gateway.BT_TunnelSocket;
import casa.gateway.Gateway;
import casa.gateway.TunnelSocket;
import casa.util.Logger;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A gateway using a Bluetooth connection
 * 
 * - open RFCOMM socket on signaling channel and connect to peerName
 * - read message (tunneling channel)
 * - close socket
 * - connect to peerName on that channel
 * - launch gateway over socket
 *
 */
public class BT_Gateway extends Thread implements TunnelEndPoint {
	private volatile Gateway gw_ = null;
	private volatile boolean running_ = false;
	private volatile boolean mustTerminate_ = false;
	
	private final MainFragment parent;
	private final BluetoothAdapter btAdapter_;
	private BluetoothDevice device_ = null;
	private final String peerName_;
	private final int signallingChannel_;
	private final boolean singleChannel_;
	private final Map<Integer,InetSocketAddress> lfwd_;
	private final int wait_;
	private int tunnelingChannel_ = 0;
	private BluetoothSocket btSocket_ = null;
	
	
	public BT_Gateway(BluetoothAdapter adapter, 
					  String peerName, 
					  int signallingChannel,
					  boolean singleChannel,
					  int wait,
					  Set<Integer> lports, 
					  MainFragment parent) throws Exception {
		this.parent = parent;
		peerName_ = peerName;
		signallingChannel_ = signallingChannel;
		singleChannel_ = singleChannel;
		wait_ = wait;
		
		// Local port forwarding
		lfwd_ = new HashMap<Integer,InetSocketAddress>();
		// Each listed port is forwarded to the same port on the loopback address, so every entry
		// maps a port to itself.
		for (Integer port: lports) {
			lfwd_.put(port, new InetSocketAddress("127.0.0.1",port));
		}
		// Hard-coded SpeedTest ports
		lfwd_.put(5678, new InetSocketAddress("127.0.0.1",5678));
		lfwd_.put(5679, new InetSocketAddress("127.0.0.1",5679));
		log("Will forward SpeedTest ports");


		btAdapter_ = adapter;
	}
	
	private void log(String s) {
		Logger.log("BTGW",s);
	}
	
	/**
	 * Matches only bonded devices by exact name and returns null when none matches. If two bonded
	 * devices share the name, whichever the set gives first wins.
	 */
	private BluetoothDevice getDevice(String name) {
		Set<BluetoothDevice> devices = btAdapter_.getBondedDevices();
		for (BluetoothDevice device: devices) {
			if (device.getName().equals(name)) {
				return device;
			}
		}
		return null;
	}
	
    /**
     * Creates an Rfcomm socket at a given channel through reflection
     */
    private BluetoothSocket createRfcommSocket(BluetoothDevice device, int channel) throws Exception {
        // The int-channel variant is looked up at runtime, so a missing method surfaces as an
        // exception from this call.
        Method m = device.getClass().getMethod("createRfcommSocket", new Class[] { int.class });
        return (BluetoothSocket) m.invoke(device, channel);
    }
	
	/**
	 * Returns once the adapter is enabled and the peer is bonded, or once termination is
	 * requested. In the latter case device_ may be left null.
	 */
	private void waitForBluetooth() {
		boolean ready;

		do {			
			// Discovery is cancelled on every pass, because an active scan slows or blocks RFCOMM
			// connects.
			if (btAdapter_.isDiscovering()) {
				log("Cancelling Bluetooth discovery");
				btAdapter_.cancelDiscovery();
			}
		
			ready = true;

			if (!btAdapter_.isEnabled()) {
				log("WARNING: Bluetooth is disabled!");
				ready = false;
			}

		
			if ((device_ = getDevice(peerName_)) == null) {
				log("WARNING: this device is not bounded with " + peerName_ + " (running: " + running_ + ")");
				ready = false;
			}
		
			if (!ready) {
				waitForAWhile();
			}
		} while (!ready && !mustTerminate());
	}
	
	private void closeSocket() {
		if (btSocket_ != null) {
			try {
				btSocket_.close();
			} catch (Exception e) {
				
			}
		}
		
		btSocket_ = null;
	}
	
	private void waitForAWhile() {
		try {
			// wait_ is in seconds. For example, wait_ = 5 sleeps 5000 ms. An interrupt ends the
			// sleep early and is swallowed here, but isInterrupted() on this thread is then false.
			// Termination is caught through mustTerminate_, which close() sets before
			// interrupting.
			sleep(wait_ * 1000);
		} catch (Exception e) {
			// Ignore
		}
	}
	
	
	/**
	 * Latches an interrupt into mustTerminate_, so the request survives later sleeps that clear
	 * the interrupt flag.
	 */
	private boolean mustTerminate() {
		if (isInterrupted() && !mustTerminate_) {
			mustTerminate_ = true;
			log("Must terminate...");
		}
		return mustTerminate_;
	}
	
	/**
	 * Asks the peer for a tunneling channel. The peer answers with one line holding a number on
	 * the signalling channel. A reply of 0 means none is available yet, and polling repeats every
	 * wait_ seconds. It returns with a non-zero channel, or with 0 on termination.
	 */
	private void pollPeerDevice() {
		btSocket_ = null;
		log("Polling " + peerName_ + ":" + signallingChannel_ + " (every " + wait_ + " s.)");
		
		tunnelingChannel_ = 0;
		
		while (!mustTerminate()) {		
			try {
				btSocket_ = createRfcommSocket(device_, signallingChannel_);
		
				btSocket_.connect();
				BufferedReader in = new BufferedReader (new InputStreamReader(btSocket_.getInputStream()));
				String line = in.readLine();
				btSocket_.close();
			
				// A null or non-numeric line throws here, and that attempt is handled like a
				// failed connect.
				tunnelingChannel_ = Integer.valueOf(line);
				
				if (tunnelingChannel_ != 0) {
					log("Available channel: " + tunnelingChannel_);
					break;
				}
				else if (!mustTerminate()) {
					waitForAWhile();
				}
			}
			catch (Exception e) {
				log("Failed: " + e);
				e.printStackTrace();
				closeSocket();
				waitForAWhile();
			}
		}
	}
	
	/**
	 * On failure btSocket_ ends up null, and openTunnel() reads that as "not connected".
	 */
	private void openTunnelingChannel() {
		btSocket_ = null;
		try {
			btSocket_ = createRfcommSocket(device_, tunnelingChannel_);
			btSocket_.connect();
		} catch (Exception e) {
			closeSocket();
		}
	}
	
	/**
	 * On success gw_ owns btSocket_ through the tunnel socket. On failure gw_ stays null and the
	 * socket is closed after a wait, and run() then loops back to open a new one.
	 */
	private void startTunnel() {
		gw_ = null;
		TunnelSocket socket = new BT_TunnelSocket(btSocket_);
		try {
			gw_ = new Gateway(null,socket,lfwd_,null);
		} catch (Exception e) {
			log("ERROR: failed to start tunnel");
			log(e.toString());
			closeSocket();
			waitForAWhile();
			return;
		}
		log("Tunnel to " + peerName_ + ":" + tunnelingChannel_ + " opened");
		gw_.start();
	}
	
	
	/**
	 * Wait for the tunneling channel number on the signalling channel and
	 * open a tunnel
	 */
	public void run() {
	    mustTerminate_ = false;
	    boolean connected = false;
	    
	    if (singleChannel_) {
	    		log("RUNNING IN SINGLE CHANNEL MODE");
	    }
	    
	    while (!mustTerminate()) {
  	
	    	long begin_connect = System.currentTimeMillis();
	    	
		    if (!connected) {
		    		parent.onConnecting(this);
		    		connected = openTunnel();
		    }
		    
		    if (connected && !mustTerminate()) {
		    		running_ = true;
		    		parent.onStarted(this);
		       	
		       	long end_connect = System.currentTimeMillis();
			       long elapsed_connect = (end_connect - begin_connect)/1000;
			
			       log("Connected via channel " + tunnelingChannel_ + " (after " + elapsed_connect + " s.)");
			
			       // Link open
			
			       long begin_tunnel = System.currentTimeMillis();
			       startTunnel();
	
			       // Blocks this thread for the whole life of the tunnel. connected is only reset
			       // after the gateway thread ends or fails to start, and only then is a new tunnel
			       // opened.
			       if (gw_ != null) {
				       try {
					       gw_.join();
					   } catch (Exception e) {
						   
					   }
					   
					   long end_tunnel = System.currentTimeMillis();
					   long elapsed_tunnel = (end_tunnel - begin_tunnel)/1000;
					   log("Tunnel closed (after " + elapsed_tunnel + " s.)");
					   
					   connected = false;
					   parent.onClosed(this);										

				}
				else
					connected = false;
		    }
	    }

		running_ = false;
		parent.onStopped(this);
	}
	
	private boolean openTunnel() {
		boolean connected = false;
    
		// Connection loop
       
		while (!connected && !mustTerminate()) {

			// Wait for BT to be ready
			waitForBluetooth();
			
		    if (singleChannel_) {
		    		// Ignore signalling channel
		    		tunnelingChannel_ = signallingChannel_;
		    }
		    else {
		    		// Find out the right tunneling channel
			        // This blocks until a non-zero channel is found
			        pollPeerDevice();
		    }
		        
	        // Open tunnel on the tunneling channel
	        if (!mustTerminate()) {
	            openTunnelingChannel();
	            connected = (btSocket_ != null);
	        }
	        
	        if (!connected && !mustTerminate()) {
	        		// Connection failed
	        		log("Connection failed");
	        		waitForAWhile();
	        }
		}
		
		return connected;
	}
	
	/**
	 * Stops gateway and disconnect from peer
	 */
	public void close() {
		// Set before the interrupt so that run() and its loops stop even if the interrupt is
		// absorbed by a sleep.
		mustTerminate_ = true;
		// Read before the interrupt, which may let run() clear running_ first.
		boolean running = running_;
		if (this.isAlive()) {
			interrupt();
		}
		
		// Only a started tunnel has a Gateway that needs closing. Closing it makes gw_.join() in
		// run() return.
		if (!running) return;
		
		running_ = false;
		Gateway gw = gw_;
		if (gw != null) {
			gw.close();
		}
	}
	
	public String toString() {
	    StringBuilder buf = new StringBuilder("BLUETOOTH GATEWAY");
	    buf.append("\nBluetooth peer name: ").append(peerName_)
	       .append("\nBluetooth signalling channel: ").append(signallingChannel_)
	       .append("\nBluetooth tunneling channel: ").append(tunnelingChannel_)
	       .append("\nLocal ports: ").append(lfwd_.keySet())
	       .append("\nwait: ").append(wait_);
	    return buf.toString();
	}
}
