/*
 * Stand-in for an FRN server, for tests and the start only. It is written from what the client's
 * code sends and expects (de.caldetor.tritonus.FrnProtocolThread, services.ClientService,
 * misc.FRNMap); it is no part of the app. Listens on 127.0.0.1 only.
 *
 * Login: the client sends "CT:" with tagged fields (<ON>..</ON><EA>..</EA><PW>..</PW><NT>channel</NT>
 * ...). The server answers one line the client skips (its protocol version), then the result line
 * <AL>..</AL>. OK, ADMIN, OWNER and NETOWNER accept; then the line also holds <ID>, the <KP>
 * challenge and the server version <AVR>, and the client answers the KP with one line. Any other
 * AL (DUPL, BLOCK, WRONG, ...) refuses and the server closes the connection, as does a result line
 * without AL.
 *
 * Then a message is a type byte and its payload; the client answers each with the line "P":
 * 0 end of audio; 1 + 2-byte 1-based index: the floor; 2 + 2-byte talker index + 325 bytes: a
 * frame; 3 + 2-byte talker index (0: none) + count line + one tagged line per client; 4 + "3" +
 * sender id, text, "A" (everyone) or "P" (private); 5 + count line + channel names.
 * The client sends TX0 (asks for the floor), TX1 + 325 bytes (a frame), RX0 (ends it), ST:n
 * (status), TM:<ID>to</ID><MS>text</MS> (empty ID: everyone), MC:<IP>id</IP>[<CMNT>..</CMNT>]
 * (mute) and UM:<IP>id</IP> (unmute). It sends a queued line only after it receives a message, so
 * each logged-in client gets the channel list again every keep-alive period.
 */
