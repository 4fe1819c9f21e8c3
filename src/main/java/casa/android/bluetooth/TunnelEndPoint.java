package casa.android.bluetooth;

/**
 * Abstraction to establish a tunnel between two peers.
 */
public interface TunnelEndPoint {

    /**
     * Start the Gateway to tunnel connexions.
     */
    public void start();

    /**
     * Stop the tunnel.
     */
    public void close();
}
