package casa.android.bluetooth;

import casa.gateway.Gateway;
import casa.gateway.TCP_TunnelSocket;
import casa.gateway.TunnelSocket;
import casa.util.Logger;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * To forward connections from the local host to a remote router host:port, using TCP/IP.
 */
public class TCP_Gateway extends Thread implements TunnelEndPoint {

    /**
     * Gateway running over the tunnel socket.
     */
    private volatile Gateway gw_;
    /**
     * Tunneling address on the remote host.
     */
    private InetSocketAddress tunnelAddr_;
    /**
     * Timeout for the TCP connection
     */
    private final int timeout_ = 3000; //ms
    /**
     * Connection to the tunneling address.
     */
    private Socket tcpSocket_ = null;
    private volatile boolean running_ = false; // initially
    private volatile boolean mustTerminate_ = false; // ibidem
    /**
     * Node id sent to the LEPTON agent.
     */
    private final String id_;
    private final InetSocketAddress leptonAddr_; // host:port
    private final int wait_; // sec.
    private final MainFragment parent;
    /**
     * Local ports to forward to the Gateway
     */
    private Map<Integer, InetSocketAddress> lfwd_;

    /**
     * <p>
     * The constructor does not yet create a connection to the remote host. Communication is established thanks to the
     * {@link #openTunnel()} method.
     * </p>
     * 
     * @param id node id sent to the LEPTON agent
     * @param host remote LEPTON host
     * @param lepton_port remote LEPTON port
     * @param wait the waiting delay in seconds between trials to open the tunneling channel
     * @param lports local ports to forward
     * @param mainFragment notified of the tunnel state
     */
    public TCP_Gateway(String id, String host, int lepton_port, int wait, Set<Integer> lports, MainFragment mainFragment) {
        // Only the id is stored; the forwarding map built just below is replaced in full by
        // processStartReply once the agent confirms the node is running.
        id_ = id;
        this.leptonAddr_ = new InetSocketAddress(host, lepton_port);
        this.wait_ = wait;
        lfwd_ = new HashMap<Integer, InetSocketAddress>();
        for (Integer p : lports) { lfwd_.put(p, new InetSocketAddress("127.0.0.1", p)); }
        parent = mainFragment;
    }

    private void log(String msg) { Logger.log("TCPGW", msg); }

    /**
     * @param s (null allowed)
     */
    private void closeSocket(Socket s) {
        if (s != null) {
            if (s.isConnected()) {
                try { log("Closing connection to " + s.getRemoteSocketAddress()); s.close(); }
                catch (Exception _e) {}
            }
        }
    }

    private void waitForAWhile() { try { sleep(wait_ * 1000); } catch (Exception _e) {} }

    private boolean mustTerminate() {
        // The interrupt flag is latched into mustTerminate_, so a request to cancel stays seen
        // even if the flag is later cleared.
        if (this.isInterrupted() && (! mustTerminate_)) { mustTerminate_ = true; log("Must terminate..."); }
        return mustTerminate_;
    }

    private Map<String, String> toMap(String s) {
        if (s == null) return null;
        Map<String, String> m = new HashMap<String, String>();
        // Fields without exactly one '=' are dropped, so "a=b=c" or "x" adds nothing; a repeated
        // key keeps its last value.
        for (String f : s.split(",")) { String[] x = f.split("="); if (x.length == 2) { m.put(x[0], x[1]); } }
        return m;
    }

    /**
     * Inverse of toMap for simple values; entry order follows the HashMap, not insertion order.
     */
    private String toString(Map<String, String> m) {
        if (m == null) return null;
        String s = "";
        boolean flag = true;
        for (String k : m.keySet()) {
            String e = k + "=" + m.get(k);
            if (flag) { s = e; flag = false; }
            else { s = s + "," + e; }
        }
        return s;
    }

    private int getInt(Map<String, String> req, String field, int deflt) {
        int n = deflt;
        boolean isDefault;
        String s = req.get(field);
        if (s == null) { isDefault = true; }
        else {
            isDefault = false;
            // A non-numeric value falls back to the default, and the log line marks it as such.
            try { n = Integer.valueOf(s); } catch (Exception _e) { isDefault = true; }
        }
        log(field + "=" + n + (isDefault ? " (deflt)" : ""));
        return n;
    }

