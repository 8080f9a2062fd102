/*
 * Stand-in for an FRN system manager, for tests and the start only. It is written from what the
 * client's code sends and parses (GRNClientMonitorActivity's "SM" server list,
 * GRNClientPreferencesActivity's "IG:" password request); it is no part of the app. Listens on
 * 127.0.0.1 only; the client dials port 10025 by the host names in stubs/hosts.
 *
 * "SM" answers, one per line: the server count, then for each server its name ("host:port"), its
 * channel count, and for each channel its name, an info count and that many info lines (the
 * callsigns in it). The first entry is the system manager itself ("FRN System Manager", no
 * channels), which the client leaves out of its list.
 * "IG:<ON>..</ON><EA>..</EA><BC>..</BC><DS>..</DS><NN>..</NN><CT>..</CT>" registers the user and
 * answers "OK", or "NU" when that e-mail address is already known; a request without an e-mail
 * address answers "ERR".
 */
package de.caldetor.stubs;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A daemon thread accepts connections and hands each to one of four daemon workers, which read
 * lines until the client closes or stays silent for five seconds, writing each answer back as
 * CRLF-terminated windows-1252 lines. Answers are built under the object's lock, which also guards
 * the server list that addServer fills and the set of registered addresses. Nothing is served
 * until start() runs; close() stops accepting, interrupts the workers and waits up to two seconds
 * for the accept thread. Addresses are trimmed and lowercased before the duplicate check, and are
 * kept only in memory.
 */
public class SysmanStub
	implements Closeable {

	/** The port the client dials. */
	public static final int PORT = 10025;

	private static final Pattern EA = Pattern.compile("<EA>(.*?)</EA>");
	private static final Charset CHARSET = Charset.forName("windows-1252");

	private final ServerSocket serverSocket;
	private final List<FrnServerStub> servers = new ArrayList<FrnServerStub>();
	private final Set<String> users = new HashSet<String>();
	private final ExecutorService workers = Executors.newFixedThreadPool(4, r -> {
		Thread t = new Thread(r, "SysmanStub worker");
		t.setDaemon(true);
		return t;
	});
	private volatile boolean closed = false;
	private Thread acceptThread;

	/** Binds 127.0.0.1:port (0 = any free port); start() begins serving. */
	public SysmanStub(int port) throws IOException {
		serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
	}

	public SysmanStub start() {
		acceptThread = new Thread(this::acceptLoop, "SysmanStub accept");
		acceptThread.setDaemon(true);
		acceptThread.start();
		return this;
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	/** Lists an FRN stand-in in the SM answer. */
	public synchronized void addServer(FrnServerStub server) {
		servers.add(server);
	}

	@Override
	public void close() {
		closed = true;
		try {
			serverSocket.close();
		} catch (IOException e) {
		}
		workers.shutdownNow();
		try {
			// the port is free only once the accepting thread has left accept()
			if (acceptThread != null)
				acceptThread.join(2000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private void acceptLoop() {
		while (!closed) {
			try {
				Socket socket = serverSocket.accept();
				workers.execute(() -> serve(socket));
			} catch (IOException e) {
				break;
			} catch (RuntimeException e) {
				// rejected after close
				break;
			}
		}
	}

	private void serve(Socket socket) {
		try (Socket s = socket) {
			s.setSoTimeout(5000);
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), CHARSET));
			OutputStream out = s.getOutputStream();
			String line;
			while ((line = in.readLine()) != null) {
				List<String> answer = answer(line.trim());
				StringBuilder text = new StringBuilder();
				for (String a : answer) {
					text.append(a).append("\r\n");
				}
				out.write(text.toString().getBytes(CHARSET));
				out.flush();
			}
		} catch (IOException e) {
			// the client has gone or timed out
		}
	}

	private synchronized List<String> answer(String line) {
		List<String> result = new ArrayList<String>();
		if (line.equals("SM")) {
			result.add(String.valueOf(servers.size() + 1));
			result.add("FRN System Manager");
			result.add("0");
			for (FrnServerStub server : servers) {
				result.add("127.0.0.1:" + server.getPort());
				List<String> channels = server.getChannels();
				result.add(String.valueOf(channels.size()));
				for (String channel : channels) {
					List<Map<String, String>> clients = server.getClients(channel);
					result.add(channel);
					result.add(String.valueOf(clients.size()));
					for (Map<String, String> client : clients) {
						result.add(client.get("ON"));
					}
				}
			}
		} else if (line.startsWith("IG:")) {
			Matcher m = EA.matcher(line);
			String email = m.find() ? m.group(1).trim().toLowerCase() : "";
			if (email.isEmpty()) {
				result.add("ERR");
			} else {
				result.add(users.add(email) ? "OK" : "NU");
			}
		} else {
			result.add("ERR");
		}
		return result;
	}

	/** Runs the stand-in alone: args [sysman port (default 10025) [FRN stand-in port (default 10024)]]; starts an FRN stand-in too and lists it. */
	public static void main(String[] args) throws Exception {
		SysmanStub sysman = new SysmanStub(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
		FrnServerStub frn = new FrnServerStub(args.length > 1 ? Integer.parseInt(args[1]) : 10024).start();
		sysman.addServer(frn);
		sysman.start();
		System.out.println("FrnServerStub listening on 127.0.0.1:" + frn.getPort());
		System.out.println("SysmanStub listening on 127.0.0.1:" + sysman.getPort());
		Thread.currentThread().join();
	}
}
