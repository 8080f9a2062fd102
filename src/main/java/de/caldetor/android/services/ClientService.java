package de.caldetor.android.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.util.Log;

import de.caldetor.android.misc.FRNMap;
import de.caldetor.tritonus.FrnProtocolThread;

import java.util.ArrayList;

public class ClientService extends Service {
	
	/** keeps track of all current registered clients. */
    public ArrayList<Messenger> clients = new ArrayList<>();
    /** holds last value set by a client. */
    public int mode = 2;
    
    public FrnProtocolThread connection;
    public String host;
    public int port;
    public String channel;
    public String charset;
    public FRNMap station;
     
    public Handler handler = new MessageHandler();
	public PowerManager.WakeLock wakeLock;
	public WifiManager.WifiLock wifiLock; 
 
    /**
     * Handler of incoming messages from clients.
     */
	public class MessageHandler extends Handler {

		/**
		 * Set by deactivate; once true, every later message is dropped.
		 */
		public boolean deaf = false;

    	/**
    	 * Makes the handler ignore all further messages.
    	 */
    	public void deactivate() {
    		this.deaf = true;
    	}

        @Override
        public void handleMessage(Message msg) {
			if(this.deaf) {
				Log.v("ClientService", "MessageHandler is now deaf, ignoring message " + msg.what);
				return;
			}

        	Log.v("ClientService", "Got message: " + msg);
            Bundle data = msg.getData();
            switch (msg.what) {
            // A second connect while the thread runs is ignored, so host, port and station keep
            // their values.
            case 1: // connect
            	if (connection != null && connection.isRunning()) {
            		// already connected, ignore
            		break;
            	}
            	// These fields are what later notifications report to clients.
            	host = data.getString("host");
            	port = data.getInt("port");
            	channel = data.getString("channel");
            	charset = data.getString("charset");
            	station = (FRNMap) msg.obj;
            	connection = new FrnProtocolThread(ClientService.this, host, port, channel, charset, station);
            	// The thread shares the locks acquired in onCreate.
            	connection.setWakeLock(wakeLock);
            	connection.setWifiLock(wifiLock);
            	connection.start();
                break;
			case 2: // disconnect
				if (connection != null) {
					Log.d("ClientService", "############################ MSG_DISCONNECT");
					connection.stopRunning();
				}
				break;
            // mode is updated only when the change can also be sent.
            case 3: // set station mode
            	if (connection != null && connection.isRunning()) {
                	mode = msg.arg1;
            		connection.sendStation(msg.arg1);
            	}
                break;
            case 4: // start tx
            	Log.v("ClientService", "############################ MSG_START_TX");
            	// Transmission starts only while talkerId is 0.
            	if (connection != null && connection.isRunning() && connection.talkerId == 0) {
            		connection.startTx();
            	}
            	break;
            case 5: // stop tx
            	Log.v("ClientService", "############################ MSG_STOP_TX");
            	// Stops only when talkerId equals talkerIndex.
            	if (connection != null && connection.isRunning() && (connection.talkerId == connection.talkerIndex)) {
            		connection.stopTx();
            	}
            	break;
            case 6: // text message
    			if (connection != null && connection.isRunning()) {
    				FRNMap txt = new FRNMap();
    				txt.put("ID", data.getString("to"));
    				connection.sendTextMessage(txt, data.getString("body"));
    			}
            	break;
            case 7: // mute
    			if (connection != null && connection.isRunning()) {
    				FRNMap cmnt = new FRNMap();
    				cmnt.put("ID", data.getString("id"));
    				// CMNT is left out entirely when absent rather than sent as null.
    				if (data.getString("cmnt") != null)
    					cmnt.put("CMNT", data.getString("cmnt"));
    				connection.sendMute(cmnt);
    			}
            	break;
            case 8: // unmute
    			if (connection != null && connection.isRunning()) {
    				FRNMap params = new FRNMap();
    				params.put("ID", data.getString("id"));
    				connection.sendUnmute(params);
    			}
            	break;
            case 0: // register client
            	// The contains check keeps a Messenger from being registered twice; the isEmpty
            	// test only short-circuits it.
            	if (ClientService.this.clients.isEmpty() || !ClientService.this.clients.contains(msg.replyTo)) {
                    ClientService.this.clients.add(msg.replyTo);
            	}
    			
                // Every registered client, including the new one, gets the current clients,
                // channel list and connection info; nothing is sent before the first connect.
                if (connection != null) {
        			if (connection.clients != null)
        				notifyClients(connection.clients, mode);
        			if (connection.channelList != null)
        				notifyChannels(connection.channelList);
        			
        			notifyConnectionInfo();
                }
                break;
            // Removing a Messenger that was never registered changes nothing.
            case -1: // unregister client
            	ClientService.this.clients.remove(msg.replyTo);
                break;
            default:
                super.handleMessage(msg);
            }
        }
    }
 
    /**
     * Target we publish for clients to send messages.
     * MessageHandler is where incoming messages will be handled.
     */
    public final Messenger messenger = new Messenger(handler);

