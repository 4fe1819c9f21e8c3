/*
 * STAND-IN for the LEPTON agent, the server that starts nodes on other machines; it starts no
 * node. It listens on a control port and reads one "k=v,..." line per connection. "cmd=start"
 * opens, once per node_id, a tunnel server socket on a free port, serves each tunnel accepted
 * there with the project's own casa.gateway.Gateway (nothing forwarded from this side), and
 * answers "running=true,tunnel_port=<that port>" plus the node ports given on the command line.
 * "cmd=stop" closes that node's tunnel.
 *
 * Run: java -cp target/classes stubs/lepton/LeptonAgent.java PORT [napi_tcp [napi_ws [webapp]]]
 */
package lepton;

import casa.gateway.Gateway;
import casa.gateway.TCP_TunnelSocket;
import casa.util.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class LeptonAgent extends Thread {

	private static final String[] PORT_FIELDS = {"dodwan_napi_tcp.port", "dodwan_napi_ws.port", "dodwan_webapp_repo.port"};

	private final ServerSocket control_;
	private final StringBuilder nodePorts_ = new StringBuilder();
	private final Map<String, Node> nodes_ = new HashMap<>();
	/**
	 * Every request line received, in order.
	 */
	public final List<String> requests = new CopyOnWriteArrayList<>();

	/**
	 * @param port the control port, 0 for a free one
	 * @param nodePorts the napi_tcp, napi_ws and webapp ports announced to the gateway, as many as given
	 */
	public LeptonAgent(int port, int... nodePorts) throws IOException {
		super("LeptonAgent");
		control_ = new ServerSocket(port);
		for (int i = 0; i < nodePorts.length; i++)
			nodePorts_.append(',').append(PORT_FIELDS[i]).append('=').append(nodePorts[i]);
	}

	public int getPort() {
		return control_.getLocalPort();
	}

	@Override
	public void run() {
		while (!control_.isClosed())
			try (Socket s = control_.accept()) {
				final String line = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
				if (line != null) {
					System.out.println("LEPTON < " + line);
					requests.add(line);
					final String reply = process(line);
					if (reply != null)
						new PrintWriter(s.getOutputStream(), true).println(reply);
				}
			} catch (IOException e) {
				// control socket closed, or the client went away
			}
	}

	private synchronized String process(String line) throws IOException {
		final Map<String, String> request = new HashMap<>();
		for (String field : line.split(",")) {
			final String[] kv = field.split("=");
			if (kv.length == 2)
				request.put(kv[0], kv[1]);
		}
		final String node = request.get("node_id");
		if ("start".equals(request.get("cmd"))) {
			if (!nodes_.containsKey(node))
				nodes_.put(node, new Node(node));
			return "running=true,tunnel_port=" + nodes_.get(node).tunnel.getLocalPort() + nodePorts_;
		}
		if ("stop".equals(request.get("cmd")) && nodes_.containsKey(node))
			nodes_.remove(node).close();
		return null;
	}

	/**
	 * Closes the control port and every node's tunnel.
	 */
	public synchronized void close() throws IOException {
		control_.close();
		for (Node node : nodes_.values())
			node.close();
		nodes_.clear();
	}

	/**
	 * A node's tunnel port, and the Gateway serving the tunnel accepted there.
	 */
	private static class Node extends Thread {

		final ServerSocket tunnel;
		private Gateway gateway;

		Node(String id) throws IOException {
			super("Node " + id);
			tunnel = new ServerSocket(0);
			start();
		}

		@Override
		public void run() {
			while (!tunnel.isClosed())
				try {
					final Gateway gw = new Gateway(getName(), new TCP_TunnelSocket(tunnel.accept()), new HashMap<>(), null);
					synchronized (this) {
						gateway = gw;
					}
					gw.start();
					gw.join();
				} catch (IOException | InterruptedException e) {
					// tunnel port closed
				}
		}

		synchronized void close() throws IOException {
			tunnel.close();
			if (gateway != null)
				gateway.close();
		}
	}

	public static void main(String[] args) throws IOException {
		final int[] nodePorts = new int[args.length - 1];
		for (int i = 1; i < args.length; i++)
			nodePorts[i - 1] = Integer.parseInt(args[i]);
		Logger.enable(System.out, "");
		final LeptonAgent agent = new LeptonAgent(Integer.parseInt(args[0]), nodePorts);
		System.out.println("LEPTON agent stand-in listening on port " + agent.getPort());
		agent.run();
	}
}