package de.caldetor.stubs;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FrnServerStub
	implements Closeable {

	public static final int FRAME_SIZE = 325;
	public static final int MAX_CLIENTS = 256;
	public static final String PROTOCOL_VERSION = "2014003";

	private static final Pattern TAG = Pattern.compile("<([A-Za-z]+)>(.*?)</\\1>");
	private static final Charset CHARSET = Charset.forName("windows-1252");

	private final ServerSocket serverSocket;
	private final List<Session> sessions = new ArrayList<Session>();
	private final Map<String, Session> talkers = new HashMap<String, Session>();
	private final List<String> received = new ArrayList<String>();
	private final Map<String, String> loginResults = new HashMap<String, String>();
	private final Random random = new Random();
	private List<String> channels = new ArrayList<String>(Arrays.asList("Test"));
	private String loginResult = "OK";
	private boolean commentRequired = false;
	private long keepAliveMillis = 250;
	private int nextId = 1;
	private int connections = 0;
	private volatile boolean closed = false;

	/** One connection; info holds the tagged fields of its client-list line. */
	private final class Session {
		final Socket socket;
		final DataInputStream in;
		final OutputStream out;
		final Map<String, String> info = new LinkedHashMap<String, String>();
		String email = "";
		String channel;
		String level;

		Session(Socket socket) throws IOException {
			this.socket = socket;
			in = new DataInputStream(socket.getInputStream());
			out = socket.getOutputStream();
		}

		synchronized void send(byte[] message) {
			try {
				out.write(message);
				out.flush();
			} catch (IOException e) {
				closeQuietly(socket);
			}
		}
	}

	/** Binds 127.0.0.1:port (0 = any free port); start() begins serving. */
	public FrnServerStub(int port) throws IOException {
		serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
	}

	public FrnServerStub start() {
		daemon("FrnServerStub accept", this::acceptLoop);
		daemon("FrnServerStub keep-alive", this::keepAliveLoop);
		return this;
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	/** The AL answered to every login: OK (default), ADMIN, OWNER or NETOWNER accept; any other refuses, null with no AL. */
	public synchronized void setLoginResult(String al) {
		loginResult = al;
	}

	/** The AL answered to one callsign (ON up to ", "); null falls back to setLoginResult. */
	public synchronized void setLoginResult(String callsign, String al) {
		if (al == null) {
			loginResults.remove(callsign.toUpperCase());
		} else {
			loginResults.put(callsign.toUpperCase(), al);
		}
	}

	/** As a jFRN 4.6.0 server (named in AVR): a mute (MC:) without a comment is refused. */
	public synchronized void setCommentRequired(boolean required) {
		commentRequired = required;
	}

	/** The channel list (message 5); sent again to every client. */
	public synchronized void setChannels(String... names) {
		channels = new ArrayList<String>(Arrays.asList(names));
		for (Session s : sessions) {
			s.send(channelList());
		}
	}

	public synchronized List<String> getChannels() {
		return new ArrayList<String>(channels);
	}

	/** Copies of the client-list entries of one channel, in list order. */
	public synchronized List<Map<String, String>> getClients(String channel) {
		List<Map<String, String>> result = new ArrayList<Map<String, String>>();
		for (Session s : members(channel)) {
			result.add(new LinkedHashMap<String, String>(s.info));
		}
		return result;
	}

	/** Every line received from the clients except P, TX1 and the KP answer, in order. */
	public synchronized List<String> getReceivedLines() {
		return new ArrayList<String>(received);
	}

	@Override
	public void close() {
		closed = true;
		closeQuietly(serverSocket);
		synchronized (this) {
			for (Session s : sessions) {
				closeQuietly(s.socket);
			}
		}
	}

	private void acceptLoop() {
		while (!closed) {
			final Socket socket;
			try {
				socket = serverSocket.accept();
			} catch (IOException e) {
				break;
			}
			synchronized (this) {
				if (connections >= MAX_CLIENTS) {
					closeQuietly(socket);
					continue;
				}
				connections++;
			}
			daemon("FrnServerStub client", () -> {
				try {
					serve(socket);
				} finally {
					synchronized (this) {
						connections--;
					}
				}
			});
		}
	}

	private void keepAliveLoop() {
		while (!closed) {
			try {
				Thread.sleep(keepAliveMillis);
			} catch (InterruptedException e) {
				break;
			}
			synchronized (this) {
				for (Session s : sessions) {
					// the client holding the floor reads nothing until its RX0
					if (talkers.get(s.channel) != s) {
						s.send(channelList());
					}
				}
			}
		}
	}

	private void serve(Socket socket) {
		Session session = null;
		try {
			socket.setTcpNoDelay(true);
			session = new Session(socket);
			if (login(session)) {
				while (!closed) {
					String line = readLine(session.in);
					if (line.startsWith("TX1")) {
						byte[] frame = new byte[FRAME_SIZE];
						session.in.readFully(frame);
						relayFrame(session, frame);
					} else if (!line.equals("P")) {
						handle(session, line);
					}
				}
			}
		} catch (IOException e) {
			// the client has gone
		} finally {
			if (session != null) {
				leave(session);
			}
			closeQuietly(socket);
		}
	}

	private boolean login(Session session) throws IOException {
		String line = readLine(session.in);
		if (!line.startsWith("CT:")) {
			return false;
		}
		Map<String, String> login = parse(line.substring(3));
		String on = value(login, "ON");
		String channel = value(login, "NT");
		String kp = null;
		String al;
		String result;
		synchronized (this) {
			received.add(line);
			String callsign = on.split(",")[0].trim().toUpperCase();
			al = loginResults.containsKey(callsign) ? loginResults.get(callsign) : loginResult;
			if (isAccepted(al)) {
				for (Session s : sessions) {
					if (s.info.get("ON").equalsIgnoreCase(on) && s.email.equalsIgnoreCase(value(login, "EA"))) {
						al = "DUPL";
					}
				}
			}
			if (isAccepted(al)) {
				session.level = al;
				session.email = value(login, "EA");
				session.info.put("ID", String.valueOf(nextId++));
				session.info.put("ON", on);
				session.info.put("S", "0");
				session.info.put("M", "0");
				session.info.put("NN", value(login, "NN"));
				session.info.put("CT", value(login, "CT"));
				session.info.put("BC", value(login, "BC"));
				session.info.put("DS", value(login, "DS"));
				kp = String.valueOf(100000 + random.nextInt(900000));
			}
			result = al == null ? "" : "<AL>" + al + "</AL>";
			if (kp != null) {
				result += "<ID>" + session.info.get("ID") + "</ID><KP>" + kp + "</KP><AVR>jFRN_Server "
						+ (commentRequired ? "4.6.0" : "4.5.0") + " Build [stand-in]</AVR>";
			}
		}
		session.send(lines(PROTOCOL_VERSION, result));
		if (kp == null || !readLine(session.in).equals(encodeCode(kp))) {
			return false;
		}
		synchronized (this) {
			session.channel = channel;
			sessions.add(session);
			sendClientList(channel);
			session.send(channelList());
		}
		return true;
	}

	private synchronized void handle(Session session, String line) {
		received.add(line);
		String channel = session.channel;
		List<Session> members = members(channel);
		if (line.equals("TX0")) {
			if (talkers.get(channel) == null && !"1".equals(session.info.get("M"))) {
				talkers.put(channel, session);
				session.send(message(1, members.indexOf(session) + 1));
			}
		} else if (line.equals("RX0")) {
			if (talkers.get(channel) == session) {
				talkers.remove(channel);
				sendToOthers(session, message(0, -1));
			}
		} else if (line.startsWith("ST:")) {
			session.info.put("S", line.substring(3).trim());
			sendClientList(channel);
		} else if (line.startsWith("TM:")) {
			Map<String, String> tm = parse(line.substring(3));
			String to = value(tm, "ID");
			String id = session.info.get("ID");
			for (Session s : members) {
				if (to.isEmpty()) {
					s.send(concat(message(4, -1), lines("3", id, value(tm, "MS"), "A")));
				} else if (to.equals(s.info.get("ID"))) {
					s.send(concat(message(4, -1), lines("3", id, value(tm, "MS"), "P")));
				}
			}
		} else if (line.startsWith("MC:") || line.startsWith("UM:")) {
			Map<String, String> mute = parse(line.substring(3));
			boolean muting = line.startsWith("MC:");
			if (!isAdmin(session.level) || (muting && commentRequired && value(mute, "CMNT").trim().isEmpty())) {
				return;
			}
			for (Session s : members) {
				if (s.info.get("ID").equals(value(mute, "IP"))) {
					s.info.put("M", muting ? "1" : "0");
				}
			}
			sendClientList(channel);
		}
	}

	private synchronized void relayFrame(Session session, byte[] frame) {
		if (talkers.get(session.channel) != session) {
			return;
		}
		sendToOthers(session, concat(message(2, members(session.channel).indexOf(session) + 1), frame));
	}

	private synchronized void leave(Session session) {
		if (!sessions.remove(session)) {
			return;
		}
		if (talkers.get(session.channel) == session) {
			talkers.remove(session.channel);
			sendToOthers(session, message(0, -1));
		}
		sendClientList(session.channel);
	}

	private void sendToOthers(Session session, byte[] message) {
		for (Session s : members(session.channel)) {
			if (s != session) {
				s.send(message);
			}
		}
	}

	private void sendClientList(String channel) {
		List<Session> members = members(channel);
		List<String> list = new ArrayList<String>();
		list.add(String.valueOf(members.size()));
		for (Session s : members) {
			StringBuilder entry = new StringBuilder();
			for (Map.Entry<String, String> e : s.info.entrySet()) {
				entry.append('<').append(e.getKey()).append('>').append(e.getValue())
						.append("</").append(e.getKey()).append('>');
			}
			list.add(entry.toString());
		}
		byte[] message = concat(message(3, members.indexOf(talkers.get(channel)) + 1), lines(list.toArray(new String[0])));
		for (Session s : members) {
			s.send(message);
		}
	}

	private byte[] channelList() {
		List<String> list = new ArrayList<String>();
		list.add(String.valueOf(channels.size()));
		list.addAll(channels);
		return concat(message(5, -1), lines(list.toArray(new String[0])));
	}

	private List<Session> members(String channel) {
		List<Session> result = new ArrayList<Session>();
		for (Session s : sessions) {
			if (s.channel.equals(channel)) {
				result.add(s);
			}
		}
		return result;
	}

	/** A type byte and, unless index is negative, the 2-byte index, high byte first. */
	private static byte[] message(int type, int index) {
		if (index < 0) {
			return new byte[] { (byte) type };
		}
		return new byte[] { (byte) type, (byte) (index >> 8), (byte) index };
	}

	/** Each line ended by CRLF. */
	private static byte[] lines(String... lines) {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		for (String line : lines) {
			byte[] b = (line + "\r\n").getBytes(CHARSET);
			buf.write(b, 0, b.length);
		}
		return buf.toByteArray();
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] result = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, result, a.length, b.length);
		return result;
	}

	/** Reads up to LF and drops CR, as the client does. */
	private static String readLine(DataInputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		while (true) {
			int b = in.readUnsignedByte();
			if (b == '\n') {
				return new String(buf.toByteArray(), CHARSET);
			}
			if (b != '\r') {
				buf.write(b);
			}
		}
	}

	private static Map<String, String> parse(String tagged) {
		Map<String, String> result = new HashMap<String, String>();
		Matcher m = TAG.matcher(tagged);
		while (m.find()) {
			result.put(m.group(1), m.group(2));
		}
		return result;
	}

	private static String value(Map<String, String> map, String key) {
		String v = map.get(key);
		return v == null ? "" : v;
	}

	private static boolean isAccepted(String al) {
		return "OK".equals(al) || isAdmin(al);
	}

	private static boolean isAdmin(String al) {
		return "ADMIN".equals(al) || "OWNER".equals(al) || "NETOWNER".equals(al);
	}

	/** The answer the client computes to a KP challenge, zero-padded to five digits. */
	static String encodeCode(String code) {
		int c = Integer.parseInt(code);
		int high = c / 10000 % 100;
		int mid = c / 100 % 100;
		int low = c % 100;
		int sum = (low + 7) * (low + 4) + (mid + 1) * (high + 2);
		int reply = sum / 1000 % 10 + sum / 10 % 10 * 10000 + sum / 100 % 10 * 100 + sum % 10 * 10
				+ sum / 10000 % 10 * 1000;
		return String.format("%05d", reply);
	}

	private static void daemon(String name, Runnable r) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		t.start();
	}

	private static void closeQuietly(Closeable c) {
		try {
			c.close();
		} catch (IOException e) {
		}
	}

	/** Runs the stand-in alone: args [port] (default 10024). */
	public static void main(String[] args) throws Exception {
		FrnServerStub stub = new FrnServerStub(args.length > 0 ? Integer.parseInt(args[0]) : 10024).start();
		System.out.println("FrnServerStub listening on 127.0.0.1:" + stub.getPort());
		Thread.currentThread().join();
	}
}
