/*
 * Runs one FRN client session on a daemon thread and reports each outcome to ClientService. run
 * acquires the wake and Wi-Fi locks, calls connect, then authenticate, and on success
 * runInnerLoop, which reads one type byte per server message, dispatches on it and answers most
 * types with a "P" line. Other threads call the send*, startTx and stopTx methods, which queue
 * lines on outQueue or act on the shared AudioDevice. Client state lives in clients, indexed by
 * 1-based talker id minus one, and nameIndex. setWakeLock and setWifiLock must be called before
 * start, since run acquires both locks without a null check.
 */
package de.caldetor.tritonus;

import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.util.Log;

import de.caldetor.android.misc.FRNMap;
import de.caldetor.android.services.ClientService;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Runs one FRN session: connects, logs in, then handles server messages until an error, a read
 * timeout or stopRunning. Outgoing lines wait in outQueue and are sent only at the top of each
 * inner-loop pass, one per received message.
 */
public class FrnProtocolThread
	extends Thread {

	private static final String LOG_TAG = "GRNClientProtocol";

	public ClientService clientService;

	public DataInputStream input;
	public DataOutputStream output;

	/**
	 * One frame buffer shared by transmit and receive: encodeRecordedFrames fills it for outgoing
	 * frames and readFully fills it for incoming ones, so every frame on the wire is exactly 325
	 * bytes.
	 */
	public byte txBuffer[] = new byte[325];

	public PowerManager.WakeLock wakeLock;

	/**
	 * Set true only by run after a successful login; cleared by stopRunning, an interrupt or the
	 * end of a session.
	 */
	public boolean running = false;

	public Socket socket;
	public WifiManager.WifiLock wifiLock;

	public enum AccessLevel {
		NOT_LOGGED,
		USER,
		ADMIN,
		OWNER
	}

	/**
	 * Taken from the ID entry of the login reply; if that is null, the first client list fills it
	 * by matching tags against loginParams.
	 */
	public String loggedUserId = null;
	/**
	 * This user's 1-based position in clients, set from each client list; the type-1 handler
	 * overwrites it with the id the server sends.
	 */
	public int talkerIndex = 0;
	public AccessLevel accessLevel = AccessLevel.NOT_LOGGED;

	public String host;
	public int port;

	/**
	 * Copied from this user's S entry in each client list; while it is 2, received frames are read
	 * but not played.
	 */
	public int stationState = 2;

	/**
	 * Concurrent, so other threads can offer lines while runInnerLoop polls them.
	 */
	public Queue<String> outQueue = new ConcurrentLinkedQueue<String>();

	public FRNMap authResult;

	/**
	 * 1-based index into clients of the current speaker; 0 means nobody is talking.
	 */
	public int talkerId = 0;
	/**
	 * Set to -1 when playback starts so the first frame of a new burst always triggers a client
	 * update.
	 */
	public int lastTalkerId = 0;
	public AudioDevice txController;
	public String charsetName;
	public FRNMap loginParams;
	public ArrayList<FRNMap> clients;
	public ArrayList<String> channelList;
	public ArrayList<FRNMap> chatLog;
	/**
	 * Maps a user ID to its 0-based index in clients; rebuilt with each client list.
	 */
	public HashMap<String, Integer> nameIndex;


	/**
	 * Adds VX and NT entries to the caller's loginInfo map and keeps that same map as loginParams;
	 * no network work happens until run.
	 */
	public FrnProtocolThread(ClientService service, final String host, final int port, String station, final String charsetName, FRNMap loginInfo) {
		super(service.getThreadGroup(), "Protocol Thread [" + host + ":" + port + "/" + station + "]");

		setDaemon(true);
		clientService = service;
		service.getThreadGroup();
		loginInfo.put("VX", "2014003");
		loginInfo.put("NT", station);

		loginParams = loginInfo;

		this.host = host;
		this.port = port;

		txController = new AudioDevice(clientService);

		this.charsetName = charsetName;
	}

	// Computes the reply to the server's "KP" value.
	public static final int encodeChecksum(int code) {
		// Splits the code into two-digit groups from the right; 123456 gives high 12, mid 34 and
		// low 56, and digits above the sixth are dropped.
		int high = code / 10000 % 100;
		int mid = code / 100 % 100;
		int low = code % 100;
		// For 123456: (56+7)*(56+4) + (34+1)*(12+2) = 3780 + 490 = 4270; with every group at most
		// 99 the sum is at most 21018.
		int sum = (low + 7) * (low + 4) + (mid + 1) * (high + 2);
		int tens = sum / 10 % 10;
		int tenThousands = sum / 10000 % 10;
		int hundreds = sum / 100 % 10;
		int ones = sum / 1 % 10;
		int thousands = sum / 1000 % 10;
		// Reassembles the last five digits of sum in the order tens, tenThousands, hundreds, ones,
		// thousands; 4270 gives 7*10000 + 0*1000 + 2*100 + 0*10 + 4 = 70204.
		return thousands + tens * 10000 + hundreds * 100 + ones * 10 + tenThousands * 1000;
	}

	public static final String encodeCode(String code) {
		// Pads to five digits, so a result of 204 is sent as "00204"; a non-numeric KP throws
		// NumberFormatException, which run reports as AUTH ERR.
		return String.format("%05d", encodeChecksum(Integer.valueOf(code)));
	}

	/**
	 * Sends the CT login line, skips one reply line and parses the second into authResult, setting
	 * loggedUserId and accessLevel from its ID and AL entries; ID is stored even when login fails.
	 * On success the KP answer is written at once, ahead of anything queued, and RX0 is queued for
	 * the first inner-loop pass. Any AL value other than OK, ADMIN, NETOWNER or OWNER yields
	 * false.
	 */
	public boolean authenticate(FRNMap loginMap)
			throws IOException {
		sendLine("CT:" + loginMap.toXmlString());

		// the first reply line is not used
		readLine();

		authResult = new FRNMap(readLine());
		Log.d(LOG_TAG, "Auth result: " + authResult);

		String al = authResult.get("AL");
		loggedUserId = authResult.get("ID");

		if (al.equals("OK")) {
			accessLevel = AccessLevel.USER;
		} else if (al.equals("ADMIN")) {
			accessLevel = AccessLevel.ADMIN;
		} else if (al.equals("NETOWNER") || al.equals("OWNER")) {
			accessLevel = AccessLevel.OWNER;
		} else {
			accessLevel = AccessLevel.NOT_LOGGED;
		}

		if (accessLevel == AccessLevel.NOT_LOGGED) {
			Log.e(LOG_TAG, "Authentication failed: " + al);
		} else {
			Log.d(LOG_TAG, "Successfully logged as " + accessLevel);

			if (authResult.containsKey("KP")) {
				sendLine(encodeCode(authResult.get("KP")));
			}

			outQueue.offer("RX0");
		}

		return accessLevel != AccessLevel.NOT_LOGGED;
	}


	/**
	 * Resets the session fields first so a reconnect starts unlogged with no talker, then opens a
	 * fresh socket and wraps it in data streams.
	 */
	public void connect(String _host, int _port)
			throws IOException {
		Log.d(LOG_TAG, "connecting FRN server at " + _host + ":" + String.valueOf(_port));

		host = _host;
		port = _port;

		talkerId = 0;
		talkerIndex = 0;
		loggedUserId = null;
		accessLevel = AccessLevel.NOT_LOGGED;

		try {
			socket = new Socket();

			InetSocketAddress socketAddress = new InetSocketAddress(_host, _port);
			Log.d(LOG_TAG, ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> connecting FRN server " + socketAddress.toString());
			// Waits at most 1000 ms for the TCP connect; the 10000 ms read timeout set next makes
			// a read that gets no byte for 10 s throw SocketTimeoutException, which ends
			// runInnerLoop.
			socket.connect(socketAddress, 1000);

			socket.setSoTimeout(10000);
			socket.setTcpNoDelay(true);

			// With linger on for 3 s, close blocks up to 3 s while unsent data is flushed.
			socket.setSoLinger(true, 3);
			// Buffer sizes are raised to 64 KiB when smaller and never lowered.
			if (socket.getSendBufferSize() < 65536)
				socket.setSendBufferSize(65536);
			if (socket.getReceiveBufferSize() < 65536)
				socket.setReceiveBufferSize(65536);

			BufferedSocketInputStream in = new BufferedSocketInputStream(socket.getInputStream());
			BufferedSocketOutputStream out = new BufferedSocketOutputStream(socket.getOutputStream());

			Log.d(LOG_TAG, "SoTimeout=" + socket.getSoTimeout()
					+ ", TcpNoDelay=" + socket.getTcpNoDelay()
					+ ", KeepAlive=" + socket.getKeepAlive()
					+ ", SoLinger=" + socket.getSoLinger()
					+ ", SendBufferSize=" + socket.getSendBufferSize()
					+ ", ReceiveBufferSize=" + socket.getReceiveBufferSize()
					+ ", OutputStreamBuffersize=" + out.getBufferSize()
					+ ", InputStreamBuffersize=" + in.getBufferSize());

			input = new DataInputStream(in);
			output = new DataOutputStream(out);
		} catch (UnknownHostException e) {
			// Each handler only logs and rethrows; run maps UnknownHostException and IOException
			// to CONNECT ERR, and IllegalArgumentException, which InetSocketAddress throws for a
			// port outside 0 to 65535, to PORT ERR.
			Log.e(LOG_TAG, e.getClass().getName() + ": " + e.getMessage(), e);
			throw e;
		} catch (IOException e) {
			Log.e(LOG_TAG, e.getClass().getName() + ": " + e.getMessage(), e);
			throw e;
		} catch (IllegalArgumentException e) {
			Log.e(LOG_TAG, e.getClass().getName() + ": " + e.getMessage(), e);
			throw e;
		}
	}

	/**
	 * Queues an unmute line carrying the client's ID under the IP tag; it reaches the server only
	 * at the next inner-loop pass.
	 */
	public void sendUnmute(FRNMap client) {
		FRNMap parms = new FRNMap();

		String userId = client.get("ID");
		parms.put("IP", userId);

		String line = "UM:" + parms.serializeKeys("IP");
		outQueue.offer(line);
	}

	/**
	 * Queues an MC line; the CMNT tag is appended only when the client map carries a comment.
	 */
	public void sendMute(FRNMap client) {
		FRNMap parms = new FRNMap();

		String userId = client.get("ID");
		parms.put("IP", userId);
		if (client.get("CMNT") == null) {
			outQueue.offer("MC:" + parms.serializeKeys("IP"));
		} else {
			String comment = client.get("CMNT");
			parms.put("CMNT", comment);
			outQueue.offer("MC:" + parms.serializeKeys("IP") + parms.serializeKeys("CMNT"));
		}
	}

	public void sendTextMessage(FRNMap client, String message) {
		FRNMap parms = new FRNMap();

		String userId = client.get("ID");

		parms.put("ID", userId);
		parms.put("MS", message);

		String line = "TM:" + parms.serializeKeys("ID", "MS");

		outQueue.offer(line);
	}

	/**
	 * The ST line is queued, but AudioDevice learns the new status at once, before the server has
	 * seen it.
	 */
	public void sendStation(int station) {
		String line = "ST:" + station;
		outQueue.offer(line);

		txController.onClientStatusChange(station);
	}

	/**
	 * Only queues TX0; recording starts when a type-1 message arrives in runInnerLoop.
	 */
	public void startTx() {
		Log.v(LOG_TAG, "doFRNStartTX()");

		outQueue.offer("TX0");
	}

	/**
	 * Stops recording on the caller's thread; RX0 is written by the type-1 handler once
	 * encodeRecordedFrames returns false.
	 */
	public void stopTx() {
		Log.v(LOG_TAG, "doFRNStopTX()");

		txController.stopRecording();
	}

	public byte readByte()
			throws IOException {
		try {
			return input.readByte();
		} catch (IOException e) {
			Log.e(LOG_TAG, e.getClass().getName() + ": " + e.getMessage(), e);
			throw e;
		}
	}

	/**
	 * Reads bytes up to a newline, drops every carriage return wherever it appears and decodes the
	 * rest with charsetName; "\r\n" alone yields an empty string.
	 */
	public String readLine()
			throws IOException {
		ByteBuffer buf = ByteBuffer.allocate(1024);

		while (true) {
			byte b = 0;

			try {
				b = input.readByte();
			} catch (IOException e) {
				Log.e(LOG_TAG, e.getClass().getName() + ": " + e.getMessage(), e);
				throw e;
			}

			if (b == '\r') {
				continue;
			}

			if (b == '\n') {
				String str = new String(buf.array(), 0, buf.position(), charsetName);

				return str;
			} else {
				buf.put(b);
			}
		}
	}

	/**
	 * A non-numeric line throws NumberFormatException rather than IOException; inside runInnerLoop
	 * both end the session.
	 */
	public int readInt()
			throws IOException {
		String v = readLine();
		return Integer.valueOf(v);
	}

	/**
	 * Reads a count line, then that many lines; a count of 0 or less returns an empty list.
	 */
	public ArrayList<String> readStringList()
			throws IOException {
		ArrayList<String> result = new ArrayList<String>();
		int i, count = readInt();
		for (i = 0; i < count; i++) {
			result.add(readLine());
		}

		return result;
	}

	/**
	 * Combines two bytes big-endian as unsigned, so 0x01 0x02 gives 258 and the range is 0 to
	 * 65535.
	 */
	public int readShort()
			throws IOException {
		int result;
		try {
			result = (input.readByte() & 0xFF) * 256 + (input.readByte() & 0xFF);
		} catch (IOException e) {
			Log.e(LOG_TAG, e.getClass().getName() + ": " + e.getMessage(), e);
			throw e;
		}

		return result;
	}

	public boolean isRunning() {
		return running;
	}

	/**
	 * The lists are created here, so handlers may assume clients and channelList are non-null.
	 * nameIndex stays null until the first client list arrives.
	 */
	public void runInnerLoop() {
		// Type byte values; by their case bodies, 1 runs local transmit, 2 carries one received
		// frame, 0 ends playback and 3 carries the client list.
		final int MT_UPDATEAVSTATECOMMAND = 0;
		final int MT_UPDATEPLAYCOMMAND = 1;
		final int MT_UPDATESTOPPLAYCOMMAND = 2;
		final int MT_UPDATESETSTATIONCOMMAND = 3;
		final int MT_CHATMESSAGECOMMAND = 4;
		final int MT_UPDATECHANNELLIST = 5;
		final int MT_UPDATEPASSWORDLIST = 6;
		final int MT_UPDATEBANNEDLIST = 7;
		final int MT_UPDATEHOSTLIST = 8;
		final int MT_UPDATESPEAKERSLIST = 9;
		final int MT_SKIPPED_LINES = 10;
		final int MT_SKIPPED_LIST = 11;

		clients = new ArrayList<FRNMap>();
		channelList = new ArrayList<String>();
		chatLog = new ArrayList<FRNMap>();

		while (true) {
			try {
				// An empty string taken from the queue is dropped without sending.
				String outOfBand = outQueue.poll();
				if ((outOfBand != null) && !outOfBand.equals("")) {
					sendLine(outOfBand);
				}

				// readByte is signed, so type bytes 128 to 255 arrive negative and reach the
				// default case.
				int msgType = readByte();

				switch (msgType) {
					case MT_UPDATEPLAYCOMMAND: {
						// send "TX1" before each recorded frame
						talkerId = talkerIndex = readShort();
						Log.v(LOG_TAG, "Starting TX as " + talkerIndex);

						clientService.notifyTxState();

						// The id is 1-based, so 0 or a value past the list end throws here and the
						// catch below ends the session.
						FRNMap talker = clients.get(talkerId - 1);
						talker.put("T", "1");
						clientService.notifyClients(clients, stationState);

						txController.startRecording();
						// No server message is read while this loop runs; each pass writes the TX1
						// line and then the 325 raw bytes of one encoded frame.
						while (txController.encodeRecordedFrames(txBuffer)) {
							sendLine("TX1");

							output.write(txBuffer);
							output.flush();
						}

						Log.v(LOG_TAG, "Stopping TX");
						txController.stopRecording();
						// Written directly rather than queued, so RX0 follows the last frame at
						// once.
						sendLine("RX0");

						talker = clients.get(talkerId - 1);
						talker.put("T", "0");
						clientService.notifyClients(clients, stationState);

						talkerId = 0;

						clientService.notifyStopped();

						break;
					}
					case MT_UPDATESTOPPLAYCOMMAND: {
						// Each message of this type carries the speaker's 1-based id and one
						// frame; later frames from the same speaker skip the notifications below.
						talkerId = readShort();

						if (txController.isPlaying() == false) {
							Log.v(LOG_TAG, String.format("%d started talking", talkerId));

							txController.startPlaying();
							lastTalkerId = -1;
						}

						if (talkerId > 0 && talkerId <= clients.size()
								&& talkerId != lastTalkerId) {
							FRNMap talker = clients.get(talkerId - 1);
							talker.put("T", "1");

							clientService.notifyClients(clients, stationState);
							clientService.notifyClientUpdate(talker);

							lastTalkerId = talkerId;
						}

						// The frame is always read in full, even when it is not played, so the
						// next read starts at a type byte.
						input.readFully(txBuffer);

						if (stationState != 2) {
							txController.playFrames(txBuffer);
						}

						sendLine("P");
						break;
					}
					case MT_UPDATESETSTATIONCOMMAND: {
						// read users list

						talkerId = readShort();
						ArrayList<FRNMap> _clients = new ArrayList<FRNMap>();
						HashMap<String, Integer> names = new HashMap<String, Integer>();

						int client_count = readInt();
						// i starts at 1, so names stores the 0-based index i - 1 while
						// loggedClientIdx below is 1-based.
						for (int i = 1; i <= client_count; i++) {
							FRNMap client = new FRNMap();

							String buff_1 = readLine();
							// every client starts as not talking
							buff_1 += "<T>0</T>";

							client.parseTagged(buff_1);

							String userId = client.get("ID");

							names.put(userId, i - 1);

							// Without an ID from login, the user is found by comparing the ON, BC,
							// NN and CT tags with loginParams, ignoring case; the first match wins
							// and later lists skip this test.
							if (loggedUserId == null && client.serializeKeys("ON", "BC", "NN", "CT").toUpperCase().equals(loginParams.serializeKeys("ON", "BC", "NN", "CT").toUpperCase())) {
								loggedUserId = client.get("ID");
							}

							_clients.add(client);
						}

						// If loggedUserId is absent from the list, names.get returns null and
						// unboxing throws, ending the session.
						int loggedClientIdx = names.get(loggedUserId) + 1;

						ArrayList<FRNMap> oldClients = clients;
						HashMap<String, Integer> oldNames = nameIndex;


						clients = _clients;
						nameIndex = names;

						talkerIndex = loggedClientIdx;

						stationState = Integer.valueOf(clients.get(talkerIndex - 1).get("S"));

						// Listeners hear only of the first list or a changed one; oldClients is
						// non-null because runInnerLoop set clients before the loop.
						if ((oldClients == null) || oldClients.isEmpty() || !oldClients.equals(clients)) {
							clientService.notifyClients(clients, stationState);
						}

						if (oldNames != null) {
							oldNames.clear();
						}

						// The previous list is emptied after the swap and the comparison, so any
						// holder of it now sees an empty list.
						oldClients.clear();

						sendLine("P");
						break;
					}
					case MT_CHATMESSAGECOMMAND: {
						String msg = null;
						ArrayList<FRNMap> _clients = new ArrayList<FRNMap>();
						FRNMap chat = new FRNMap();

						ArrayList<String> params = readStringList();
						// Params are sender ID, text, then a flag where A means broadcast; before
						// the first client list nameIndex is null, and an unknown sender unboxes
						// null, either of which ends the session.
						boolean broadcast = params.get(2).equals("A");


						int client_idx = nameIndex.get(params.get(0));
						FRNMap client = clients.get(client_idx);

						msg = params.get(1);

						chat.put("ID", client.get("ID"));
						chat.put("TM", msg);
						chat.put("MT", broadcast ? "broadcast" : "private");
						// Local receive time in milliseconds, not a server value.
						chat.put("TS", String.valueOf(System.currentTimeMillis()));
						chat.put("ON", client.get("ON"));

						chatLog.add(chat);

						clientService.notifyMessage(client, msg, broadcast);

						sendLine("P");
						break;
					}
					case MT_UPDATECHANNELLIST: {
						ArrayList<String> channels = new ArrayList<String>();

						int lst_length = readInt();
						for (int i = 0; i < lst_length; i++) {
							channels.add(readLine());
						}

						ArrayList<String> oldChannelList = channelList;
						channelList = channels;

						// ArrayList.equals compares element by element, so listeners hear only of
						// a changed list.
						if (!oldChannelList.equals(channelList)) {
							clientService.notifyChannels(channelList);
						}

						oldChannelList.clear();

						sendLine("P");
						break;
					}
					// Password, banned, host and speakers lists are read and discarded but still
					// acknowledged with P.
					case MT_UPDATEPASSWORDLIST: {
						int lst_length = readInt();
						for (int i = 0; i < lst_length; i++) {
							readLine();
						}

						sendLine("P");
						break;
					}
					case MT_UPDATEBANNEDLIST: {
						int lst_length = readInt();
						for (int i = 0; i < lst_length; i++) {
							readLine();
						}

						sendLine("P");
						break;
					}
					case MT_UPDATEHOSTLIST: {
						int lst_length = readInt();
						for (int i = 0; i < lst_length; i++) {
							readLine();
						}

						sendLine("P");
						break;
					}
					case MT_UPDATESPEAKERSLIST: {
						int lst_length = readInt();
						for (int i = 0; i < lst_length; i++) {
							readLine();
						}

						sendLine("P");
						break;
					}
					case MT_UPDATEAVSTATECOMMAND: {
						// Acts only while playback runs; the speaker's T flag is cleared only when
						// talkerId is a valid 1-based index.
						if (txController.isPlaying()) {
							Log.v(LOG_TAG, "Stopped talking");

							if (talkerId > 0 && talkerId <= clients.size()) {
								FRNMap talker = clients.get(talkerId - 1);
								talker.put("T", "0");
							}
							clientService.notifyClients(clients, stationState);

							talkerId = 0;
							clientService.notifyClientUpdate(null);
							txController.stopPlaying();
						}

						sendLine("P");
						break;
					}
					// Consumes exactly three lines and ignores them.
					case MT_SKIPPED_LINES: {
						readLine();
						readLine();
						readLine();

						sendLine("P");
						break;
					}
					case MT_SKIPPED_LIST: {
						int lst_length = readInt();
						for (int i = 0; i < lst_length; i++) {
							readLine();
						}

						sendLine("P");
						break;
					}
					default: {
						// No payload is read and no P is sent, so any bytes that follow are taken
						// as the next type byte.
						Log.w(LOG_TAG, "Got unknown data type: " + String.valueOf(msgType));
						break;
					}
				}
			} catch (Exception e) {
				// Any exception, runtime ones included, ends the whole session rather than just
				// this message.
				Log.e(LOG_TAG, e.getClass().getName() + ": " + e.getMessage(), e);
				break;
			}

			// running is checked only here, so stopRunning takes effect after the current message
			// is handled or the read times out.
			if (isInterrupted()) {
				Log.d(LOG_TAG, getName() + " interrupted! (inner loop)");
				running = false;
			}

			if (!running) {
				Log.d(LOG_TAG, getName() + " break of inner loop");
				break;
			}
		}

		// Resets the session so a later connect starts from NOT_LOGGED with empty lists, and stops
		// any audio still running.
		outQueue.clear();
		clients.clear();
		channelList.clear();
		chatLog.clear();
		if (nameIndex != null) {
			nameIndex.clear();
		}

		accessLevel = AccessLevel.NOT_LOGGED;
		authResult = null;
		talkerIndex = 0;
		talkerId = 0;
		loggedUserId = null;

		if (txController.isPlaying()) {
			txController.stopPlaying();
		}

		if (txController.isVoiceDetected()) {
			txController.stopRecording();
		}

		Log.d(LOG_TAG, "inner loop finished.");
	}

	public void sendLine(String str)
			throws IOException {
		// A new encoder is built per call; malformed or unmappable characters become '?' instead
		// of throwing.
		CharsetEncoder charsetEncoder = Charset.forName(charsetName).newEncoder().onMalformedInput(CodingErrorAction.REPLACE).onUnmappableCharacter(CodingErrorAction.REPLACE);
		byte[] replacement = "?".getBytes();
		charsetEncoder.replaceWith(replacement);

		ByteBuffer buf = charsetEncoder.encode(CharBuffer.wrap(str + "\r\n"));

		// Uses the buffer's array offset, position and remaining count so exactly the encoded
		// bytes, CRLF included, are written.
		output.write(buf.array(), buf.arrayOffset() + buf.position(), buf.remaining());
		output.flush();
	}

	/**
	 * Makes one connect, authenticate and session pass; the outer loop repeats only if running is
	 * still true at its end, and each path here clears it before that check. Failures reach the
	 * listener as a map with EX set, while a refused login passes authResult instead.
	 */
	@Override
	public void run() {
		Log.d(LOG_TAG, "########## " + getName() + " started.");

		wakeLock.acquire();
		wifiLock.acquire();

		// connection loop
		while (true) {
			String exception = null;

			running = false;

			Log.d(LOG_TAG, "Connecting...");

			boolean successful = false;
			try {
				connect(host, port);
				successful = true;
				Log.d(LOG_TAG, "Connected.");
			} catch (UnknownHostException e1) {
				successful = false;
				Log.e(LOG_TAG, e1.getClass().getName() + ": " + e1.getMessage(), e1);
				exception = "CONNECT ERR";
			} catch (IOException e1) {
				Log.e(LOG_TAG, e1.getClass().getName() + ": " + e1.getMessage(), e1);
				exception = "CONNECT ERR";
			} catch (IllegalArgumentException e1) {
				Log.e(LOG_TAG, e1.getClass().getName() + ": " + e1.getMessage(), e1);
				exception = "PORT ERR";
			}

			if (successful) {
				Log.d(LOG_TAG, "Authenticating...");

				boolean auth = false;
				try {
					auth = authenticate(loginParams);
				} catch (Exception e) {
					auth = false;

					Log.e(LOG_TAG, e.getClass().getName() + ": " + e.getMessage(), e);
					exception = "AUTH ERR";
				}

				if (exception != null) {
					FRNMap info = new FRNMap();
					info.put("EX", exception);

					clientService.notifyConnection(false, info);
				} else {
					if (auth) {
						clientService.notifyConnection(true, authResult);

						running = true;
						Log.d(LOG_TAG, "Running...");
						runInnerLoop();
						clientService.notifyDisconnected();
						running = false;
					} else {
						clientService.notifyConnection(false, authResult);
					}
				}
			} else {
				if (exception != null) {
					FRNMap info = new FRNMap();
					info.put("EX", exception);

					clientService.notifyConnection(false, info);
				} else {
					clientService.notifyConnection(false, null);
				}
			}

			if (isInterrupted()) {
				Log.d(LOG_TAG, getName() + " interrupted! (thread loop)");

				running = false;
				txController.preprocessor.stop();
			}

			if (!running) {
				Log.d(LOG_TAG, getName() + " break of thread loop");
				break;
			}
		}

		outQueue.clear();

		// Released once, matching the single acquire before the loop.
		wakeLock.release();
		wifiLock.release();

		try {
			// socket was assigned by connect, which every run calls; close errors are ignored.
			socket.close();
		} catch (IOException e) {
		}

		Log.d(LOG_TAG, "########## " + getName() + " finished.");
	}

	public void setWakeLock(PowerManager.WakeLock wakeLock) {
		this.wakeLock = wakeLock;
	}

	public void setWifiLock(WifiManager.WifiLock wifiLock) {
		this.wifiLock = wifiLock;
	}

	/**
	 * Stops the audio preprocessor at once and clears running; it neither interrupts the thread
	 * nor closes the socket.
	 */
	public void stopRunning() {
		Log.d(LOG_TAG, "stopRunning()");

		AudioInputPreprocessor pre = txController.preprocessor;
		if (pre != null) {
			pre.stop();
		}

		running = false;
	}
}