	public void notifyTalking(boolean isTalking) {
		for (int i=clients.size()-1; i>=0; i--) {
			try {
				Message msg = Message.obtain();
				msg.what = 1010;
				msg.arg1 = isTalking ? 1 : 0;
				clients.get(i).send(msg);
				
			} catch (RemoteException e) {
				Log.e("ClientService", e.getClass().getName() + ": " + e.getMessage(), e);

				// The client is dead.  Remove it from the list;
				// we are going through the list from back to front
				// so this is safe to do inside the loop.
				clients.remove(i);
			}
		}
	}

	public void notifyInputOverload(boolean overloaded) {
		for (int i=clients.size()-1; i>=0; i--) {
			try {
				Message msg = Message.obtain();
				msg.what = 1011;
				msg.arg1 = overloaded ? 1 : 0;
				clients.get(i).send(msg);
				
			} catch (RemoteException e) {
				Log.e("ClientService", e.getClass().getName() + ": " + e.getMessage(), e);

				// The client is dead.  Remove it from the list;
				// we are going through the list from back to front
				// so this is safe to do inside the loop.
				clients.remove(i);
			}
		}
	}

	/**
	 * Reads connection and station without null checks, so this must run only after a connect.
	 */
	public void notifyConnectionInfo() {
		for (int i=clients.size()-1; i>=0; i--) {
			try {
				Bundle data = new Bundle();
				Message status = Message.obtain();
				
				status.what = 1000;
				data.putString("host", this.host);
				data.putInt("port", this.port);
				data.putString("channel", this.channel);
				data.putString("myON", this.station.get("ON"));
				data.putParcelableArrayList("clients", this.connection.clients);
				data.putStringArrayList("channels", this.connection.channelList);
				data.putParcelableArrayList("messages", this.connection.chatLog);
				status.setData(data);
				clients.get(i).send(status);
			} catch (RemoteException e) {
				Log.e("ClientService", e.getClass().getName() + ": " + e.getMessage(), e);

				// The client is dead.  Remove it from the list;
				// we are going through the list from back to front
				// so this is safe to do inside the loop.
				clients.remove(i);
			}
		}
	}

	public void notifyClients(ArrayList<FRNMap> clientsData, int stationState) {
		for (int i=clients.size()-1; i>=0; i--) {
			try {
				Message status = Message.obtain();
				status.what = 1003;
				// The clone is a shallow snapshot, so later changes to the list by the connection
				// do not alter what a client receives.
				status.obj = clientsData.clone();
				status.arg1 = this.connection.talkerId;
				status.arg2 = stationState;
				
				// Records stationState as the current mode, once per registered client; with no clients
				// registered, mode stays unchanged.
				mode = stationState;
				
				clients.get(i).send(status);
			} catch (RemoteException e) {
				Log.e("ClientService", e.getClass().getName() + ": " + e.getMessage(), e);

				// The client is dead.  Remove it from the list;
				// we are going through the list from back to front
				// so this is safe to do inside the loop.
				clients.remove(i);
			}
		}
	}

	public void notifyChannels(ArrayList<String> ntList) {
		for (int i=clients.size()-1; i>=0; i--) {
			try {
				Message status = Message.obtain();
				status.what = 1004;
				status.obj = ntList.clone();
				clients.get(i).send(status);
			} catch (RemoteException e) {
				Log.e("ClientService", e.getClass().getName() + ": " + e.getMessage(), e);

				// The client is dead.  Remove it from the list;
				// we are going through the list from back to front
				// so this is safe to do inside the loop.
				clients.remove(i);
			}
		}
	}

	/**
	 * Notify all registered clients about the connection and the connection data (NT-Object)
	 * 
	 * @param NT New NT-Object with new connection data
	 */
	public void notifyConnection(boolean isServer, FRNMap NT) {
		Log.d("ClientService", "onFRNConnection()");
		
		for (int i=clients.size()-1; i>=0; i--) {
			try {
				Bundle data = new Bundle();
				Message status = Message.obtain();
				status.obj = NT;
				
				// Only server notifications may change the channel, and only when NT carries one.
				if (isServer) {
					if(NT.get("NT") != null) {
						channel = NT.get("NT");
					}
					status.what = 1001;
				} else {
					status.what = 1009;
				}

				data.putString("host", host);
				data.putInt("port", port);
				data.putString("channel", channel);
				status.setData(data);

				clients.get(i).send(status);
			} catch (RemoteException e) {
				Log.e("ClientService", e.getClass().getName() + ": " + e.getMessage(), e);

				// The client is dead.  Remove it from the list;
				// we are going through the list from back to front
				// so this is safe to do inside the loop.
				clients.remove(i);
			}
		}
	}
	