    private void processStartReply(Map<String, String> rep) {
        // clear up stored LFWD data
        if (lfwd_ != null) lfwd_.clear(); else lfwd_ = new HashMap<Integer, InetSocketAddress>();
        // tunnel_port <=> tunneling address on the remote host
        int p = getInt(rep, "tunnel_port", 7000);
        // The tunnel uses the LEPTON host's address with the port from the reply, e.g.
        // tunnel_port=7000 gives host:7000.
        this.tunnelAddr_ = new InetSocketAddress(leptonAddr_.getAddress(), p);
        log("tunnel_addr=" + tunnelAddr_);
        // add port forwarding for other remote ports of interest
        p = getInt(rep, "dodwan_napi_tcp.port", -1);
        if (p != -1) {
            // Local port 8030 is forwarded to the remote port given in the reply, e.g. 28900; it
            // is skipped when the field is missing or not a number.
            lfwd_.put(8030, new InetSocketAddress("127.0.0.1", p));
            log("Will forward 8030 to " + p);
        }
        p = getInt(rep, "dodwan_napi_ws.port", -1);
        if (p != -1) {
            lfwd_.put(8025, new InetSocketAddress("127.0.0.1", p));
            log("Will forward 8025 to " + p);
        }
        p = getInt(rep, "dodwan_webapp_repo.port", -1);
        if (p != -1) {
            lfwd_.put(8080, new InetSocketAddress("127.0.0.1", p));
            log("Will forward 8080 to " + p);
        }
        // forward SpeedTest ports
        lfwd_.put(5678, new InetSocketAddress("127.0.0.1", 5678)); // SpeedTest
        lfwd_.put(5679, new InetSocketAddress("127.0.0.1", 5679)); // SpeedTest
        log("Will forward SpeedTest ports");
    }

    private Map<String, String> sendRequest(InetSocketAddress addr, Map<String, String> req) { return sendRequest(addr, req, false); }

    /**
     * @param addr a <code>host:port</code> address
     * @param request request to process
     * @param noReply true to send the request w/o waiting for a reply
     * 
     * @return null if none
     */
    private Map<String, String> sendRequest(InetSocketAddress addr, Map<String, String> request, boolean noReply) {
        log("Sending request " + request);
        // DATA
        Map<String, String> reply = null;
        // PROCESSING
        try (Socket s = new Socket()) {
            log("Connecting to " + addr);
            // can not use 'tcpSocket_' which is used by the Gateway
            s.connect(addr, timeout_);
            // The same 3000 ms limit bounds both the connect and the readLine below, so a silent
            // agent cannot block this thread for longer.
            s.setSoTimeout(timeout_);
            log("Connected");
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
            PrintWriter out = new PrintWriter(s.getOutputStream());
            String req = toString(request);
            log("> " + request);
            out.println(req); // FLUSH needed to send the request to the node
            out.flush();
            if (noReply != true) {
                String rep = in.readLine();
                if (rep != null) {
                    reply = toMap(rep);
                    log("< " + reply);
                }
            }
        } catch (Exception e) { log("ERROR. " + e); }
        // Null on any error, on a closed connection before a reply, or when noReply is set;
        // callers treat null as a failed attempt.
        return reply;
    }

    private Socket openTunnelingChannel() {
        Socket s = new Socket(); // NOT CLOSED. kept for tunneling
        // A failed socket is closed and null is returned, which openTunnel reads as "retry after
        // waiting".
        try { log("Connecting to " + tunnelAddr_); s.connect(tunnelAddr_, timeout_); }
        catch (Exception e) { closeSocket(s); s = null; }
        return s;
    }

    /**
     * <p>
     * Sends a 'start' request to the LEPTON agent running on the remote host, until it replies that the node is running. For
     * example, here is the typical content of the request sent:
     * 
     * <pre>
     * {@code
     * cmd=start,node_id=dec1
     * }
     * </pre>
     * 
     * and the reply fields read from the reply:
     * 
     * <pre>
     * {@code
     * running=true,tunnel_port=7000,
     * dodwan_napi_tcp.port=28900,dodwan_napi_ws.port=32776,dodwan_webapp_repo.port=33175
     * }
     * </pre>
     * 
     * </p>
     */
    public void startNode() {
        boolean started = false;
        log("Starting node " + id_ + " on " + leptonAddr_);
        Map<String, String> request = new HashMap<String, String>();
        request.put("cmd", "start");
        request.put("node_id", id_);
        Map<String, String> reply = null;
        // try until the node is started properly
        while (started == false) {
            // check whether our initiator has requested to cancel
            if (mustTerminate() == true) return;
            // try to send the request on our way
            reply = sendRequest(leptonAddr_, request);
            // check whether our initiator has requested to cancel
            if (mustTerminate() == true) return;
            if (reply != null) {
                String s = reply.get("running");
                // Only an exact "true" counts; any other reply is retried after wait_ seconds.
                if ((s != null) && (s.equals("true"))) {
                    // process data for later setting up the forwarded ports
                    started = true;
                    // From here on the node runs on the remote host, and close() must stop it.
                    running_ = true;
                    // This rebuilds lfwd_ and tunnelAddr_ before openTunnelingChannel uses them,
                    // so the order matters.
                    processStartReply(reply);
                }
            }
            // check whether we may try again
            if (started == false) waitForAWhile();
        }
    }

