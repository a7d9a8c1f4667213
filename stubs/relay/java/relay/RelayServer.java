/*
 * Stand-in for Coder's relay server (stubs/relay, named in the README), written from what the
 * app's clients send and expect. It listens on loopback only:
 * - HTTP: the address lookup, answered with this machine's loopback address;
 * - TCP 60626: hello, registration (one stable number for each device hash), re-login,
 *   keepalive, call requests, hang-ups, relaying between two connected numbers;
 * - UDP 60625: the control packets that give each side's endpoints for the 31/22 frames;
 * - UDP relay port: forwards datagrams between the two ends of a call after a relay request.
 * Call time: it grants none; only grantMinutes, a test's own call, sets a balance.
 */
package relay;

import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class RelayServer {
	public static final int TCP_PORT = 60626;
	public static final int CONTROL_PORT = 60625;
	private static final long FRESH_MS = 6000;

	private final InetAddress host = InetAddress.getLoopbackAddress();
	private final int lookupPort;
	private final int relayPort;
	private HttpServer http;
	private ServerSocket tcp;
	private DatagramSocket control;
	private DatagramSocket relay;
	private volatile boolean running;

	private final Map<String, Integer> numbers = new HashMap<>();
	private final Map<Integer, Integer> minutes = new HashMap<>();
	private final Map<Integer, Client> online = new HashMap<>();
	/** last control packet of each (own number, peer number) */
	private final Map<Long, Endpoint> endpoints = new HashMap<>();
	/** pairs whose candidate frame went out, and pairs that have the relay */
	private final Set<Long> introduced = new HashSet<>();
	private final Set<Long> relayed = new HashSet<>();
	/** relay: the endpoint of each number, its partner, and the number behind each endpoint */
	private final Map<Integer, SocketAddress> relayEnds = new HashMap<>();
	private final Map<Integer, Integer> relayPartner = new HashMap<>();
	private final Map<SocketAddress, Integer> relayOwner = new HashMap<>();

	public RelayServer(int lookupPort, int relayPort) {
		this.lookupPort = lookupPort;
		this.relayPort = relayPort;
	}

	/** the URL the app's lookup setting points at */
	public String lookupUrl() {
		return "http://" + host.getHostAddress() + ":" + lookupPort + "/tcpipaddr.txt";
	}

	public void start() throws IOException {
		running = true;
		http = HttpServer.create(new InetSocketAddress(host, lookupPort), 0);
		http.createContext("/", exchange -> {
			byte[] body = host.getHostAddress().getBytes(StandardCharsets.US_ASCII);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		http.start();
		tcp = new ServerSocket();
		tcp.setReuseAddress(true);
		tcp.bind(new InetSocketAddress(host, TCP_PORT));
		control = new DatagramSocket(new InetSocketAddress(host, CONTROL_PORT));
		relay = new DatagramSocket(new InetSocketAddress(host, relayPort));
		daemon(this::acceptLoop);
		daemon(this::controlLoop);
		daemon(this::relayLoop);
	}

	public void stop() {
		running = false;
		http.stop(0);
		close(tcp);
		control.close();
		relay.close();
		synchronized (this) {
			for (Client c : online.values())
				close(c.socket);
			online.clear();
		}
	}

	/** the only way to give call time: a test's own call; sends cmd 54 when the number is online */
	public synchronized void grantMinutes(int number, int granted) {
		minutes.put(number, granted);
		byte[] f = frame12(54, granted, number);
		send(number, f);
	}

	private static void daemon(Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}

	private static void close(java.io.Closeable c) {
		try {
			c.close();
		} catch (IOException e) {
		}
	}

	// ---------------------------------------------------------------- TCP

	private final class Client {
		final Socket socket;
		final OutputStream out;
		int number;

		Client(Socket socket) throws IOException {
			this.socket = socket;
			this.out = socket.getOutputStream();
		}

		synchronized void write(byte[] f) {
			try {
				out.write(f);
				out.flush();
			} catch (IOException e) {
				close(socket);
			}
		}
	}

	private void acceptLoop() {
		while (running) {
			try {
				Socket s = tcp.accept();
				Client c = new Client(s);
				daemon(() -> serve(c));
			} catch (IOException e) {
				return;
			}
		}
	}

	private void serve(Client c) {
		c.write(frame12(12, 0, 0));
		try {
			DataInputStream in = new DataInputStream(c.socket.getInputStream());
			while (running) {
				byte[] head = new byte[3];
				in.readFully(head);
				int size = head[2] == 100 ? 300 : head[2];
				if (size != 12 && size != 16 && size != 24 && size != 76 && size != 300)
					break;
				byte[] f = Arrays.copyOf(head, size);
				in.readFully(f, 3, size - 3);
				handle(c, f);
			}
		} catch (IOException e) {
		}
		close(c.socket);
		synchronized (this) {
			if (online.get(c.number) == c)
				online.remove(c.number);
		}
	}

	private synchronized void handle(Client c, byte[] f) {
		int target = le(f, 4);
		int own = le(f, 8);
		switch (f[3]) {
		case 1:
			register(c, f);
			break;
		case 10:
			if (numbers.containsValue(own))
				online(c, own);
			break;
		case 2:
		case 20:
			callRequest(f[3], own, target);
			break;
		case 72:
		case 73:
		case 104:
		case 105:
			forget(own, target);
			send(target, frame12(8, own, target));
			break;
		case 101:
			relayWanted(own, target);
			break;
		case 84:
			relayFrame(f);
			Endpoint caller = fresh(own, target);
			Endpoint callee = fresh(target, own);
			if (caller != null && callee != null)
				send(target, candidate(callee.code, caller, own, target));
			break;
		case 11:
		case 53:
		case 55:
			break;
		default:
			relayFrame(f);
			break;
		}
	}

	private void register(Client c, byte[] f) {
		String hash = new String(f, 12, 64, StandardCharsets.ISO_8859_1);
		Integer number = numbers.get(hash);
		if (number == null) {
			number = 1001 + numbers.size();
			numbers.put(hash, number);
		}
		online(c, number);
		byte[] reply = f.clone();
		reply[3] = 1;
		reply[4] = 52;
		reply[5] = 0;
		int granted = minutes.getOrDefault(number, 0);
		reply[6] = (byte) (granted >> 8);
		reply[7] = (byte) granted;
		putLe(reply, 8, number);
		c.write(seal(reply));
	}

	private void online(Client c, int number) {
		c.number = number;
		Client old = online.put(number, c);
		if (old != null && old != c)
			close(old.socket);
	}

	private void callRequest(int cmd, int caller, int callee) {
		introduced.remove(pair(caller, callee));
		if (!numbers.containsValue(callee))
			send(caller, frame12(38, callee, caller));
		else if (!online.containsKey(callee))
			send(caller, frame12(cmd == 2 ? 34 : 36, callee, caller));
		else
			send(callee, frame12(cmd == 2 ? 3 : 21, caller, callee));
	}

	/** a frame for a peer: ids swapped; a 12-byte frame gets a new CRC, 16- and 300-byte ones keep theirs */
	private void relayFrame(byte[] f) {
		byte[] out = f.clone();
		System.arraycopy(f, 4, out, 8, 4);
		System.arraycopy(f, 8, out, 4, 4);
		if (out.length == 12)
			seal(out);
		send(le(f, 4), out);
	}

	private void send(int number, byte[] f) {
		Client c = online.get(number);
		if (c != null)
			c.write(f);
	}

	private void forget(int a, int b) {
		introduced.remove(pair(a, b));
		introduced.remove(pair(b, a));
		relayed.remove(pair(a, b));
		relayed.remove(pair(b, a));
		endpoints.remove(pair(a, b));
		endpoints.remove(pair(b, a));
		for (int n : new int[] { a, b }) {
			relayPartner.remove(n);
			SocketAddress end = relayEnds.remove(n);
			if (end != null)
				relayOwner.remove(end);
		}
	}

	private void relayWanted(int own, int peer) {
		if (!relayed.add(pair(own, peer)))
			return;
		relayed.add(pair(peer, own));
		for (int[] p : new int[][] { { own, peer }, { peer, own } }) {
			byte[] f = new byte[24];
			f[2] = 24;
			f[3] = 102;
			f[4] = (byte) relayPort;
			f[5] = (byte) (relayPort >> 8);
			System.arraycopy(host.getAddress(), 0, f, 8, 4);
			putLe(f, 16, p[1]);
			putLe(f, 20, p[0]);
			send(p[0], seal(f));
		}
	}

	// ---------------------------------------------------------------- UDP control

	private static final class Endpoint {
		final int code;
		final InetAddress address;
		final int port;
		final byte[] lan;
		final long time = System.currentTimeMillis();

		Endpoint(int code, InetAddress address, int port, byte[] lan) {
			this.code = code;
			this.address = address;
			this.port = port;
			this.lan = lan;
		}
	}

	private void controlLoop() {
		byte[] buf = new byte[64];
		while (running) {
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			try {
				control.receive(p);
			} catch (IOException e) {
				return;
			}
			if (p.getLength() != 24)
				continue;
			byte[] f = Arrays.copyOf(buf, 24);
			int own = le(f, 20);
			int peer = le(f, 16);
			byte[] lan = new byte[6];
			System.arraycopy(f, 6, lan, 0, 2);
			System.arraycopy(f, 12, lan, 2, 4);
			synchronized (this) {
				endpoints.put(pair(own, peer), new Endpoint(f[3], p.getAddress(), p.getPort(), lan));
				boolean fromCaller = f[3] == 2;
				int caller = fromCaller ? own : peer;
				int callee = fromCaller ? peer : own;
				Endpoint a = fresh(caller, callee);
				Endpoint b = fresh(callee, caller);
				if (a != null && b != null && a.code == 2 && (b.code == 31 || b.code == 22)
						&& introduced.add(pair(caller, callee)))
					send(caller, candidate(b.code, b, callee, caller));
			}
		}
	}

	private Endpoint fresh(int own, int peer) {
		Endpoint e = endpoints.get(pair(own, peer));
		return e != null && System.currentTimeMillis() - e.time < FRESH_MS ? e : null;
	}

	/** the 24-byte frame 31 or 22 that gives a receiver its peer's public and LAN endpoints */
	private static byte[] candidate(int cmd, Endpoint peer, int peerNumber, int receiver) {
		byte[] f = new byte[24];
		f[2] = 24;
		f[3] = (byte) cmd;
		f[4] = (byte) (peer.port >> 8);
		f[5] = (byte) peer.port;
		System.arraycopy(peer.lan, 0, f, 6, 2);
		System.arraycopy(peer.address.getAddress(), 0, f, 8, 4);
		System.arraycopy(peer.lan, 2, f, 12, 4);
		putLe(f, 16, peerNumber);
		putLe(f, 20, receiver);
		return seal(f);
	}

	// ---------------------------------------------------------------- UDP relay

	private void relayLoop() {
		byte[] buf = new byte[2048];
		while (running) {
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			try {
				relay.receive(p);
			} catch (IOException e) {
				return;
			}
			SocketAddress from = p.getSocketAddress();
			SocketAddress to;
			synchronized (this) {
				if (p.getLength() == 16 && buf[3] == 4) {
					int sender = le(buf, 8);
					if (!relayed.contains(pair(sender, le(buf, 12))))
						continue;
					relayEnds.put(sender, from);
					relayPartner.put(sender, le(buf, 12));
					relayOwner.put(from, sender);
				}
				Integer owner = relayOwner.get(from);
				to = owner == null ? null : relayEnds.get(relayPartner.get(owner));
			}
			if (to != null) {
				try {
					relay.send(new DatagramPacket(buf, p.getLength(), to));
				} catch (IOException e) {
				}
			}
		}
	}

	// ---------------------------------------------------------------- frames

	private static long pair(int a, int b) {
		return ((long) a << 32) | (b & 0xFFFFFFFFL);
	}

	static int le(byte[] b, int at) {
		return (b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8 | (b[at + 2] & 0xFF) << 16 | (b[at + 3] & 0xFF) << 24;
	}

	static void putLe(byte[] b, int at, int v) {
		for (int i = 0; i < 4; i++)
			b[at + i] = (byte) (v >> (8 * i));
	}

	private static byte[] frame12(int cmd, int first, int second) {
		byte[] f = new byte[12];
		f[2] = 12;
		f[3] = (byte) cmd;
		putLe(f, 4, first);
		putLe(f, 8, second);
		return seal(f);
	}

	/** CRC-16 (polynomial 0x8005, initial 0) of [2..], big-endian in [0..1] */
	static byte[] seal(byte[] f) {
		int crc = 0;
		for (int i = 2; i < f.length; i++) {
			crc ^= (f[i] & 0xFF) << 8;
			for (int bit = 0; bit < 8; bit++)
				crc = (crc & 0x8000) != 0 ? ((crc << 1) ^ 0x8005) & 0xFFFF : (crc << 1) & 0xFFFF;
		}
		f[0] = (byte) (crc >> 8);
		f[1] = (byte) crc;
		return f;
	}

	/** runs the server until the process ends: java relay.RelayServer [lookupPort] [relayPort] */
	public static void main(String[] args) throws Exception {
		RelayServer server = new RelayServer(args.length > 0 ? Integer.parseInt(args[0]) : 60680,
				args.length > 1 ? Integer.parseInt(args[1]) : 60627);
		server.start();
		System.out.println("relay server on " + server.host.getHostAddress() + "; lookup: " + server.lookupUrl());
		Thread.currentThread().join();
	}
}
