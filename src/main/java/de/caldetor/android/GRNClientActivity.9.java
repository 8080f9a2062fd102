package de.caldetor.android;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import de.caldetor.android.misc.FRNMap;
import de.caldetor.tritonus.PermissionChecker;
import de.caldetor.tritonus.AdminAccess;
import de.caldetor.tritonus.PermissionRequester;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class GRNClientActivity extends AppCompatActivity {

	public static final PorterDuffColorFilter activeFilter = new PorterDuffColorFilter(0xFF1A811F, PorterDuff.Mode.SRC_ATOP);

	public static final PorterDuffColorFilter redFilter = new PorterDuffColorFilter(0xFFFF0000, PorterDuff.Mode.SRC_ATOP);

	public int level;
	public TextView messageBadge;
	public TextView callsignText;
	public String channelName;
	public ImageButton messageButton;
	public TextView channelText;
	public TextView dateLabel;
	public TextView overloadLabel;
	public boolean activityVisible;
	public PowerManager.WakeLock wakeLock;
	public WifiManager.WifiLock wifiLock;
	public MediaSessionCompat mediaSession;
	public String clientId;
	public String appVersion;
	public String appName;
	public Timer elapsedTimer;
	public TimerTask elapsedTimerTask;
	public TimerTask pollTimerTask;
	public Timer eotTimer;
	public TimerTask eotTask;
	public TimerTask disconnectTask;
	public TextView channelTextView;
	public ImageButton pttButton;
	public ImageButton emergencyButton;
	public String installationId;
	/**
	 * 0 when idle or after giving up. 1001 sets it to 2.
	 */
	public int connectionState = 0;
	public boolean transmitting = false;
	public Intent serviceIntent = null;
	public int defaultStatus = 1;
	public int focusMode = 0;
	public int lastStatus = -1;
	public int lastDefault = -1;
	public int lastClientIndex = -1;
	public boolean connected = false;
	public Messenger serviceMessenger = null;
	public ArrayList<FRNMap> clientItems = new ArrayList<>();
	public int downloadRetries = 0;
	public String errorText = null;
	public BroadcastReceiver downloadReceiver = null;

	public class PaddingLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

		@Override
		public void onGlobalLayout() {

			// remember the PTT button's original padding once
			if (!isAudioActive(GRNClientActivity.this)) {

				setLastChannel(GRNClientActivity.this, getPttButton(GRNClientActivity.this).getPaddingLeft());
				setLastStatus(GRNClientActivity.this, getPttButton(GRNClientActivity.this).getPaddingTop());
				setLastDefault(GRNClientActivity.this, getPttButton(GRNClientActivity.this).getPaddingRight());
				setLastLevel(GRNClientActivity.this, getPttButton(GRNClientActivity.this).getPaddingBottom());

				setAudioActive(GRNClientActivity.this, true);
			}
		}
	}

	public class DefaultStatusClickListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {

			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();

			defaultStatus = which;
			editor.putString("prefDefaultStatus", String.valueOf(which));
			// commit() writes synchronously, so the value is on disk before the status is applied.
			editor.commit();

			applyDefaultStatus(defaultStatus);

			dialog.dismiss();
		}
	}

	public class ChannelSelectListener implements DialogInterface.OnClickListener {

		/**
		 * Captured when the listener is created. Selection indices refer to this list.
		 */
		public final ArrayList<String> channels = getChannelList(GRNClientActivity.this);

		@Override
		public void onClick(DialogInterface dialog, int which) {

			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();

			String channelName = channels.get(which).toString();

			editor.putString("prefDefaultChannel", channelName);
			editor.commit();

			refreshChannel();
		}
	}

	public class PttClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {

			int permissionCheck = PermissionChecker.check(GRNClientActivity.this, "android.permission.RECORD_AUDIO");

			if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

				// This tap does not key PTT. After permission is granted the user has to tap
				// again.
				PermissionRequester.request(GRNClientActivity.this, new String[]{ "android.permission.RECORD_AUDIO" }, 4711);

			} else {

				relaySetPtt(GRNClientActivity.this, true);
			}
		}
	}

	public class ClientServiceConnection implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {

			serviceMessenger = new Messenger(service);
			serviceBound = true;

			// Message 0 registers this activity's handler as replyTo, so the service can send the
			// 10xx events back.
			Message msg = Message.obtain();
			msg.what = 0;
			msg.replyTo = new Messenger(getMessageHandler(GRNClientActivity.this));

			try {
				serviceMessenger.send(msg);
			} catch (RemoteException e) {
				Log.e("GRNClientActivity", e.getClass().getName() + ": " + e.getMessage(), e);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {

			// This is called when the connection with the service has been
			// unexpectedly disconnected -- that is, its process crashed.
			serviceMessenger = null;
			serviceBound = false;
		}
	}

	public class MessageHandler extends Handler {

		/**
		 * Once deafened, the handler drops every message. Nothing shown ever clears the flag.
		 */
		public boolean deaf = false;

		public void deafen() {
			deaf = true;
		}

		@Override
		public void handleMessage(Message msg) {

			if (deaf) {
				Log.v("GRNClientActivity", "MessageHandler is now deaf, ignoring message " + msg.what);
				return;
			}
			Bundle b = msg.getData();
            FRNMap clientItem;

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

			Log.v("GRNClientActivity", "msg.what=" + msg.what);

			switch (msg.what) {

			case 1001:

				Log.d("GRNClientActivity", "EVT_CONNECTED");

				// In this case msg.obj must be a non-null FRNMap with an "AL" entry, or the checks
				// below throw.
				clientItem = (FRNMap) msg.obj;

				setCallsign(GRNClientActivity.this, b.getString("host"));
				setLayoutMode(GRNClientActivity.this, b.getInt("port"));
				setUserName(GRNClientActivity.this, b.getString("channel"));

				getWarningText(GRNClientActivity.this).setText(String.format("%s:%d, %s", getCallsign(GRNClientActivity.this), getLayoutMode(GRNClientActivity.this), getUserName(GRNClientActivity.this)));

                showChannelMessage(b.getString("channel"), clientItem.get("MT"));

                connectionState = 2;

				setPttActive(GRNClientActivity.this, true);

				setRetryCount(GRNClientActivity.this, 0);

				// Stored as a String by DefaultStatusClickListener, so it is parsed back here. A
				// missing value means status 0.
				applyDefaultStatus(Integer.parseInt(prefs.getString("prefDefaultStatus", "0")));

				Log.d("GRNClientActivity", "AL=" + clientItem.get("AL"));

				if (clientItem.get("AL").equals("ADMIN") || clientItem.get("AL").equals("NETOWNER") || clientItem.get("AL").equals("OWNER")) {

					AdminAccess.isAdmin = true;

				} else {

					AdminAccess.isAdmin = false;
				}

				setVoxActive(GRNClientActivity.this, false);

				// Cleared before the server check, so servers other than jFRN_Server always leave
				// both flags false.
				setConnected(GRNClientActivity.this, false);

				setMicType(GRNClientActivity.this, clientItem.get("AVR"));

				if (getMicType(GRNClientActivity.this) != null) {

					Log.d("GRNClientActivity", "srvAvr=" + getMicType(GRNClientActivity.this));

					if (getMicType(GRNClientActivity.this).contains("jFRN_Server")) {

						setVoxActive(GRNClientActivity.this, true);

						// Skips the first 12 characters, the length of "jFRN_Server ", and keeps
						// the text up to the character before " Build [". For example,
						// "jFRN_Server 4.6.0 Build [x]" gives "4.6.0". The value must start with
						// that prefix and contain "Build [", or substring throws.
						String version = getMicType(GRNClientActivity.this).substring(12);

						version = version.substring(0, version.indexOf("Build [") - 1);

						if (forwardCompareVersions(GRNClientActivity.this, version, "4.6.0") == 0) {

							// True only when forwardCompareVersions returns 0 for "4.6.0".
							setConnected(GRNClientActivity.this, true);

						} else {

							setConnected(GRNClientActivity.this, false);
						}

						Log.d("GRNClientActivity", "isFRN_Server, version=[" + version + "], muteBlockComments=" + isConnected(GRNClientActivity.this));
					}
				}

				getEnlargedButton(GRNClientActivity.this).setVisibility(View.INVISIBLE);

				startFgndServiceDefault();

				forwardStartPttService(GRNClientActivity.this);

				break;

			case 1002:

				Log.d("GRNClientActivity", "EVT_DISCONNECTED");

				forwardStopPtt(GRNClientActivity.this);
				resetState(GRNClientActivity.this);

				connectionState = 0;
				getMapList(GRNClientActivity.this).clear();
				getVoiceEngine(GRNClientActivity.this).notifyDataSetChanged();

				transmitting = false;
				getStatusTextView(GRNClientActivity.this).setText("");
				getStatusTextView(GRNClientActivity.this).setBackgroundColor(0xFF3A3A3A);
				getChannelTextView(GRNClientActivity.this).setText("");
				setFocusMode(GRNClientActivity.this, 0);
				setCurrentChannel(GRNClientActivity.this, "");
				setOfflineMode(!isSupported());

				getPttButton(GRNClientActivity.this).setColorFilter(getInactiveFilter());
				getPttButton(GRNClientActivity.this).setEnabled(false);
				getStatusLabel(GRNClientActivity.this).setText("");
				getEnlargedButton(GRNClientActivity.this).setVisibility(View.INVISIBLE);
				setVoxActive(GRNClientActivity.this, false);
				setConnected(GRNClientActivity.this, false);
				AdminAccess.isAdmin = false;

				stopForegroundService();

				forwardRefreshChannelList(GRNClientActivity.this);

				// arg1 of -1 (0xFFFFFFFF) asks for an immediate reconnect after the teardown.
				if (msg.arg1 == 0xFFFFFFFF) {

					refreshChannel();
				}

				break;

			case 1009:

				Log.d("GRNClientActivity", "EVT_CONNECT_FAILED");

				forwardStartPttService(GRNClientActivity.this);

				clientItem = (FRNMap) msg.obj;

                getMapList(GRNClientActivity.this).clear();
				getVoiceEngine(GRNClientActivity.this).notifyDataSetChanged();
				getStatusTextView(GRNClientActivity.this).setText("");
				getStatusTextView(GRNClientActivity.this).setBackgroundColor(0xFF3A3A3A);
				getChannelTextView(GRNClientActivity.this).setText("");
				getEnlargedButton(GRNClientActivity.this).setVisibility(View.INVISIBLE);

				boolean autoConnect = false;

				String errorText2;

				int limit = 0;

				if (clientItem != null) {

					if (clientItem.get("EX") == null) {

						errorText2 = "" + clientItem.get("AL");

						if ("DUPL".equals(clientItem.get("AL")) || "BLOCK".equals(clientItem.get("AL"))) {

							limit = 5;

							// The count is checked before it is incremented. With limit 5, counts
							// 0 to 3 retry and count 4 gives up, so the warning reads "(5/5)" on
							// the last failure.
							if (getRetryCount(GRNClientActivity.this) + 1 < limit) {

								autoConnect = true;

							} else {

								// Only BLOCK drops the connection and resets the default channel
								// to "Test" after the last retry. DUPL just stops retrying.
								if ("BLOCK".equals(clientItem.get("AL"))) { 

									setPttActive(GRNClientActivity.this, false);

									doDisconnect2();

									SharedPreferences.Editor editor2 = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();

									editor2.putString("prefDefaultChannel", "Test");
									editor2.commit();
								}
							}
						}

						incrementRetryCount(GRNClientActivity.this);

					} else {

						errorText2 = "" + clientItem.get("EX");

						// "PORT ERR" never retries and does not raise the retry count.
						if (!"PORT ERR".equals(errorText2)) {

							String s = prefs.getString("prefConnectionAttempts", "10");
							// "∞" becomes 999, which also hides the "/limit" part of the warning.
							// Any other value that is not a number makes parseInt throw.
							limit = s.equals("\u221e") ? 999 : Integer.parseInt(s);

							if (getRetryCount(GRNClientActivity.this) + 1 < limit) {

								autoConnect = true;
							}

							incrementRetryCount(GRNClientActivity.this);
						}
					}

				} else {

					// A failure without details resets the count, so the warning shows no
					// "(n/limit)".
					errorText2 = getAppResources(GRNClientActivity.this).getString(R.string.connectStatus_text);

					setRetryCount(GRNClientActivity.this, 0);
				}

				if (getRetryCount(GRNClientActivity.this) > 0) {

					getWarningText(GRNClientActivity.this).setText(getAppResources(GRNClientActivity.this).getText(R.string.toast_error_connection_failed) + " " + errorText2 + "(" + getRetryCount(GRNClientActivity.this) + (limit != 999 ? "/" + limit : "") + ")");

				} else {

					getWarningText(GRNClientActivity.this).setText(getAppResources(GRNClientActivity.this).getText(R.string.toast_error_connection_failed) + " " + errorText2);
				}

				// Reconnects only when the failure allows a retry and auto-connect is on.
				// Otherwise the count is reset, so the next manual attempt starts from zero.
				if (autoConnect && isAutoConnect(GRNClientActivity.this)) {

					refreshChannel();

				} else {

					connectionState = 0;
					setRetryCount(GRNClientActivity.this, 0);
				}

                String channelMessage = clientItem != null ? clientItem.get("MT") : null;

                // Only a non-blank message text is shown.
                if (channelMessage != null && !channelMessage.trim().isEmpty()) {

                    showChannelMessage(b.getString("channel"), channelMessage);
                }

				break;

			case 1003:

                forwardUpdateMapList(GRNClientActivity.this, (ArrayList<FRNMap>) msg.obj);

				setFocusMode(GRNClientActivity.this, msg.arg1);

				getChannelTextView(GRNClientActivity.this).setText("" + ((ArrayList<FRNMap>) msg.obj).size());

				// arg2 of -1 leaves the PTT button and defaultStatus as they are.
				if (msg.arg2 != 0xFFFFFFFF) {

					defaultStatus = msg.arg2;

					if (msg.arg2 == 0) {

						getPttButton(GRNClientActivity.this).setColorFilter(getReadyFilter());
						// Enabled only when neither VOX nor the disabled-PTT preference is set.
						getPttButton(GRNClientActivity.this).setEnabled(!prefs.getBoolean("prefVOXEnabled", false) && !prefs.getBoolean("prefPTTButtonDisabled", false));

					} else {

						getPttButton(GRNClientActivity.this).setColorFilter(getInactiveFilter());
						getPttButton(GRNClientActivity.this).setEnabled(false);
					}
				}

				break;

			case 1004:

				getChannelList(GRNClientActivity.this).clear();
				
				if (msg.obj != null) {

					ArrayList<String> newList = (ArrayList<String>) msg.obj;
					getChannelList(GRNClientActivity.this).addAll(newList);
					
					if (newList != null && newList.size() > 0) {
						
						boolean found = false;
						
						// This local shadows the channelName field.
						for (String channelName : (ArrayList<String>) msg.obj) {
							
							// Case-insensitive match. If the current channel is no longer listed,
							// it falls back to "Test".
							if (channelName.equalsIgnoreCase(getUserName(GRNClientActivity.this))) {
								
								found = true;
								break;
							}
						}
						
						if (!found) {
							
							setUserName(GRNClientActivity.this, "Test");
							getWarningText(GRNClientActivity.this).setText(String.format("%s:%d, %s", getCallsign(GRNClientActivity.this), getLayoutMode(GRNClientActivity.this), getUserName(GRNClientActivity.this)));
						}
					}
				}

				break;

			case 1005:

				FRNMap msgFrom = (FRNMap) b.getParcelable("from");
				String msgBody = b.getString("body");
				boolean msgBroadcast = b.getBoolean("broadcast");

                showChannelMessage(String.format("%s message from %s", msgBroadcast ? "Broadcast" : "Personal", msgFrom.get("ON")), msgBody);

				if (!isPttPressed(GRNClientActivity.this)) {

					getEnlargedButton(GRNClientActivity.this).setVisibility(View.VISIBLE);
				}

				forwardStartPttService(GRNClientActivity.this);

				break;

			case 1006:

				if (msg.obj == null) {

					resetState(GRNClientActivity.this);
					getStatusTextView(GRNClientActivity.this).setText(getDateFormat(GRNClientActivity.this).format(new Date()) + " " + getCurrentChannel(GRNClientActivity.this) + " - " + getDownloadRetries(GRNClientActivity.this) + "s");
					getStatusTextView(GRNClientActivity.this).setBackgroundColor(0xFF3A3A3A);

					if (defaultStatus == 0) {

						getPttButton(GRNClientActivity.this).setColorFilter(getReadyFilter());
						getPttButton(GRNClientActivity.this).setEnabled(!prefs.getBoolean("prefVOXEnabled", false) && !prefs.getBoolean("prefPTTButtonDisabled", false));
					}
					setFocusMode(GRNClientActivity.this, 0);
					setCurrentChannel(GRNClientActivity.this, "");

					if (prefs.getBoolean("prefEotRec", false)) {

						// Statuses 2 and 7 get no end-of-transmission sound on receive.
						if (defaultStatus != 2 && defaultStatus != 7) {

							// The Handler is bound to this thread's looper. The Thread object is
							// used only as a Runnable and is never started, so run() executes here
							// after 100 ms.
							Handler handler = new Handler();
							handler.postDelayed(new Thread() {

								@Override
								public void run() {

									forwardApplyVolumeLevel(GRNClientActivity.this, 1);
								}
							}, 100);
						}
					}

				} else {

					// The incoming callsign is copied once and reused for the status text and the
					// current channel.
					String recCall = new String(((FRNMap) msg.obj).get("ON"));

					setFocusMode(GRNClientActivity.this, msg.arg1);
					setCurrentChannel(GRNClientActivity.this, new String(recCall));
					getStatusTextView(GRNClientActivity.this).setText(recCall);
					getStatusTextView(GRNClientActivity.this).setBackgroundColor(0xFF1A811F);

					getPttButton(GRNClientActivity.this).setColorFilter(getInactiveFilter());
					getPttButton(GRNClientActivity.this).setEnabled(false);
					relayClearState(GRNClientActivity.this);
					forwardStartPttService(GRNClientActivity.this);
				}

				break;

			case 1007:

				String sql = String.format("%s, %s", prefs.getString("prefCallsign", ""), prefs.getString("prefName", ""));
				transmitting = true;

				getStatusTextView(GRNClientActivity.this).setText(sql);
				getStatusTextView(GRNClientActivity.this).setBackgroundColor(0xFFDF0701);
				getPttButton(GRNClientActivity.this).setColorFilter(getTransmitFilter());

				setFocusMode(GRNClientActivity.this, msg.arg1);
				setCurrentChannel(GRNClientActivity.this, new String(sql));
				relayClearState(GRNClientActivity.this);
				relayResetView(GRNClientActivity.this);

				initTalkMode();

				break;

			case 1008:

				resetState(GRNClientActivity.this);
				transmitting = false;
				getStatusTextView(GRNClientActivity.this).setText(getDateFormat(GRNClientActivity.this).format(new Date()) + " " + getCurrentChannel(GRNClientActivity.this) + " - " + getDownloadRetries(GRNClientActivity.this) + "s");
				getStatusTextView(GRNClientActivity.this).setBackgroundColor(0xFF3A3A3A);
				getPttButton(GRNClientActivity.this).setColorFilter(getReadyFilter());

				setFocusMode(GRNClientActivity.this, 0);
				setCurrentChannel(GRNClientActivity.this, "");
				getStatusLabel(GRNClientActivity.this).setText("");
				relayResetView(GRNClientActivity.this);

				initTalkMode();


				if (prefs.getBoolean("prefEotTran", false)) {

					Handler handler = new Handler();

					handler.postDelayed(new Thread() {
						@Override
						public void run() {

							forwardApplyVolumeLevel(GRNClientActivity.this, 2);
						}
					}, 100);
				}

				break;

			case 1010:

				Log.d("GRNClientActivity", "EVT_VOX " + msg.arg1);

				// arg1 of 1 stops audio. Any other value stops talking.
				if (msg.arg1 == 1) {

					GRNClientActivity.this.sendStopAudio();
				} else {

					GRNClientActivity.this.sendStopTalk();
				}

				break;

			case 1011:

				if (msg.arg1 == 1) {

					getStatusLabel(GRNClientActivity.this).setText(getAppResources(GRNClientActivity.this).getText(R.string.toast_warn_message_input_overload));

				} else {

					getStatusLabel(GRNClientActivity.this).setText("");
				}

				break;

			default:

				break;
			}
		}
	}
}