    private void stopNode() {
        log("Stopping node " + id_);
        // send the stop request in its own thread, without waiting for a reply
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> request = new HashMap<String, String>();
                request.put("cmd", "stop");
                request.put("node_id", id_);
                sendRequest(leptonAddr_, request, true);
            }
        });
        t.start();
    }

    /**
     * <p>
     * <i>Tries</i> to (re)open the tunneling channel (TCP), in a blocking way. Upon successful termination, <code>tcpSocket_</code>
     * is connected to the tunneling address on the remote host.
     * </p>
     * <p>
     * The wastefulness of trials may be controlled by using the <code>wait</code> parameter in the constructor.
     * </p>
     * 
     */
    public void openTunnel() {
        boolean opened = false;
        // stats
        long begin_connect = System.currentTimeMillis();
        while (opened == false) {
            // check whether our initiator has requested to cancel
            if (mustTerminate() == true) return;
            // init request
            startNode();
            // check whether our initiator has requested to cancel
            if (mustTerminate() == true) return;
            // TCP CONNECTION
            tcpSocket_ = openTunnelingChannel();
            opened = (tcpSocket_ != null);
            if (opened == false) {
                log("Failed to open tunnel");
                waitForAWhile();
            }
        }
        // stats
        long end_connect = System.currentTimeMillis();
        long elapsed_connect = (end_connect - begin_connect) / 1000;
        log("Tunnel opened (after " + elapsed_connect + " s.)");
    }

    /**
     * Only returns once the Gateway running over the tunnel has terminated, or if it could not be created.
     * 
     * @param s the tunneling socket
     */
    public void runTunnel(Socket s) {
        long begin_tunnel = System.currentTimeMillis();
        gw_ = null;
        TunnelSocket tunnelSocket = new TCP_TunnelSocket(s);
        try {
            // lfwd_ is handed over as built by the last processStartReply.
            gw_ = new Gateway(null, tunnelSocket, lfwd_, null);
        } catch (Exception e) { closeSocket(s); log("ERROR: failed to start tunnel: " + e); waitForAWhile(); return; }
        log("Enabling tunnel with " + tunnelAddr_);
        if (gw_ != null) {
            gw_.start();
            try { gw_.join(); }
            catch (Exception _e) {}
            long end_tunnel = System.currentTimeMillis();
            long elapsed_tunnel = (end_tunnel - begin_tunnel) / (1000);
            log("Tunnel closed (after " + elapsed_tunnel + " s.)");
        }
    }

    /**
     * Opens and runs the tunnel repeatedly until termination is requested.
     */
    @Override
    public void run() {
        // This is reset at start, but a close() that has already interrupted the thread is still
        // seen through isInterrupted.
        mustTerminate_ = false;
        // Each pass reconnects after the Gateway ends, until termination is requested.
        while (mustTerminate() == false) {
            parent.onConnecting(this);
            openTunnel(); // blocks until the tunnel is opened or termination is requested
            if (mustTerminate() == false) {
                running_ = true;
                parent.onStarted(this);
                runTunnel(tcpSocket_);
            }
        }
        running_ = false;
        parent.onStopped(this);
    }

    @Override
    public void close() {
        mustTerminate_ = true;
        // Read before the interrupt, which may let run() clear running_ first.
        boolean running = running_;
        // Interrupting wakes the sleep in waitForAWhile so the loop can see the request to stop.
        if (this.isAlive() == true) this.interrupt();
        // The stop request and Gateway close apply only once the agent has started the node.
        if (running == false) return;
        stopNode();
        // Closing the Gateway lets gw_.join() in runTunnel return, which ends run().
        Gateway gw = gw_;
        if (gw != null) gw.close();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("TCP GATEWAY");
        sb.append("\nGateway peer id: ").append(id_).append("\nLEPTON host: ").append(leptonAddr_).
                append("\nLocal ports: ").append(lfwd_.keySet()).append("\nwait: ").append(wait_);
        return sb.toString();
    }

}