	/**
	 * Notify all registered clients about the disconnection
	 */
	public void notifyDisconnected() {
		// After onDestroy running is false, so disconnect notifications are suppressed.
		if (! this.running)
			return;
		
		Log.d("ClientService", "onFRNDisconnection()");
		stopForeground(true);
		
		for (int i=clients.size()-1; i>=0; i--) {
			try {
				Message status = Message.obtain();
				status.what = 1002;
				// arg1 is -1 while the connection thread still runs and 1 once it has stopped;
				// connection must be set here.
				if (connection.isRunning()) {
					status.arg1 = -1;
				} else {
					status.arg1 = 1;
				}
				clients.get(i).send(status);
			} catch (RemoteException e) {
				Log.e("ClientService", e.getClass().getName() + ": " + e.getMessage(), e);

				// The client is dead.  Remove it from the list;
				// we are going through the list from back to front
				// so this is safe to do inside the loop.
				clients.remove(i);
			}
		}
	}

	public void notifyTxState() {
		for (int i=clients.size()-1; i>=0; i--) {
			try {
				Message status = Message.obtain();
				status.what = 1007;
				status.arg1 = this.connection.talkerId;
				clients.get(i).send(status);
			} catch (RemoteException e) {
				Log.e("ClientService", e.getClass().getName() + ": " + e.getMessage(), e);

				// The client is dead.  Remove it from the list;
				// we are going through the list from back to front
				// so this is safe to do inside the loop.
				clients.remove(i);
			}
		}
	}

	public void notifyStopped() {
		for (int i=clients.size()-1; i>=0; i--) {
			try {
				Message status = Message.obtain();
				status.what = 1008;
				clients.get(i).send(status);
			} catch (RemoteException e) {
				Log.e("ClientService", e.getClass().getName() + ": " + e.getMessage(), e);

				// The client is dead.  Remove it from the list;
				// we are going through the list from back to front
				// so this is safe to do inside the loop.
				clients.remove(i);
			}
		}
	}

	public void notifyMessage(FRNMap from, String text, boolean general) {
		for (int i=clients.size()-1; i>=0; i--) {
			try {
				Bundle data = new Bundle();
				Message status = Message.obtain();
				status.what = 1005;
				data.putParcelable("from", from);
				data.putString("body", text);
				data.putBoolean("broadcast", general);
				status.setData(data);
				clients.get(i).send(status);
			} catch (RemoteException e) {
				Log.e("ClientService", e.getClass().getName() + ": " + e.getMessage(), e);

				// The client is dead.  Remove it from the list;
				// we are going through the list from back to front
				// so this is safe to do inside the loop.
				clients.remove(i);
			}
		}
	}

	public void notifyClientUpdate(FRNMap client) {
		for (int i=clients.size()-1; i>=0; i--) {
			try {
				Message status = Message.obtain();
				status.what = 1006;
				status.obj = client;
				status.arg1 = this.connection.talkerId;
				clients.get(i).send(status);
			} catch (RemoteException e) {
				Log.e("ClientService", e.getClass().getName() + ": " + e.getMessage(), e);

				// The client is dead.  Remove it from the list;
				// we are going through the list from back to front
				// so this is safe to do inside the loop.
				clients.remove(i);
			}
		}
	}
	
    @Override
    public void onCreate() {
    	super.onCreate();
        Log.d("ClientService", "onCreate()");

		Context appContext = getApplicationContext();

		PowerManager powerManager = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "GRNClient::ClientServiceWakeLockTag");
		// Reference counted: each acquire needs exactly one release, and onDestroy releases each
		// lock once.
		wakeLock.setReferenceCounted(true);
		wakeLock.acquire();

		WifiManager wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
		wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "GRNClient::ClientServiceWifiLockTag");
		wifiLock.setReferenceCounted(true);
		wifiLock.acquire();

		threads = new ThreadGroup("GRNClientThreads");
		this.running = true;
    }
    
    @Override
	public void onRebind(Intent intent) {
		Log.d("ClientService", "Rebind request: " + intent);
        super.onRebind(intent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Log.d("ClientService", "Unbind request: " + intent);
		super.onUnbind(intent);
		// Returning true makes the system call onRebind for later binds of this service.
		return true; // we'll implement onRebind(...)
	}

	@Override
    public void onDestroy() {
        Log.d("ClientService", "onDestroy() ...");
    	// The connection is stopped first, then queued messages are dropped and the handler made
    	// deaf, so nothing posted later reaches the cleared state.
    	if(this.connection != null)
    		this.connection.stopRunning();

		handler.removeCallbacksAndMessages(null);
		((MessageHandler) handler).deactivate();
    	
		this.wakeLock.release();
		this.wifiLock.release();

		Log.d("ClientService", "onDestroy() done.");
        super.onDestroy();
        // running turns false only after super.onDestroy has returned.
        this.running = false;
    }

    @Override
    public IBinder onBind(Intent intent) {
		Log.d("ClientService", "Bind request: " + intent);
    	
        return this.messenger.getBinder();
    }

	/** Set while the service is alive (between onCreate and onDestroy). */
	public boolean running = false;
    public ThreadGroup threads = null;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d("ClientService", "onStartCommand " + intent + ", flags=" + flags + ", startId=" + startId);

		// The system recreates the service after it is killed.
		return START_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		Log.d("ClientService", "onTaskRemoved: " + rootIntent);
		// Removing the app's task stops the service.
		stopSelf();
	}

	public int getCurrentMode() {
		return mode;
	}

	public ThreadGroup getThreadGroup() {
		return threads;
	}
   
}
