/*
 * Main screen of a push-to-talk voice client. It starts and binds ClientService, sends it numbered
 * Message requests through serviceMessenger (login, disconnect, status, start and stop talk, mute,
 * unmute), and receives numbered events in MessageHandler, which updates the client list, status
 * line and PTT button. Shared fields such as connectionState (0 offline, 1 connecting, 2
 * connected), transmitting, defaultStatus and talkerPosition tie the handlers together, and the
 * hardware-key, media-button and headset PTT paths each require connectionState 2 and
 * defaultStatus 0. Background tasks read or create an installation id file, ask a license server
 * over a socket, check the latest release over HTTPS, and can download and launch an update APK.
 * The many public static accessors read or write the activity's fields and are what the inner and
 * anonymous classes call.
 */
package de.caldetor.android;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.AudioManager;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.media.session.MediaSessionCompat;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Xml;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import de.caldetor.android.misc.FRNMap;
import de.caldetor.android.services.ClientService;
import de.caldetor.android.services.ForegroundService;
import de.caldetor.tritonus.AdminAccess;
import de.caldetor.tritonus.AppLogger;
import de.caldetor.tritonus.BeepTone;
import de.caldetor.tritonus.BinaryEncoder;
import de.caldetor.tritonus.ClientSession;
import de.caldetor.tritonus.ColorFilterEncoder;
import de.caldetor.tritonus.InputPatterns;
import de.caldetor.tritonus.License;
import de.caldetor.tritonus.StringDecoder;
import de.caldetor.tritonus.TextEncoder;
import de.caldetor.tritonus.UrlBuilder;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import javax.net.ssl.HttpsURLConnection;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The app main view
 */
public class GRNClientActivity extends AppCompatActivity {

    /**
     * Tints are applied to pttButton with SRC_ATOP, so only the drawn pixels of the button image
     * take the colour and transparent areas stay clear; greyFilter marks a disabled button in the
     * event handlers.
     */
    public static final PorterDuffColorFilter greyFilter = new PorterDuffColorFilter(-4144960, PorterDuff.Mode.SRC_ATOP);
    /**
     * blueFilter marks a PTT button that is usable again, set when a transmission ends or the
     * talker line clears while the status is 0.
     */
    public static final PorterDuffColorFilter blueFilter = new PorterDuffColorFilter(-15040225, PorterDuff.Mode.SRC_ATOP);
    /**
     * redFilter marks the button while this client itself transmits, set by the
     * own-transmission-start event 1007.
     */
    public static final PorterDuffColorFilter redFilter = new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP);

    /**
     * Filled by requestAudioFocus in onCreate; releaseAudioFocus dereferences it, so focus has to
     * be requested before it is abandoned.
     */
    public AudioManager audioManager;
    /**
     * Intent of the foreground service, built by startFgndService; it stays null until the first
     * start, which is what stopForegroundService checks before calling stopService.
     */
    public Intent serviceIntent = null;
    /**
     * Set true by the connected event 1001 and false when a BLOCK login has used up its retries in
     * event 1009.
     */
    public boolean pttActive;
    public BluetoothAdapter bluetoothAdapter;
    /**
     * First device in the headset proxy's connected list, chosen by connectBluetoothHeadset; null
     * when the proxy has no connected device or has disconnected.
     */
    public BluetoothDevice bluetoothDevice;
    /**
     * Headset profile proxy handed over by headsetServiceListener; null before the proxy connects
     * and again after onServiceDisconnected, which the vendor-event receiver checks before
     * steering voice recognition.
     */
    public BluetoothHeadset bluetoothHeadset;
    /**
     * Acquired in onCreate and released in onDestroy on every destroy, not only when finishing, so
     * each recreation of the activity holds exactly one acquisition at a time.
     */
    public PowerManager.WakeLock wakeLock;
    /**
     * Marked reference counted in onCreate, so every acquire needs its own release; onDestroy
     * releases once for the one acquire in onCreate.
     */
    public WifiManager.WifiLock wifiLock;
    /**
     * Created by initMediaSession with FLAG_HANDLES_MEDIA_BUTTONS so headset hook and play keys
     * reach its callback; released only when the activity finishes.
     */
    public MediaSessionCompat mediaSession;
    /**
     * Name shown in the status line with the elapsed seconds; set to the talker's "ON" value or to
     * this client's own "callsign, name", and cleared to "" when the talk ends or the client
     * disconnects.
     */
    public String talkerName;

    /**
     * When true, muting a client first opens showCommentDialog; the connected event sets it only
     * when the server version part compares equal to 4.6.0, and disconnects reset it.
     */
    public boolean commentRequired = false;
    /**
     * Channel names from the last channel-list event 1004; showChannelDialog lists them and
     * ChannelSelectListener indexes the same list by the tapped position.
     */
    public ArrayList<String> channelList = new ArrayList<>();
    /**
     * Adapter over clientItems; updateClientList replaces it with a new instance on every
     * client-list event, so other code must read the field again instead of keeping an old
     * reference.
     */
    public AdminAccess channelAdapter;
    public ListView channelView;

    /**
     * Repeating one-second timer that counts elapsedSeconds while someone talks; startElapsedTimer
     * creates it only when it is null and stopElapsedTimer nulls it again.
     */
    public Timer elapsedTimer;
    public TimerTask elapsedTimerTask;
    public TextView voxModeText;
    public TextView callsignText;
    public TextView overloadLabel;

    /**
     * One-shot timer that dims the window 15 s after applyKeepScreenOn when keep-screen-on is
     * enabled; stopPollTimer cancels and nulls it so the next start can schedule a fresh one.
     */
    public Timer pollTimer;
    public TimerTask pollTimerTask;
    public Timer statusTimer;
    public TimerTask statusTimerTask;

    /**
     * clientId holds the device name from getDeviceName, appName the app_name string, and
     * appVersion the package version padded in onCreate to at least three parts.
     */
    public String clientId, appName, appVersion;
    public boolean voxActive;

    public String serverHost;

    /**
     * Created while the activity is constructed, so it runs on the main looper;
     * ClientServiceConnection hands it to the service as replyTo, and every event arrives through
     * it.
     */
    public Handler messageHandler = new MessageHandler();

    public ImageButton pttButton;
    public ImageButton messageButton;
    public ImageButton favoriteButton;
    /**
     * True while the messaging activity started with request code 1234 is open; event 1005 then
     * leaves the message button hidden.
     */
    public boolean messagingOpen;
    public TextView clientCountText;
    /**
     * True from the own-transmission-start event 1007 until event 1008, event 1002 or
     * ensureDisconnect; handlePttPressed reads it to decide between start and stop talk.
     */
    public boolean transmitting = false;

    /**
     * Must be true together with the local retry decision for event 1009 to reconnect; the connect
     * menu, favorites and monitor results set it, and disconnecting while not connected clears it.
     */
    public boolean autoConnect = true;
    public boolean recordingActive;

    public TextView micInfoText;
    /**
     * Becomes true only in onServiceConnected, not when bindService is called, and is cleared on
     * unbind in onStop and onDestroy.
     */
    public boolean serviceBound;

    /**
     * Failed connect attempts; event 1009 compares retryCount + 1 with its limit and resets the
     * count to 0 after a success, a missing error map, or when it stops retrying.
     */
    public int retryCount = 0;

    /**
     * Shared between bindService and unbindService, so onStart and onStop bind and unbind the same
     * connection object.
     */
    public ServiceConnection serviceConnection = new ClientServiceConnection();
    public Intent launchIntent = null;
    /**
     * Messenger of the bound service; every send helper dereferences it, so it must be set by
     * onServiceConnected before a login, status or talk request is sent.
     */
    public Messenger serviceMessenger = null;
	/**
	 * 0 is offline, 1 connecting (set by the connect menu), 2 connected (set by event 1001); many
	 * checks compare against 2 only.
	 */
	public int connectionState = 0;

    /**
     * Holds defaultStatus while audio focus is lost, so regaining focus restores the status the
     * user had chosen.
     */
    public int savedStatus;

    public String installationId;
    public boolean menuOpen;
    /**
     * Set true by connectBluetoothHeadset when a connected headset device is found and false when
     * the headset proxy disconnects.
     */
    public boolean headsetConnected = false;

    /**
     * Client status; only 0 lets PTT work. showStatusDialog treats 5 like 0 and 6 like 1,
     * audio-focus loss switches to 2, and event 1003 can overwrite it from arg2.
     */
    public int defaultStatus = 1;
    public int pendingCount = 0;

    public int serverPort;
    public int lastIndex = -1;
    public String serverVersion;

    /**
     * Rows shown by the client list; updateClientList copies new lists into this same object, and
     * disconnect paths clear it before notifying the adapter.
     */
    public ArrayList<FRNMap> clientItems = new ArrayList<>();

    /**
     * Copy of the RegInProgress preference, taken when showLicenseDialog opens; the dialog's text
     * watcher reads it to decide which button to enable.
     */
    public boolean regInProgress = false;

    /**
     * Formats the "HH:mm" prefix of the last-talker line written when a transmission ends.
     */
    public SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
    /**
     * Last non-zero window brightness, recorded by onWindowAttributesChanged; applyKeepScreenOn
     * puts it back after the poll timer has dimmed the window to 0.
     */
    public float screenBrightness = 1.0F;

    /**
     * Hex digest over this package's signing certificates, computed in onCreate, compared against
     * the expected value there and sent as the <D> field of the license request.
     */
    public String audioSource = null;
    public String lastStoredStatus = null;
    /**
     * Hex digest of the installed APK file from computeApkChecksum, sent as the <E> field of the
     * license request.
     */
    public String lastNotice = null;
    public ClientSession activeSession = null;
    public boolean updatePending = false;
    public Resources appResources = null;

    /**
     * Fixed file in the public Downloads folder; downloadUpdate deletes any file already there
     * before enqueuing a new download to the same place.
     */
    public String apkPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + File.separator + "GRNClientX-update.apk";
    /**
     * File Uri for apkPath, used as the DownloadManager destination and as the installer data
     * below Android 7.
     */
    public Uri updateFileUri = Uri.parse("file://" + apkPath);
    /**
     * FileProvider gives a content Uri for the same file under the
     * "de.caldetor.android.provider" authority. The file Uri above is only used to get the
     * path back.
     * onCreate computes it, once the activity has a context.
     */
    public Uri apkContentUri;
    /**
     * Created on the first downloadUpdate call; later calls reuse it to remove the previous
     * download before enqueuing a new one.
     */
    public DownloadManager downloadManager = null;
    /**
     * Id returned by enqueue; the completion receiver queries the download's status with it, and
     * onDestroy removes that download when finishing.
     */
    public long downloadId = -1L;
    public BroadcastReceiver downloadReceiver = null;
    /**
     * Set in onCreate when logging is switched on at level "Debug"; dispatchKeyEvent then shows
     * each first key press as a toast with the event text.
     */
    public boolean debugKeys = false;

    // Button tints
    public static final PorterDuffColorFilter grayFilter =
            new PorterDuffColorFilter(0xFFC0C0C0, PorterDuff.Mode.SRC_ATOP);
    /**
     * Tint that ensureDisconnect puts on the PTT button when it ends an own transmission.
     */
    public static final PorterDuffColorFilter greenActiveFilter =
            new PorterDuffColorFilter(-15040225, PorterDuff.Mode.SRC_ATOP);
    private final static int CON_STATE_OFFLINE = 0;
    private final static int CON_STATE_GROUP = 2;
    private static final int LICENSE_STATUS_REVOKED = 2;
    /**
     * Offset between the stored gain index and dB: index 0 means -14 dB and index 14 means 0 dB,
     * as used by migrateMicGainPref and applyMicSettings.
     */
    private static final int MIC_MIN_GAIN_DB = -14;
    public ListView sdrClientListView;
    /**
     * Set once the PTT button's original padding has been copied into the four lastValid* fields,
     * so later layout passes do not overwrite it with enlarged padding.
     */
    public boolean paddingSaved;
    public TimerTask primaryTimerTask;
    public TimerTask secondaryTimerTask;
    public ImageButton statusButton;
    public ImageButton channelButton;
    public int channelReconnectCount = 0;
    /**
     * These four hold the PTT button's original left, top, right and bottom padding, captured
     * after the first layout and restored by updatePttLayout for the normal and default sizes.
     */
    public int lastValidChannelId = -1;
    public int lastValidStatusId = -1;
    public int lastValidDefaultStatusId = -1;
    public int lastValidUserId = -1;
    /**
     * True when the connected server's version text contains the marker the connected event looks
     * for; only then is commentRequired decided from the version number.
     */
    public boolean jfrnServer = false;
    public SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
    public float currentScreenBrightness = 1.0F;
    public String screenBrightnessIdent = null;
    public String nationToCheck = null;
    /**
     * Same Resources object as resources, res and appResources, all four assigned together in
     * onCreate.
     */
    public Resources r = null;

    private static final String TAG = "GRNClientActivity";

    /**
     * Intent for ClientService built in onStart or onRestart when not bound; onDestroy passes the
     * same intent to stopService.
     */
    public Intent pendingIntent = null;

    /**
     * Installation id read from or written to the data file by ensureInstallationId; null until
     * that succeeds. getLastVersion returns this value and the license requests send it as <A>.
     */
    public String clientUuid = null;

    public String lastMessage;
    public Resources res = null;

    public boolean register = false;

	// constants
	private static final int PERMISSION_ID_FOR_RECORD_AUDIO = 4711;
	/**
	 * Same value as MAIN_ACTIVITY_STORAGE_REQUEST, so the answer to downloadUpdate's permission
	 * request is handled by the storage branch of onRequestPermissionsResult.
	 */
	private static final int PERMISSION_ID_FOR_DOWNLOAD = 4712;

	// Tag for log file filtering
	private static final String LOG_TAG = "GRNClientActivity";

	// PTT button tint when disabled
	public static final PorterDuffColorFilter darkTintFilter = new PorterDuffColorFilter(-4144960, PorterDuff.Mode.SRC_ATOP);
	// PTT button tint when enabled
	public static final PorterDuffColorFilter activeFilter = new PorterDuffColorFilter(-15040225, PorterDuff.Mode.SRC_ATOP);

	// own fields
	public int talkerPosition = 0; // nobody talking

	public int clientMode = 0;

	public int selectedPosition = -1;
	public int previousPosition = -1;

	// the line that shows who is talking (view nowTalking)
	public TextView statusTextView;

	// channel text
	public String channelName;

	public boolean layoutInitialized;

	// application resources
	public Resources resources = null;

	// end of transmission timer
	public Timer timeoutTimer;

	/** end of transmission warning task */
	public TimerTask eotTask;

	/** end of transmission PTT task */
	public TimerTask disconnectTask;

	// seconds counted by the elapsed timer
	public int elapsedSeconds = 0;

    /**
     * Channel stored when the monitor activity returns one of its placeholder channel texts.
     */
    private static final String DEFAULT_CHANNEL = "Test";
    /**
     * Fixed replies of the license server; handleLicenseResponse maps each to a status, and any
     * other reply is treated as an encoded, compressed license XML document.
     */
    private static final String ERROR = "ERROR";
    private static final String LICSRV_UNAVAILABLE = "LICSRV_UNAVAILABLE";
    private static final String REJECTED = "REJECTED";
    private static final String UNKNOWN = "UNKNOWN";
    /**
     * Preference keys of a user-defined PTT key; dispatchKeyEvent treats a key as PTT only when
     * key code, device id and scan code all match the stored values.
     */
    private static final String PREFKEYCODE = "PrefKeyCode";
    private static final String PREFSCANCODE = "PrefScanCode";
    private static final String PREFDEVICEID = "PrefDeviceId";

    public ListView userList;
    public boolean initialized;
    public String currentServer;
    public TimerTask timeoutTask;
    public boolean voxEnabled = false;
    public ArrayList<FRNMap> frnMaps = new ArrayList<>();
    /**
     * Parsed or temporary license; null when no license is known, and showLicenseDialog shows its
     * real name and e-mail only when it is set.
     */
    public License license = null;

	public Timer eotTimer;
	public String serverName;
	/**
	 * Holds the channel name reported by the connected event, not a person's name; event 1004
	 * compares it with the channel list and replaces it with "Test" when it is missing.
	 */
	public String userName;
	public String statusText;
	public String errorText = null;

	/**
	 * MAIN_ACTIVITY_MIC_REQUEST equals PERMISSION_ID_FOR_RECORD_AUDIO, so both name the same
	 * branch of onRequestPermissionsResult.
	 */
	public static final int MAIN_ACTIVITY_MIC_REQUEST= 4711;
	public static final int MAIN_ACTIVITY_STORAGE_REQUEST= 4712;
	public static final int MAIN_ACTIVITY_BOTH_REQUEST= 4713;

	/**
	 * Values of connectionState used by onPrepareOptionsMenu; the in-between value 1 means a login
	 * is in progress.
	 */
	public static final int STATE_NOT_CONNECTED_NOT_TALKING= 0;
	public static final int STATE_CONNECTED_NOT_TALKING= 2;
	/**
	 * handleLicenseResponse also sets 0 for no or rejected license and 2 for a revoked one; menus
	 * treat only 1 as licensed.
	 */
	public int licenseStatus= -1; /* -1 = not checked yet | 1 = licensed */

    public String currentRelease;
	public boolean activityVisible;


    /**
     * Any preference change reapplies PTT size, VOX state and microphone label, whatever key
     * changed, because the key argument is not consulted.
     */
    public SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            callSetEnlargePttFromLib(GRNClientActivity.this, sharedPreferences.getString("prefEnlargePTTButtonVariants", "0"));
            setVoxEnabled(GRNClientActivity.this, sharedPreferences.getBoolean("prefVOXEnabled", false));
            // Reads back the flag stored on the line before, so the VOX label follows
            // prefVOXEnabled.
            setVoxMode(isVoxEnabled(GRNClientActivity.this));

            // prefMicGain2 holds the gain index (dB + 14), which applyMicSettings converts back to
            // dB for the label.
            applyMicSettings(sharedPreferences.getString("prefMicType", "MIC"),
                    sharedPreferences.getBoolean("prefAGCEnabled", false),
                    sharedPreferences.getInt("prefMicGain2", 0),
                    sharedPreferences.getInt("prefNoiseSuppressorCompensation", 0));
        }
    };

    public boolean receiverRegistered = false;

    /**
     * Receives the headset proxy requested by requestBluetoothProfile; other profiles are ignored,
     * and a disconnect clears proxy, device and connected flag together.
     */
    public BluetoothProfile.ServiceListener headsetServiceListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile headset) {
            if (profile == BluetoothProfile.HEADSET) {
                Log.d("GRNClientActivity", " Bluetooth headset service connected");
                bluetoothHeadset = (BluetoothHeadset) headset;
                // Picks the first connected headset device right away so vendor events can steer
                // voice recognition on it.
                connectBluetoothHeadset();
            }
        }

        @Override
        public void onServiceDisconnected(int profile) {
            if (profile == BluetoothProfile.HEADSET) {
                Log.d("GRNClientActivity", "Bluetooth headset service disconnected");
                bluetoothHeadset = null;
                bluetoothDevice = null;
                headsetConnected = false;
            }
        }
    };

    /**
     * Logs connect and disconnect broadcasts and turns vendor headset TALK events into PTT toggles
     * and voice-recognition start or stop.
     */
    public BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                Log.d("GRNClientActivity", "BluetoothDevice action connect: " + action);
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                Log.d("GRNClientActivity", "BluetoothDevice Action disconnect: " + action);
            } else if (BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT.equals(action)) {
                Bundle extras = intent.getExtras();
                // Expects the vendor event to carry an args array whose first element is a String
                // command and, for TALK, an Integer second element.
                Object[] args = (Object[]) extras.get("android.bluetooth.headset.extra.VENDOR_SPECIFIC_HEADSET_EVENT_ARGS");
                for (int i = 0; i < args.length; i++) {
                    Log.d("GRNClientActivity", "Bluetooth headset args[" + i + "]=" + args[i]);
                }

                String cmd = (String) args[0];
                if ("TALK".equals(cmd)) {
                    int ptt = ((Integer) args[1]).intValue(); // 1 = pressed, 0 = released
                    Log.d("GRNClientActivity", "Bluetooth headset ptt " + cmd + " " + ((ptt == 1) ? "pressed" : "released"));

                    // Toggles through handlePttPressed(false): a press while idle starts talking,
                    // any event while transmitting stops it, and a release while idle does
                    // nothing. The false argument leaves the timeout timer untouched.
                    if ((ptt == 1 || transmitting) && connectionState == 2 && defaultStatus == 0) {
                        callSetPttFromLib(GRNClientActivity.this, false);
                    }

                    // A release stops headset voice recognition and a press starts it, so
                    // recognition follows the button. Both calls go through bluetoothHeadset,
                    // which onServiceDisconnected sets to null: then there is no headset to steer.
                    if (bluetoothHeadset == null) return;
                    if (ptt == 0) {
                        // reconnect the headset before stopping voice recognition
                        if (!headsetConnected) {
                            connectBluetoothHeadset();
                        }

                        bluetoothHeadset.stopVoiceRecognition(bluetoothDevice);
                        Log.d("GRNClientActivity", "Bluetooth headset voice recognition stopped");
                    } else { // start voice recognition
                        bluetoothHeadset.startVoiceRecognition(bluetoothDevice);
                        Log.d("GRNClientActivity", "Bluetooth headset voice recognition started");
                    }
                }
            } else {
                Log.d("GRNClientActivity", "BluetoothDevice action ignored: " + action);
            }
        }
    };

    /**
     * Acts only while connected. Any focus change other than AUDIOFOCUS_GAIN stops an own
     * transmission, saves the status and switches to status 2, which disables PTT; a later gain
     * restores the saved status.
     */
    public AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            Log.d("GRNClientActivity", "Audio focus changed: " + String.valueOf(focusChange));

            if (connectionState == 2) {
                if (focusChange != AudioManager.AUDIOFOCUS_GAIN) {
                    Log.d("GRNClientActivity", "Audio focus: no focus");
                    if (defaultStatus == 0 && transmitting) {
                        callSetPttFromLib(GRNClientActivity.this, false);
                    }
                    // Saving before the overwrite matters: with defaultStatus 0, savedStatus
                    // becomes 0 and the status becomes 2; on regained focus the status goes back
                    // to 0.
                    setSavedStatus(GRNClientActivity.this, defaultStatus);
                    defaultStatus = 2;
                } else {
                    Log.d("GRNClientActivity", "Audio focus: focus");
                    // Regaining focus restores the status saved on loss.
                    defaultStatus = getSavedStatus(GRNClientActivity.this);
                }
                // Sends the current status to the service and re-tints and enables or disables the
                // PTT button to match it.
                applyDefaultStatus(defaultStatus);
            }
        }
    };

    // Upper-cases the first letter of every whitespace separated word.
    public static String capitalizeWords(String text) {
        // Null or empty text is returned unchanged.
        if (TextUtils.isEmpty(text)) {
            return text;
        }
        StringBuilder builder = new StringBuilder();
        // Starts true so the first letter is capitalized; a non-letter after whitespace keeps the
        // flag set, so "a 1b" becomes "A 1B". Other letters keep their case.
        boolean capitalizeNext = true;
        for (char c : text.toCharArray()) {
            if (capitalizeNext && Character.isLetter(c)) {
                builder.append(Character.toUpperCase(c));
                capitalizeNext = false;
            } else {
                if (Character.isWhitespace(c)) {
                    capitalizeNext = true;
                }
                builder.append(c);
            }
        }
        return builder.toString();
    }

    /**
     * The static helpers from here each read or write one field, or forward to one instance
     * method, of the given activity; setters return the value they store.
     */
    public static void callSetVoxMode(GRNClientActivity activity, boolean enabled) {
        activity.setVoxMode(enabled);
    }

    public static String getTalkerName(GRNClientActivity activity) {
        return activity.talkerName;
    }

    public static void callApplyMicSettings(GRNClientActivity activity, String micType, boolean agc, int gain, int suppressor) {
        activity.applyMicSettings(micType, agc, gain, suppressor);
    }

    public static String setTalkerName(GRNClientActivity activity, String name) {
        activity.talkerName = name;
        return name;
    }

    public static boolean callIsInvalidName(GRNClientActivity activity, CharSequence name) {
        return activity.isInvalidName(name);
    }

    public static void callSavePreference(GRNClientActivity activity, String key, String value) {
        activity.savePreference(key, value);
    }

    public static String getLastNotice(GRNClientActivity activity) {
        return activity.lastNotice;
    }

    /**
     * Deletes the installation id file from getDataFile, not the downloaded APK.
     */
    public static boolean callDeleteUpdateFile(GRNClientActivity activity) {
        return activity.deleteUpdateFile();
    }

    public static int getLastIndex(GRNClientActivity activity) {
        return activity.lastIndex;
    }

    public static int setLastIndex(GRNClientActivity activity, int index) {
        activity.lastIndex = index;
        return index;
    }

    public static ClientSession setActiveSession(GRNClientActivity activity, ClientSession session) {
        activity.activeSession = session;
        return session;
    }

    /**
     * Returns true only when a new installation id file was written.
     */
    public static boolean callEnsureInstallationId(GRNClientActivity activity) {
        return activity.ensureInstallationId();
    }

    public static Handler getMessageHandler(GRNClientActivity activity) {
        return activity.messageHandler;
    }

    /**
     * Writes the given state to the RegInProgress preference.
     */
    public static void callApplyAgc(GRNClientActivity activity, boolean enabled) {
        activity.applyAgc(enabled);
    }

    public static String getInstallationId(GRNClientActivity activity) {
        return activity.installationId;
    }

    public static void callSetupAudioConfig(GRNClientActivity activity, String first, String second, String third, String fourth) {
        activity.setupAudioConfig(first, second, third, fourth);
    }

    public static int callCompareVersions(GRNClientActivity activity, String versionA, String versionB) {
        return activity.compareVersion(versionA, versionB);
    }

    public static boolean setPttActive(GRNClientActivity activity, boolean active) {
        activity.pttActive = active;
        return active;
    }

    public static String setInstallationId(GRNClientActivity activity, String id) {
        activity.installationId = id;
        return id;
    }

    public static boolean isUpdatePending(GRNClientActivity activity) {
        return activity.updatePending;
    }

    public static ImageButton getFavoriteButton(GRNClientActivity activity) {
        return activity.favoriteButton;
    }

    public static void callSelectFavorite(GRNClientActivity activity, String name) {
        activity.selectFavorite(name);
    }

    public static void callApplyKeepScreenOn(GRNClientActivity activity) {
        activity.applyKeepScreenOn();
    }

    public static String getAppName(GRNClientActivity activity) {
        return activity.appName;
    }

    public static void callStopTimeoutTimer(GRNClientActivity activity) {
        activity.stopTimeoutTimer();
    }

    public static void callDownloadUpdate(GRNClientActivity activity) {
        activity.downloadUpdate();
    }

    public static void callStartTimeoutTimer(GRNClientActivity activity) {
        activity.startTimeoutTimer();
    }

    public static boolean setMenuOpen(GRNClientActivity activity, boolean on) {
        activity.menuOpen = on;
        return on;
    }

    public static ArrayList getClientItems(GRNClientActivity activity) {
        return activity.clientItems;
    }

    public static String getClientId(GRNClientActivity activity) {
        return activity.clientId;
    }

    public static AdminAccess getChannelAdapter(GRNClientActivity activity) {
        return activity.channelAdapter;
    }

    public static String callComputeHash(GRNClientActivity activity, String first, String second, String third) {
        return activity.computeHash(first, second, third);
    }

    public static TextView getVoxModeText(GRNClientActivity activity) {
        return activity.voxModeText;
    }

    public static String getAudioSource(GRNClientActivity activity) {
        return activity.audioSource;
    }

    public static TextView getCallsignText(GRNClientActivity activity) {
        return activity.callsignText;
    }

    public static String getLastStoredStatus(GRNClientActivity activity) {
        return activity.lastStoredStatus;
    }

    public static int getPendingCount(GRNClientActivity activity) {
        return activity.pendingCount;
    }

    public static int getRetryCount(GRNClientActivity activity) {
        return activity.retryCount;
    }

    public static int setPendingCount(GRNClientActivity activity, int count) {
        activity.pendingCount = count;
        return count;
    }

    public static String getAppVersion(GRNClientActivity activity) {
        return activity.appVersion;
    }

    public static int getServerPort(GRNClientActivity activity) {
        return activity.serverPort;
    }

    public static int setRetryCount(GRNClientActivity activity, int count) {
        activity.retryCount = count;
        return count;
    }

    public static String getServerHost(GRNClientActivity activity) {
        return activity.serverHost;
    }

    // returns the value before incrementing
    public static int incrementRetryCount(GRNClientActivity activity) {
        // The post-increment returns the old count, so the caller sees the value before this
        // failure.
        return activity.retryCount++;
    }

    public static String setServerHost(GRNClientActivity activity, String value) {
        activity.serverHost = value;
        return value;
    }

    public static String callGzipCompress(GRNClientActivity activity, String text) {
        return activity.gzipCompress(text);
    }

    public static int setServerPort(GRNClientActivity activity, int port) {
        activity.serverPort = port;
        return port;
    }

    public static void callHandleLicenseResponse(GRNClientActivity activity, String response) {
        activity.handleLicenseResponse(response);
    }

    public static PorterDuffColorFilter getGreyFilter() {
        return greyFilter;
    }

    public static String callBuildChannelLabel(GRNClientActivity activity, String channel) {
        return activity.buildChannelLabel(channel);
    }

    public static ImageButton getPttButton(GRNClientActivity activity) {
        return activity.pttButton;
    }

    public static BluetoothHeadset getBluetoothHeadset(GRNClientActivity activity) {
        return activity.bluetoothHeadset;
    }

    public static TextView getMicInfoText(GRNClientActivity activity) {
        return activity.micInfoText;
    }

    public static BluetoothHeadset setBluetoothHeadset(GRNClientActivity activity, BluetoothHeadset headset) {
        activity.bluetoothHeadset = headset;
        return headset;
    }

    public static void callClearKeepScreenOn(GRNClientActivity activity) {
        activity.clearKeepScreenOn();
    }

    public static void callConnectBluetoothHeadset(GRNClientActivity activity) {
        activity.connectBluetoothHeadset();
    }

    public static void callUpdateClientList(GRNClientActivity activity, ArrayList list) {
        activity.updateClientList(list);
    }

    public static BluetoothDevice getBluetoothDevice(GRNClientActivity activity) {
        return activity.bluetoothDevice;
    }

    public static PorterDuffColorFilter getBlueFilter() {
        return blueFilter;
    }

    public static BluetoothDevice setBluetoothDevice(GRNClientActivity activity, BluetoothDevice device) {
        activity.bluetoothDevice = device;
        return device;
    }

    public static ArrayList getChannelList(GRNClientActivity activity) {
        return activity.channelList;
    }

    public static boolean isHeadsetConnected(GRNClientActivity activity) {
        return activity.headsetConnected;
    }

    public static boolean isMessagingOpen(GRNClientActivity activity) {
        return activity.messagingOpen;
    }

    public static boolean setHeadsetConnected(GRNClientActivity activity, boolean connected) {
        activity.headsetConnected = connected;
        return connected;
    }

    public static SimpleDateFormat getTimeFormat(GRNClientActivity activity) {
        return activity.timeFormat;
    }

    public static long getDownloadId(GRNClientActivity activity) {
        return activity.downloadId;
    }

    public static String getServerVersion(GRNClientActivity activity) {
        return activity.serverVersion;
    }

    public static DownloadManager getDownloadManager(GRNClientActivity activity) {
        return activity.downloadManager;
    }

    public static int getElapsedSeconds(GRNClientActivity activity) {
        return activity.elapsedSeconds;
    }

    public static Uri getApkContentUri(GRNClientActivity activity) {
        return activity.apkContentUri;
    }

    // returns the value before incrementing
    public static int incrementElapsedSeconds(GRNClientActivity activity) {
        return activity.elapsedSeconds++;
    }

    public static boolean setRecordingActive(GRNClientActivity activity, boolean active) {
        activity.recordingActive = active;
        return active;
    }

    public static String setServerVersion(GRNClientActivity activity, String version) {
        activity.serverVersion = version;
        return version;
    }

    public static Uri getUpdateFileUri(GRNClientActivity activity) {
        return activity.updateFileUri;
    }

    public static void callPlayRogerBeep(GRNClientActivity activity, int variant) {
        activity.playRogerBeep(variant);
    }
    public static boolean setVoxEnabled(GRNClientActivity activity, boolean enabled) {
        activity.voxEnabled = enabled;
        return enabled;
    }

    public static boolean isVoxEnabled(GRNClientActivity activity) {
        return activity.voxEnabled;
    }

    public static TextView getStatusTextView(GRNClientActivity activity) {
        return activity.statusTextView;
    }

    public static TextView getClientCountText(GRNClientActivity activity) {
        return activity.clientCountText;
    }

    public static TextView getOverloadLabel(GRNClientActivity activity) {
        return activity.overloadLabel;
    }

    public static ImageButton getMessageButton(GRNClientActivity activity) {
        return activity.messageButton;
    }

    public static String setUserName(GRNClientActivity activity, String name) {
        activity.userName = name;
        return name;
    }

    public static String getUserName(GRNClientActivity activity) {
        return activity.userName;
    }

    public static int setTalkerPosition(GRNClientActivity activity, int position) {
        activity.talkerPosition = position;
        return position;
    }

    public static int getTalkerPosition(GRNClientActivity activity) {
        return activity.talkerPosition;
    }

    public static void callStopElapsedTimer(GRNClientActivity activity) {
        activity.stopElapsedTimer();
    }

    /**
     * Returns clientUuid, the installation id, which the license and registration requests send as
     * their <A> field.
     */
    public static String getLastVersion(GRNClientActivity activity) {
        return activity.clientUuid;
    }

    /**
     * On bind it stores the service's Messenger and sends message code 0 with messageHandler as
     * replyTo, so replies can come back; the send helpers need serviceMessenger, which is null
     * before this and after a disconnect.
     */
    public class ClientServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            serviceMessenger = new Messenger(service);
            serviceBound = true;

            // register the reply handler with the service
            Message message = Message.obtain();
            // Code 0 carries no data, only the replyTo Messenger.
            message.what = 0;
            message.replyTo = new Messenger(messageHandler);
            try {
                serviceMessenger.send(message);
            } catch (RemoteException e) {
                Log.e("GRNClientActivity", e.getClass().getName() + ": " + e.getMessage(), e);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceMessenger = null;
            serviceBound = false;
        }
    }

    /**
     * Stores the tapped channel as prefDefaultChannel and reconnects through refreshChannel.
     */
    public class ChannelSelectListener implements DialogInterface.OnClickListener {
        /**
         * Captured when the listener is built; the tapped index addresses this list, the same one
         * that filled the dialog items.
         */
        public final ArrayList<String> channels = getChannelList(GRNClientActivity.this);

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // store default channel
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(GRNClientActivity.this.getApplicationContext()).edit();
            editor.putString("prefDefaultChannel", channels.get(which).toString());
            // commit writes synchronously, so the new channel is stored before refreshChannel's
            // delayed login reads prefDefaultChannel.
            editor.commit();

            refreshChannel();
        }
    }

    /**
     * Without RECORD_AUDIO a tap requests the permission instead of talking; the answer arrives
     * under MAIN_ACTIVITY_MIC_REQUEST and the user must tap again to talk.
     */
    public class PttClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // check RECORD_AUDIO permission
            if (ContextCompat.checkSelfPermission(GRNClientActivity.this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(GRNClientActivity.this, new String[]{Manifest.permission.RECORD_AUDIO}, MAIN_ACTIVITY_MIC_REQUEST);
            } else {
                // true ties the timeout timer to this toggle: starting talk starts it, stopping
                // talk stops it.
                callSetPttFromLib(GRNClientActivity.this, true);
            }
        }
    }

    /**
     * Captures the PTT button's original padding on the first global layout into the lastValid*
     * fields, so updatePttLayout can restore it after the large variant has changed it.
     */
    public class PaddingLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        @Override
        public void onGlobalLayout() {
            if (!isPaddingSaved(GRNClientActivity.this)) {
                setLastValidChannelIdFromLib(GRNClientActivity.this, getPttButton(GRNClientActivity.this).getPaddingLeft());
                setLastValidStatusIdFromLib(GRNClientActivity.this, getPttButton(GRNClientActivity.this).getPaddingTop());
                setLastValidDefaultStatusIdFromLib(GRNClientActivity.this, getPttButton(GRNClientActivity.this).getPaddingRight());
                setLastValidUserIdFromLib(GRNClientActivity.this, getPttButton(GRNClientActivity.this).getPaddingBottom());
                // Setting the flag makes later layout passes skip the capture, so enlarged padding
                // is never stored as the original.
                setPaddingSaved(GRNClientActivity.this, true);
            }
        }
    }

    /**
     * Stores the chosen index as prefDefaultStatus (as a string), makes it the current status and
     * applies it before closing the dialog.
     */
    public class DefaultStatusClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            SharedPreferences storedValues = PreferenceManager.getDefaultSharedPreferences(GRNClientActivity.this.getApplicationContext());
            SharedPreferences.Editor editor = storedValues.edit();

            // which is the position in the dialog's list, used directly as the status number.
            defaultStatus = which;
            editor.putString("prefDefaultStatus", String.valueOf(which));
            editor.commit();

            applyDefaultStatus(defaultStatus);

            dialog.dismiss();
        }
    }

    /**
     * Stores the chosen default status, applies it and closes the dialog.
     */
    public class DefaultStatusSelectListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(GRNClientActivity.this.getApplicationContext()).edit();

            // The dialog position becomes the status number directly, e.g. the third entry gives
            // status 2.
            GRNClientActivity.this.defaultStatus = whichButton;
            editor.putString("prefDefaultStatus", String.valueOf(whichButton));
            editor.commit();
            GRNClientActivity.this.applyDefaultStatus(GRNClientActivity.this.defaultStatus);

            dialog.dismiss();
        }
    }


    /**
     * Toast shown with the application context, so it survives the activity being hidden.
     */
    public static void callToastFromLib(GRNClientActivity activity, String message, int duration) {
        activity.showToast(message, duration);
    }

    public static void callStartElapsedTimer(GRNClientActivity activity) {
        activity.startElapsedTimer();
    }

    public static int getSavedStatus(GRNClientActivity activity) {
        return activity.savedStatus;
    }

    public static PorterDuffColorFilter getRedFilter() {
        return redFilter;
    }

    /**
     * Returns the value stored, like the other setters.
     */
    public static int setSavedStatus(GRNClientActivity activity, int value) {
        return activity.savedStatus = value;
    }

    public static void callUpdateGuiFromLib(GRNClientActivity activity) {
        activity.updateFavoriteButton();
    }

    public static boolean isPaddingSaved(GRNClientActivity activity) {
        return activity.paddingSaved;
    }

    public static Resources getRFromLib(GRNClientActivity activity) {
        return activity.r;
    }

    public static boolean setPaddingSaved(GRNClientActivity activity, boolean value) {
        return activity.paddingSaved = value;
    }

    public static boolean isAutoConnectFromLib(GRNClientActivity activity) {
        return activity.autoConnect;
    }

    public static int setLastValidChannelIdFromLib(GRNClientActivity activity, int value) {
        return activity.lastValidChannelId = value;
    }

    /**
     * The flag is handlePttPressed's timer switch: true starts or stops the timeout timer together
     * with the transmission.
     */
    public static void callSetPttFromLib(GRNClientActivity activity, boolean isActive) {
        activity.handlePttPressed(isActive);
    }

    public static int setLastValidStatusIdFromLib(GRNClientActivity activity, int value) {
        return activity.lastValidStatusId = value;
    }

    /**
     * Takes the layout variant string "0", "1" or "2" and resizes the PTT button accordingly.
     */
    public static void callSetEnlargePttFromLib(GRNClientActivity activity, String isActive) {
        activity.updatePttLayout(isActive);
    }

    public static int setLastValidDefaultStatusIdFromLib(GRNClientActivity activity, int value) {
        return activity.lastValidDefaultStatusId = value;
    }

    public static boolean isJfrnServer(GRNClientActivity activity) {
        return activity.jfrnServer;
    }

    public static int setLastValidUserIdFromLib(GRNClientActivity activity, int value) {
        return activity.lastValidUserId = value;
    }

    public static boolean setJfrnServer(GRNClientActivity activity, boolean value) {
        return activity.jfrnServer = value;
    }

    public static boolean isCommentRequired(GRNClientActivity activity) {
        return activity.commentRequired;
    }

    public static TextView getCallsignTxtFromLib(GRNClientActivity activity) {
        return activity.callsignText;
    }

    public static boolean setCommentRequired(GRNClientActivity activity, boolean value) {
        return activity.commentRequired = value;
    }

    /**
     * Builds the microphone label. Example: VOICE_COMMUNICATION with suppressor, echo canceller
     * and AGC available, AGC on, stored gain 20 and multiplier 2 gives "VMIC NB|EC|AGC,+6dB,2x";
     * plain MIC with stored gain 14 gives an empty label.
     */
    public final void applyMicSettings(String mode, boolean stateEnabled, int micGain, int micMult) {
        StringBuffer ip = new StringBuffer();
        micGain = micGain + MIC_MIN_GAIN_DB; // stored gain is offset by 14 dB
        // Counts effects appended so far, so the first effect follows a space and later ones a
        // bar.
        int hwFxCount = 0;
        // the multiplier is only shown for the voice communication source
        int shownMult = 0;

        // Only this source lists hardware effects and a multiplier; other sources show just the
        // gain.
        if ("VOICE_COMMUNICATION".equals(mode)) {
            ip.append("VMIC");
            if (NoiseSuppressor.isAvailable()) {
                ip.append(" ");
                ip.append("NB");
                hwFxCount = 1;
            } else {
                // Without a noise suppressor the compensation multiplier is dropped, so it is
                // neither shown nor triggers the comma below.
                micMult = 0;
            }

            if (AcousticEchoCanceler.isAvailable()) {
                if (hwFxCount == 0) {
                    ip.append(" ");
                } else {
                    ip.append("|");
                }
                ip.append("EC");
                hwFxCount++;
            }

            // AGC is listed only when the device offers it and the user enabled it.
            if (AutomaticGainControl.isAvailable() && stateEnabled) {
                if (hwFxCount == 0) {
                    ip.append(" ");
                } else {
                    ip.append("|");
                }
                ip.append("AGC");
            }

            // A comma separates the effect list from the gain or multiplier part only when such a
            // part follows.
            if (micGain != 0 || micMult != 0) {
                ip.append(",");
            }

            shownMult = micMult;
        }

        // 0 dB is left out; positive gains get an explicit plus sign, negative ones keep their
        // minus.
        if (micGain != 0) {
            if (micGain > 0) {
                ip.append("+");
            }
            ip.append(micGain + "dB");

            if (shownMult != 0) {
                ip.append(",");
            }
        }

        // shownMult stays 0 for sources other than voice communication, so the multiplier is shown
        // only there.
        if (shownMult != 0) {
            ip.append(shownMult + "x");
        }

        micInfoText.setText(ip);
    }

    public final void setVoxMode(boolean enabled) {
        voxModeText.setText((enabled) ? "VOX" : "");
    }

    /**
     * Converts the old string prefMicGain into the integer prefMicGain2 holding dB + 14 and
     * removes the old key. Examples: "6dB" or "6 dB" becomes 20, "abc" becomes 14. onCreate runs
     * this before it reads prefMicGain2.
     */
    public final void migrateMicGainPref() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();

        // String
        String prefMicGain = prefs.getString("prefMicGain", null);
        // Ensure 'prefMicGain' key is of type integer
        if (prefMicGain != null) {
            // Strips the unit: "6 dB" becomes "6"; "dB" alone becomes "", which the second pass
            // cannot parse and so stores 14.
            if (prefMicGain.endsWith("dB") == true) {
                editor.putString(
                        "prefMicGain",
                        prefMicGain
                                .substring(0, prefMicGain.indexOf("dB"))
                                .trim());
                editor.commit();
            } else {
                // A value that is neither "...dB" nor an integer is normalised to "0", so the
                // second pass stores 14 (0 dB).
                try {
                    Integer.parseInt(prefMicGain);
                } catch (NumberFormatException exp) {
                    editor.putString("prefMicGain", "0");
                    editor.commit();
                }
            }
        }

        // Integer
        prefMicGain = prefs.getString("prefMicGain", null);
        // Reads back the committed value; any parse failure here still ends with 14 and with the
        // old key removed.
        if (prefMicGain != null) {
            try {
                int dB = Integer.parseInt(prefMicGain);
                editor.putInt("prefMicGain2", dB - MIC_MIN_GAIN_DB);
                editor.remove("prefMicGain");
                editor.commit();
            } catch (NumberFormatException exp) {
                // 0 - (-14) = 14, the index meaning 0 dB.
                editor.putInt("prefMicGain2", 0 - MIC_MIN_GAIN_DB);
                editor.remove("prefMicGain");
                editor.commit();
            }
        }
    }

    /**
     * apply writes asynchronously, but SharedPreferences updates its in-memory copy at once, so
     * isRegistrationInProgress sees the new value immediately.
     */
    public final void applyAgc(boolean state) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
        // set registration-in-progress flag
        editor.putBoolean("RegInProgress", state);
        editor.apply();
    }

    // Builds a short code from two characters of each '-'-separated token.
    public final String buildChannelLabel(String key) {
        // Sent as the <L> field of a registration with the installation id as key. Example
        // "ab-cd": "ab" sums 97+98=195, 195 % 2 = 1, giving "b"+"b"; "cd" sums 199, index 1,
        // giving "d"+"c"; result "bbdc".
        StringBuffer buf = new StringBuffer();
        // StringTokenizer skips empty tokens, so each token has a length of at least 1 and the
        // modulo below is defined.
        StringTokenizer tk = new StringTokenizer(key, "-");
        int index = 0;
        while (tk.hasMoreTokens()) {
            String token = tk.nextToken();
            index++;

            // The sum uses the bytes of the default charset while the modulo uses the character
            // length, so i always falls inside the token for single-byte text.
            byte[] b_array = token.getBytes();
            int len = token.length();
            int sum = 0;
            for (byte b : b_array) {
                sum = sum + (int) b;
            }
            int i = sum % len;

            // Odd-numbered tokens contribute their last character then character i; even-numbered
            // tokens contribute character i then their first character.
            if (index % 2 == 0) {
                buf.append(token.substring(i, i + 1));
                buf.append(token.substring(0, 1));
            } else {
                buf.append(token.substring(len - 1, len));
                buf.append(token.substring(i, i + 1));
            }
        }
        return buf.toString();
    }

    /**
     * Non-cancelable alert whose only button closes the task; onCreate shows it when the
     * signing-certificate digest differs from the expected value.
     */
    public void showIllegalVersionDialog() {
        new AlertDialog.Builder(this)
                .setTitle(r.getString(R.string.androidIllegalVersion_title))
                .setMessage(r.getString(R.string.androidIllegalVersion_message))
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(r.getString(R.string.androidIllegalVersion_btn_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Handler handler = new Handler();
                        // The Thread object is only used as a Runnable posted to the main Handler
                        // and is never started, so finishAndRemoveTask runs on the main thread 500
                        // ms after the tap.
                        Thread r = new Thread() {
                            public void run() {
                                finishAndRemoveTask();
                            }
                        };
                        handler.postDelayed(r, 500);
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Returns the lowercase hex digest of "[a, b],[c]" in UTF-8, two digits per byte; any null
     * argument gives "n/a", and a missing digest algorithm gives an empty string.
     */
    public final String computeHash(String a, String b, String c) {
        if (a != null && b != null && c != null) {
            StringBuilder returnVal = new StringBuilder();
            StringDecoder gck = new StringDecoder();
            // Example: a "X", b "Y", c "Z" are hashed as the text "[X, Y],[Z]".
            String input = "[" + a + ", " + b + "],[" + c + "]";

            try {
                MessageDigest md = MessageDigest.getInstance(gck.decode(""));
                md.update(input.getBytes(StandardCharsets.UTF_8));
                for (byte b2 : md.digest()) {
                    returnVal.append(String.format("%02x", b2));
                }
            } catch (NoSuchAlgorithmException e) {
                Log.e("GRNClientActivity", e.getClass().getName() + ": " + e.getMessage(), e);
            }
            return returnVal.toString();
        } else {
            return "n/a";
        }
    }

    /**
     * Same closing pattern as showIllegalVersionDialog; the message adds the release name and the
     * actual and expected SDK numbers.
     */
    public void showVersionNotSupported(String androidVersionName, int androidSDKVersion, int expectedSDKVersion) {
        new AlertDialog.Builder(this)
                .setTitle(r.getString(R.string.androidVersionNotSupported_title))
                .setMessage(r.getString(R.string.androidVersionNotSupported_message) + "\n" + "Android V" + androidVersionName + " (SDK " + androidSDKVersion + " vs. " + expectedSDKVersion + ")")
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(r.getString(R.string.androidVersionNotSupported_btn_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Handler handler = new Handler();
                        Thread r = new Thread() {
                            public void run() {
                                finishAndRemoveTask();
                            }
                        };
                        handler.postDelayed(r, 500);
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Forces the offline state: ends an own transmission and its talk display, tells the service
     * to disconnect, then clears the list and disables PTT.
     */
    public final void ensureDisconnect() {
        if (connectionState == CON_STATE_GROUP && transmitting == true) {
            Log.d("GRNClientActivity", "########## __EnsureDisconnect(), stop TX");
            // Only sent while connected and transmitting, so the service is not asked to stop a
            // transmission that is not running.
            sendStopTalk();
            transmitting = false;
            statusTextView.setText("");
            statusTextView.setBackgroundColor(Color.GRAY);
            overloadLabel.setText("");
            pttButton.setColorFilter(greenActiveFilter);
            talkerPosition = 0;
            talkerName = "";
        }
        // The start and stop pair leaves no timeout timer behind: start creates one only when none
        // exists, and stop cancels whatever exists.
        startTimeoutTimer();
        stopTimeoutTimer();
        Log.d("GRNClientActivity", "########## __EnsureDisconnect(), force disconnect");
        // doDisconnect sends only while connectionState is 2, so it must run before the state is
        // set to offline below.
        doDisconnect();
        connectionState = CON_STATE_OFFLINE;
        clientItems.clear();
        channelAdapter.notifyDataSetChanged();
        pttButton.setColorFilter(grayFilter);
        pttButton.setEnabled(false);
        // isSupported returns true, so this clears the callsign line.
        setOfflineMode(!isSupported());
    }

    /**
     * Keeps prefNation when it is "Germany" or any entry of nation_array; any other stored value
     * is replaced with "Germany".
     */
    public final void ensureGermanNation() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String nationValue = prefs.getString("prefNation", "");
        if (nationValue.equals("Germany")) return;

        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The allowed values come from the nation_array resource.
        Set<String> nations = new HashSet<>(Arrays.asList(getResources().getStringArray(R.array.nation_array)));
        if (!nations.contains(nationValue)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("prefNation", "Germany");
            editor.apply();
        }
    }

    /**
     * Shows a centred long toast with a custom view; the message is rendered as HTML, and a null
     * or empty message leaves the body blank.
     */
    public void showChannelMessage(String channel, String message) {
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.channel_message,
                null);

        TextView textMsg = (TextView) layout.findViewById(R.id.channelMessage);
        TextView textChannel = (TextView) layout.findViewById(R.id.channelName);

        textChannel.setText(channel);
        if (message == null || message.equals("")) {
            textMsg.setText("");
        } else {
            textMsg.setText(Html.fromHtml(message));
        }

        // The toast uses the application context, so it can still show while the activity is
        // leaving the screen.
        Toast toast = new Toast(getApplicationContext());
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
    }

    /**
     * Stops the poll timer first so a pending dim cannot run after the flag is gone.
     */
    public final void clearKeepScreenOn() {
        stopPollTimer();
        // The flag is cleared only when it is set, which avoids a needless window attribute
        // update.
        if ((getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0)
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * true writes the connection-warning title into callsignText; false clears it, which also
     * removes any connection text shown there.
     */
    public void setOfflineMode(boolean value) {
        if (value) {
            callsignText.setText(r.getString(R.string.conWarnDialog_titel));
        } else {
            callsignText.setText("");
        }
    }

    /**
     * Fills and shows the about dialog; any exception while building it is logged and no dialog
     * appears.
     */
    public final void showAboutDialog() {
        StringDecoder gck = new StringDecoder();
        try {
            PackageManager manager = getPackageManager();
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.about_dialog, (ViewGroup) findViewById(R.id.about_layout));

            manager.getPackageInfo(this.getPackageName(), 0);

            TextView t = (TextView) view.findViewById(R.id.appNameText);
            t.setText(appName);

            t = (TextView) view.findViewById(R.id.appVersionText);
            t.setText("V " + appVersion);

            t = (TextView) view.findViewById(R.id.appBuildText);
            t.setText("[Build 2024.05.16.1532]");

            t = (TextView) view.findViewById(R.id.appBasedOn);
            t.setText(gck.decode("")
                    + " " + r.getString(R.string.aboutDialog_info_app_based_on) + " " + gck.decode(""));

            t = (TextView) view.findViewById(R.id.appRevisedBy);
            t.setText(gck.decode(""));

            t = (TextView) view.findViewById(R.id.appWebSite);
            t.setText(gck.decode(""));

            t = (TextView) view.findViewById(R.id.appReleaseNotes);
            t.setText(gck.decode(""));

            t = (TextView) view.findViewById(R.id.appAndroidInfo);
            String androidVersionName = Build.VERSION.RELEASE;
            int androidSDKVersion = Build.VERSION.SDK_INT;
            t.setText("Release " + androidVersionName + ", SDK " + androidSDKVersion);

            // On Android 8 and later the id is cut at its first "("; onStartClicked opens this
            // dialog only when clientUuid is set, since indexOf needs a non-null string.
            String uuid = clientUuid;
            if (androidSDKVersion >= Build.VERSION_CODES.O) {
                int i1 = uuid.indexOf("(");
                if (i1 != -1) {
                    uuid = uuid.substring(0, i1);
                }
            }
            ((TextView) view.findViewById(R.id.appUIID)).setText(uuid);

            t = (TextView) view.findViewById(R.id.appLicRevoked);
            // Status 2 means the parsed license was marked revoked.
            if (licenseStatus == LICENSE_STATUS_REVOKED)
                t.setText(r.getString(R.string.aboutDialog_info_lic_revoked));
            else
                t.setText(""); // clear any text

            t = (TextView) view.findViewById(R.id.appManyThanks);
            t.setText(r.getString(R.string.aboutDialog_info_thanks) + "\n" + gck.decode("") + r.getString(R.string.aboutDialog_info_thanks_order));

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(view);
            builder.setCancelable(false);
            // The OK button re-applies keep-screen-on, which keeps or clears the flag set below
            // depending on the preference and the connection.
            builder.setPositiveButton(r.getString(R.string.aboutDialog_btn_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    callApplyKeepScreenOn(GRNClientActivity.this);
                }
            });

            // Keep the screen on while the dialog is shown
            stopPollTimer();

            android.view.WindowManager.LayoutParams params = getWindow().getAttributes();
            params.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
            this.getWindow().setAttributes(params);

            // The dialog is non-cancelable, so it stays until OK is tapped.
            AlertDialog alert = builder.create();
            alert.show();
        } catch (Exception e) {
            Log.e("GRNClientActivity", e.getClass().getName() + ": " + e.getMessage(), e);
        }
    }

    /**
     * Returns -1, 0 or 1 for dotted numeric versions after an optional "V " prefix. Parts compare
     * as integers, so "1.10" is newer than "1.9"; extra parts count only when non-zero, so "1.2.0"
     * equals "1.2". Each part must parse as an int, otherwise NumberFormatException is thrown.
     */
    public final int compareVersion(String leftVersion, String rightVersion) {
        leftVersion = (leftVersion.startsWith("V ")) ? leftVersion.substring(2) : leftVersion;
        rightVersion = (rightVersion.startsWith("V ")) ? rightVersion.substring(2) : rightVersion;

        // When the left side has fewer parts, the method calls itself with the sides swapped and
        // negates the result, so the loops only handle a left side at least as long as the right.
        String[] vals1 = leftVersion.split("\\.");
        String[] vals2 = rightVersion.split("\\.");
        int i = 0;

        // set index to first non-equal ordinal or length of shortest version string
        if (vals1.length >= vals2.length) {
            while (i < vals2.length) {
                // Example: "2.1.3" against "2.1" ends the first loop with i = 2, then finds 3 > 0
                // and returns 1.
                Integer nr1 = new Integer(vals1[i]);
                Integer nr2 = new Integer(vals2[i]);

                if (nr1 < nr2) return -1;
                else if (nr1 > nr2) return 1;
                else i++;
            }
            // a longer left version is newer where one of its further ordinals is not 0
            while (i < vals1.length) if (new Integer(vals1[i++]) > 0) return 1;
            return 0;
        } else return -compareVersion(rightVersion, leftVersion);
    }

    /**
     * Informational alert with two bullet lines; its single button only closes it.
     */
    public void showConnectionWarning() {
        new android.app.AlertDialog.Builder(this)
                .setTitle(r.getString(R.string.conWarnDialog_titel))
                .setMessage("* " + r.getString(R.string.conWarnDialog_message1) + "\n" + "* " + r.getString(R.string.conWarnDialog_message2))
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setNegativeButton(r.getString(R.string.conWarnDialog_btn_ok), null)
                .setCancelable(false)
                .show();
    }

    /**
     * Shows installation id, license state and name and e-mail fields. OK is enabled only for
     * valid input while unlicensed and not registering; the Renew button stays faded until its
     * tenth press and renews on the eleventh.
     */
    public final void showLicenseDialog()
    {
        final LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        final View dialogView = inflater.inflate(R.layout.license_dialog, (ViewGroup) findViewById(R.id.license_layout));

        TextView description = dialogView.findViewById(R.id.dlgMessage);
        description.setText(res.getString(R.string.licenseDialog_message));

        // Format and show the unique installation identifier
        String uuid = clientUuid;
        // On Android 8 and later the id is shown only up to its first "(".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Cut the identifier at the first opening bracket
            int pos = uuid.indexOf("(");
            if (pos != -1) {
                uuid = uuid.substring(0, pos);
            }
        }

        TextView installId = dialogView.findViewById(R.id.appLicenseUiid);
        installId.setText(uuid);

        // Status 2 is the revoked case set by handleLicenseResponse.
        if (licenseStatus == 2) {
            TextView revoked = dialogView.findViewById(R.id.appLicenseRevoked);
            revoked.setText(res.getString(R.string.licenseDialog_info_lic_revoked));
        } else {
            TextView revoked = dialogView.findViewById(R.id.appLicenseRevoked);
            revoked.setText("");
        }

        TextView webSite = dialogView.findViewById(R.id.appLicenseWebSite);
        webSite.setText("https://talkgroup.example/app.html");

        CheckBox checkbox = dialogView.findViewById(R.id.appLicenseCheckBox);
        // The checkbox is checked for status 1 and 2 and is not clickable, so it only displays the
        // state.
        checkbox.setChecked((licenseStatus >= 1));
        checkbox.setClickable(false);

        // Reads the RegInProgress preference once, when the dialog opens; the text watcher uses
        // this copy.
        regInProgress = isRegistrationInProgress();
        if(regInProgress) {
            // The status text is written into the checkbox's own label, so the registration state
            // appears next to the check mark.
            TextView regInfo = dialogView.findViewById(R.id.appLicenseCheckBox);
            regInfo.setText(res.getString(R.string.licenseDialog_info_reg_in_progress));
            // Set the text color as aRGB value
            regInfo.setTextColor(0xFFDF0701);
        } else if (licenseStatus >= 1) {
            TextView regInfo = dialogView.findViewById(R.id.appLicenseCheckBox);
            regInfo.setText(res.getString(R.string.licenseDialog_info_reg_complete));
            if (license != null) {
                TextView realName = dialogView.findViewById(R.id.appLicenseRealName);
                realName.setText(license.getRealName());
                TextView eMailAddr = dialogView.findViewById(R.id.appLicenseEmailAddress);
                eMailAddr.setText(license.getEmailAddress());
            }
        } else {
            // Set the text color as integer or aRGB value
            TextView regInfo = dialogView.findViewById(R.id.appLicenseCheckBox);
            regInfo.setTextColor(0xFFFFBB33);
        }

        // Custom dialog with OK Button
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);
        builder.setCancelable(true);
        builder.setTitle(res.getString(R.string.licenseDialog_title) + " " + appName + " " + res.getString(R.string.licenseDialog_title1));

        // Define the button listener for Ok button clicked
        DialogInterface.OnClickListener onOkClickListener = (dialog, button) -> {
            // Shared by OK and Cancel, but only BUTTON_POSITIVE acts. It passes the typed name and
            // the e-mail to callSavePreference, so they become the <F> and <G> fields of the
            // registration.
            String callsign = ((TextView)dialogView.findViewById(R.id.appLicenseRealName)).getText().toString();
            String email = ((TextView)dialogView.findViewById(R.id.appLicenseEmailAddress)).getText().toString();
            switch (button) {
                // Handle Ok button:
                case DialogInterface.BUTTON_POSITIVE:
                    GRNClientActivity.callSavePreference(GRNClientActivity.this, callsign, email);
                    break;
            }
        };

        builder.setPositiveButton(res.getString(R.string.licenseDialog_btn_ok), onOkClickListener);
        // The renew button gets its click handler after the dialog is shown
        builder.setNeutralButton(res.getString(R.string.licenseDialog_btn_renew), null);
        builder.setNegativeButton(res.getString(R.string.licenseDialog_btn_cancel), onOkClickListener);
        // getButton returns buttons only after the dialog is shown, which is why the button setup
        // follows show().
        AlertDialog alertDialog = builder.show();

        // Setting an OnClickListener on the button itself replaces the dialog's dismiss-on-click,
        // so presses one to ten leave the dialog open.
        Button neutralButton = alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        Button positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // The original colours are saved before the button is faded, so the tenth press can
        // restore them.
        ColorStateList renewTextColors = alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL).getTextColors();
        neutralButton.setTextColor(0x36FFFFFF);

        neutralButton.setOnClickListener(new View.OnClickListener() {
            // Define number of pressing button to restore the key button text
            public int count = 1;
            @Override
            public void onClick(View neutral) {
                // count starts at 1: presses one to nine only count up, the tenth restores the
                // colour, and the eleventh and every later press run the renewal.
                if (count < 10) {
                    count++;
                } else if (count == 10) {
                    neutralButton.setTextColor(renewTextColors);
                    count++;
                } else {
                    // The old id is read before ensureInstallationId replaces clientUuid, so it
                    // can be sent along with the renewal.
                    String callsign = ((TextView) dialogView.findViewById(R.id.appLicenseRealName)).getText().toString();
                    String email = ((TextView) dialogView.findViewById(R.id.appLicenseEmailAddress)).getText().toString();
                    String lastVersion = GRNClientActivity.getLastVersion(GRNClientActivity.this);
                    // Renewal goes ahead only when the id file could be deleted; then the license
                    // is dropped, a new id is written, RegInProgress is cleared and a registration
                    // is sent whose <K> field carries the old id.
                    if (callDeleteUpdateFile(GRNClientActivity.this)) {
                        GRNClientActivity.this.licenseStatus = 0;
                        GRNClientActivity.this.license = null;
                        if (callEnsureInstallationId(GRNClientActivity.this)) {
                            Log.v(TAG, "****** uiid generated ******");
                        }
                        callApplyAgc(GRNClientActivity.this, false);
                        // Pass information to the activity from the dialog view
                        callSetupAudioConfig(GRNClientActivity.this, callsign, email, "RENEW, old Uiid: " + lastVersion, lastVersion);
                    }
                    alertDialog.dismiss();
                }
            }
        });

        // Both buttons start disabled when unlicensed; the watcher enables them once both fields
        // are filled and the e-mail passes isValidEmail.
        if (licenseStatus >= 1) {
            positiveButton.setEnabled(false);
            neutralButton.setEnabled(true);
        } else {
            positiveButton.setEnabled(false);
            neutralButton.setEnabled(false);
        }

        // Set up a text watcher for sequence typed to the textviews callsign and mail address
        TextWatcher textWatcher = new TextWatcher() {
            public Pattern patternEmailValidator = Pattern.compile("^[A-Z0-9][A-Z0-9@._%+-]{5,253}$", Pattern.CASE_INSENSITIVE);
            public Pattern patternEmailHostPort = Pattern.compile("", Pattern.CASE_INSENSITIVE);
            // A single "-" is accepted as e-mail.
            public final boolean isValidEmail(String forwardEmail) {
                return ("-".equals(forwardEmail)) || (patternEmailValidator.matcher(forwardEmail).matches() && patternEmailHostPort.matcher(forwardEmail).matches());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Check if both input fields are filled
                String call1 = ((TextView) dialogView.findViewById(R.id.appLicenseRealName)).getText().toString();
                String mail1 = ((TextView) dialogView.findViewById(R.id.appLicenseEmailAddress)).getText().toString();

                if (call1 != null) {
                    call1 = call1.trim();
                }
                if (mail1 != null) {
                    mail1 = mail1.trim();
                }
                // Empty fields disable both buttons.
                if (call1.isEmpty() || mail1.isEmpty()) {
                    // Disable OK button and renew button if either field is empty
                    positiveButton.setEnabled(false);
                    neutralButton.setEnabled(false);
                } else {
                    // Checking entered email address
                    if (!isValidEmail(mail1)) {
                        positiveButton.setEnabled(false);
                        neutralButton.setEnabled(false);
                    } else {
                        // Licensed or registering: OK off, Renew on; otherwise, with valid input,
                        // OK on and Renew off.
                        if (GRNClientActivity.this.licenseStatus >= 1) {
                            // Disable OK button
                            positiveButton.setEnabled(false);
                            neutralButton.setEnabled(true);
                        } else {
                            if (GRNClientActivity.this.regInProgress) {
                                positiveButton.setEnabled(false);
                                neutralButton.setEnabled(true);
                            } else {
                                positiveButton.setEnabled(true);
                                neutralButton.setEnabled(false);
                            }
                        }
                    }
                }
            }
        };

        // Add callsign watcher
        TextView callsign = dialogView.findViewById(R.id.appLicenseRealName);
        // Both fields share one watcher, so an edit in either re-evaluates both buttons.
        callsign.addTextChangedListener(textWatcher);

        // Add mail address watcher
        TextView emailAddr = dialogView.findViewById(R.id.appLicenseEmailAddress);
        emailAddr.addTextChangedListener(textWatcher);

    }

    // Compresses a string with GZIP and encodes the result as text
    public final String gzipCompress(String uncompressedStr) {
        // Returns the BinaryEncoder text of the GZIP bytes, or null when writing fails with an
        // IOException.
        String compressedStr = null;
        try {
            ByteArrayOutputStream byteStr = new ByteArrayOutputStream();
            GZIPOutputStream gzipOutputStream = new GZIPOutputStream(byteStr);
            gzipOutputStream.write(uncompressedStr.getBytes("UTF-8"));
            // close() writes the GZIP trailer, so it must come before toByteArray or the data
            // would be truncated.
            gzipOutputStream.close();
            byte[] compressed = byteStr.toByteArray();
            byteStr.close();
            BinaryEncoder helper = new BinaryEncoder();
            compressedStr = new String(helper.encode(compressed));
        } catch (IOException e) {
            Log.e(TAG, e.getClass().getName() + ": " + e.getMessage(), e);
        }
        return compressedStr;
    }

    public final void showToast(final String message, final int duration) {
        Toast.makeText(getApplicationContext(), message, duration).show();
    }

    // Start the foreground service showing the current server and channel
    public final void startFgndService(int channelId) {
        // channelId is only logged; the notification text is built from the stored host and
        // channel.
        Log.d(TAG,"__startFGNDService("+channelId+")");
        SharedPreferences appPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        String notification = "";
        String serverHost = appPreferences.getString("prefServerHost", "").trim();
        String serverChannel = appPreferences.getString("prefDefaultChannel", "").trim();
        // Example: host "srv:10030" and channel "Test" give "srv:10030, Test"; with no host the
        // text starts with ", ".
        if (!serverHost.isEmpty()) {
            notification += serverHost;
        }
        if (!serverChannel.isEmpty()) {
            notification += ", " + serverChannel;
        }
        serviceIntent = new Intent(this, ForegroundService.class);
        serviceIntent.putExtra("inputExtra", notification);
        serviceIntent.putExtra("inputTalking", transmitting);
        serviceIntent.putExtra("inputStatus", defaultStatus);
        // Android 8+ needs startForegroundService; Android 6 and 7 use startService; below Android
        // 6 nothing is started. Each call, including from initTalkMode, delivers a new start
        // intent with the current transmitting and status extras.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Condition for calling startForegroundService() method if the build version is Oreo or above
            startForegroundService(serviceIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            // Use the startService() method provided by the Context class to start foreground service
            startService(serviceIntent);
        }
    }

    // Apply the server and channel of the favorite with the given label
    public final void selectFavorite(String favSelect) {
        // Skipped while a login is in progress (state 1).
        if (connectionState != 1) {

            SharedPreferences appPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            String server, channel, label;

            // Scans fav1 to fav6 and applies every complete favorite whose label matches, without
            // checking its Enabled flag; each match stores server and channel and reconnects, so
            // with duplicate labels the last match's values end up stored.
            for (int fav = 1; fav <= 6; fav++) {
                label = appPreferences.getString("fav" + fav + "Label", "").trim();
                server = appPreferences.getString("fav" + fav + "Server", "").trim();
                channel = appPreferences.getString("fav" + fav + "Channel", "").trim();
                if (!label.isEmpty() && !server.isEmpty() && !channel.isEmpty()) {
                    if (label.equals(favSelect)) {

                        SharedPreferences.Editor editor = appPreferences.edit();

                        // Copy favorite definitions to preferences
                        editor.putString("prefServerHost", server);
                        editor.putString("prefDefaultChannel", channel);
                        editor.commit();

                        autoConnect = true;

                        refreshChannel();
                    }
                }
            }
        }
    }

    /**
     * Skips the current element including all nested elements
     */
    public final void skipElement(final XmlPullParser parser) throws IOException, XmlPullParserException {

        // The parser must be positioned on a start tag
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            // The parser has to be on the start tag of the element to skip.
            throw new IllegalStateException();
        }

        // Track the nesting depth until the matching end tag
        for (int numTag = 1; numTag != 0; ) {
            // numTag counts open elements starting with the current one; <x><y/></x> goes 1, 2, 1,
            // 0, so the loop ends on x's END_TAG.
            switch (parser.next()) {
                case XmlPullParser.START_TAG:
                    numTag++;
                    break;
                case XmlPullParser.END_TAG:
                    numTag--;
                    break;
                default:
                    // Ignore other events
                    break;
            }
        }
    }

    /**
     * Deletes the installation id file from getDataFile; returns false when the folder cannot be
     * created or the delete fails.
     */
    public final boolean deleteUpdateFile() {
        File dataFolder = getDataFile();
        if (dataFolder != null) {
            return dataFolder.delete();
        }
        return false;
    }
    
    public final void startPollTimer() {
        // Only one pending dim at a time: a timer already present blocks a new one until
        // stopPollTimer nulls it, which applyKeepScreenOn does first.
        if (pollTimer == null) {
            pollTimer = new Timer();

            pollTimerTask = new TimerTask() {
                @Override
                public void run() {
                    /**
                     * Instance preferences
                     */
                    final SharedPreferences appPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    // The preference is checked again when the timer fires, so turning it off in
                    // the meantime cancels the dim.
                    if (appPreferences.getBoolean("prefKeepScreenOn", false) == true) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Dim the screen by setting the brightness to zero
                                WindowManager.LayoutParams params = getWindow().getAttributes();
                                params.screenBrightness = 0;
                                getWindow().setAttributes(params);
                            }
                        });
                    }
                }
            };
            // One-shot after 15 s; a brightness of 0 is ignored by onWindowAttributesChanged, so
            // screenBrightness keeps the value to restore later.
            pollTimer.schedule(pollTimerTask, 15000);
        }
    }

    public final void showChannelDialog() {

        // show server channel history
        CharSequence[] aItems = new CharSequence[channelList.size()];
        // The array mirrors channelList in order, so a tapped index maps straight back to the
        // list.
        for (int i = 0; i < channelList.size(); i++) {
            aItems[i] = channelList.get(i);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(GRNClientActivity.this);
        builder.setTitle(res.getString(R.string.channelDialog_title));

        // ChannelSelectListener stores the chosen channel and reconnects.
        builder.setItems(aItems, new ChannelSelectListener());

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Starts the foreground service with the current state, used after a successful connect.
     */
    public void startFgndServiceDefault() {
        startFgndService(0);
    }

    public void sendLoginMessage() {

        // Does nothing while connected; callers reconnecting first disconnect through
        // refreshChannel.
        if (connectionState != 2) {
            /**
             * Instance preferences
             */
            final SharedPreferences[] appPreferences = {PreferenceManager.getDefaultSharedPreferences(this)};
            // All six profile fields must be non-empty; otherwise the state is reset and the
            // settings open with the mandatory-fields toast.
            if (!appPreferences[0].getString("prefCallsign", "").equals("") && !appPreferences[0].getString("prefName", "").equals("") &&
                    !appPreferences[0].getString("prefPassword", "").equals("") && !appPreferences[0].getString("prefEmail", "").equals("") &&
                    !appPreferences[0].getString("prefCity", "").equals("") && !appPreferences[0].getString("prefLocation", "").equals("")) {
                callsignText.setText(res.getText(R.string.toast_info_reconnect));

                // The login message is sent 1 s later, through serviceMessenger, so the service
                // has to be bound by then.
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Bundle destination = new Bundle();
                        Message destinationMsg = Message.obtain();
                        destinationMsg.what = 1;

                        StringDecoder helper = new StringDecoder();

                        final SharedPreferences[] getPrefs = {PreferenceManager.getDefaultSharedPreferences(GRNClientActivity.this)};
                        // The host text is trimmed and lower-cased before the host and port are
                        // split.
                        String localServer = getPrefs[0].getString("prefServerHost", "server.talkgroup.example:10021").trim().toLowerCase();
                        String localHost;
                        int localPort;
                        // Splits at the first colon: "srv:10030" gives host "srv", port 10030; no
                        // colon or an unparsable port like "srv:x" keeps the whole text as host
                        // and uses port 10024.
                        int hostSeparator = localServer.indexOf(':');
                        if (hostSeparator >= 0) {
                            try {
                                localPort = Integer.valueOf(localServer.substring(hostSeparator + 1, localServer.length()));
                                localHost = localServer.substring(0, hostSeparator).trim().toLowerCase();
                            } catch (Exception e) {
                                localPort = 10024;
                                localHost = localServer;
                                Log.e(TAG, e.getClass().getName() + ": " + e.getMessage(), e);
                            }
                        } else {
                            localPort = 10024;
                            localHost = localServer;
                        }
                        destination.putString("host", localHost);
                        destination.putInt("port", localPort);

                        // Code 1 carries host, port, channel and charset in the Bundle and the
                        // profile fields as an FRNMap in obj.
                        destination.putString("channel", getPrefs[0].getString("prefDefaultChannel", ""));
                        destination.putString("charset", getPrefs[0].getString("prefCharacterSet", "cp1252"));

                        FRNMap indexInfo = new FRNMap();
                        // "ON" is "callsign, name" built from the profile.
                        indexInfo.put("ON", String.format("%s, %s", appPreferences[0].getString("prefCallsign", ""), appPreferences[0].getString("prefName", "")));
                        indexInfo.put("EA", appPreferences[0].getString("prefEmail", ""));

                        // Client type "0" gives "Crosslink", "1" gives the band/channel text cut
                        // to 25 characters, anything else "PC Only".
                        String strCL = appPreferences[0].getString("prefClientType", "2"), strBC = "";
                        if (strCL.equals("0")) {
                            strBC = "Crosslink";
                        } else if (strCL.equals("1")) {
                            strBC = appPreferences[0].getString("prefBandChannel", "000.00000 FM CTC 123.0");
                            if (strBC.length() > 25) {
                                strBC = strBC.substring(0, 25);
                            }
                        } else {
                            strBC = "PC Only";
                        }
                        indexInfo.put("CL", strCL);
                        indexInfo.put("BC", strBC);

                        String city = appPreferences[0].getString("prefCity", "n/a").trim(),
                                location = appPreferences[0].getString("prefLocation", "n/a").trim();

                        // City and location are sent as "n/a" when empty or when isInvalidName
                        // rejects them, that is when they do not match the callsign pattern.
                        if (city.length() == 0 || GRNClientActivity.callIsInvalidName(GRNClientActivity.this, city)) {
                            city = "n/a";
                        }
                        if (location.length() == 0 || GRNClientActivity.callIsInvalidName(GRNClientActivity.this, location)) {
                            location = "n/a";
                        }
                        indexInfo.put("CT", String.format("%s - %s", city, location));
                        indexInfo.put("NN", appPreferences[0].getString("prefNation", "Germany"));

                        PackageManager manager = GRNClientActivity.this.getPackageManager();
                        PackageInfo info = null;
                        try {
                            info = manager.getPackageInfo(GRNClientActivity.this.getPackageName(), 0);
                        } catch (PackageManager.NameNotFoundException e) {
                            Log.e(TAG, e.getClass().getName() + ": " + e.getMessage(), e);
                        }
                        // The description is cut to 50 characters before it is stored as "DS".
                        String avs = helper.decode("") + " " + info.versionName + helper.decode("") + " " + appPreferences[0].getString("prefDescription", "GRNClient for Android");
                        if (avs.length() > 50) {
                            avs = avs.substring(0, 50);
                        }
                        indexInfo.put("DS", avs);
                        indexInfo.put("PW", appPreferences[0].getString("prefPassword", ""));

                        destinationMsg.setData(destination);
                        destinationMsg.obj = indexInfo;

                        try {
                            // Message code 1 goes to the service; a RemoteException is only logged
                            // and the UI keeps showing the reconnect text.
                            serviceMessenger.send(destinationMsg);
                        } catch (RemoteException e) {
                            Log.e(TAG, e.getClass().getName() + ": " + e.getMessage(), e);
                        }
                    }
                }, 1000);
            } else {
                // A missing profile field resets the state to offline before the settings open.
                connectionState = 0;

                openPreferences(true);
            }
        }
    }

	/** saves the button padding once after the first layout pass */
	public class ButtonLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
	{
		@Override
		public void onGlobalLayout()
		{
			// Same capture as PaddingLayoutListener; whichever runs first sets paddingSaved and
			// the other then does nothing.
			if(!isPaddingSaved(GRNClientActivity.this))
			{
				setLastValidChannelIdFromLib(GRNClientActivity.this, getPttButton(GRNClientActivity.this).getPaddingLeft());
				setLastValidStatusIdFromLib(GRNClientActivity.this, getPttButton(GRNClientActivity.this).getPaddingTop());
				setLastValidDefaultStatusIdFromLib(GRNClientActivity.this, getPttButton(GRNClientActivity.this).getPaddingRight());
				setLastValidUserIdFromLib(GRNClientActivity.this, getPttButton(GRNClientActivity.this).getPaddingBottom());
				setPaddingSaved(GRNClientActivity.this, true);
			}
		}
	}

	/** stores the chosen default status and applies it */
	public class StatusSelectionListener implements DialogInterface.OnClickListener
	{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
			// which is the row of showStatusDialog, 0, 1 or 2, stored as the new status; a
			// previous 5 or 6 is thereby replaced by 0 or 1.
			defaultStatus = which;
			editor.putString("prefDefaultStatus", String.valueOf(which));
			editor.commit();
			applyDefaultStatus(defaultStatus);
			dialog.dismiss();
		}
	}

	/** starts the timer to display the elapsed time */
	public final void startElapsedTimer()
	{
		// avoid repeating call
		if(elapsedTimer == null)
		{
			// reset the elapsed seconds counter
			elapsedSeconds = 0;
			//
			elapsedTimer = new Timer();
			// The first tick comes 1 s after start and shows "name - 1s"; later ticks add one
			// second each.
			elapsedTimerTask = new TimerTask()
			{
				@Override
				public void run()
				{
					// count one more second
					incrementElapsedSeconds(GRNClientActivity.this);
					// show current channel info with the elapsed seconds
					runOnUiThread(new Runnable()
					{
						@Override
						public void run() {
							getStatusTextView(GRNClientActivity.this).setText(getTalkerName(GRNClientActivity.this) + " - "
									+ getElapsedSeconds(GRNClientActivity.this) + "s");
						}
					});
				} // run()
			}; // TimerTask
			// schedule this in one second steps
			elapsedTimer.scheduleAtFixedRate(elapsedTimerTask, 1000, 1000);
		}
	}

	/** disconnect from the server */
	public void doDisconnect()
	{
		// Code 2 is sent only while connected; the UI is reset by the disconnected event 1002 or
		// by ensureDisconnect, not here.
		if(connectionState == 2)
		{
			Log.d(LOG_TAG, "doDisconnect() ...");
			Message msg = Message.obtain();
			msg.what = 2;
			try
			{
				serviceMessenger.send(msg);
			}
			catch(RemoteException e)
			{
				Log.e(LOG_TAG, e.getClass().getName() + ": " + e.getMessage(), e);
			}
		}
	}

	/** deactivate the end of transmission timer */
	public final void stopTimeoutTimer()
	{
		if(timeoutTimer != null)
		{
			// stop running tasks
			if(eotTask != null)
			{
				eotTask.cancel();
			}
			if(disconnectTask != null)
			{
				disconnectTask.cancel();
			}

			// Tasks are cancelled before the timer, and the field is nulled so startTimeoutTimer
			// can create a fresh timer.
			timeoutTimer.purge();
			timeoutTimer.cancel();
			timeoutTimer = null;
		}
	}

	/** starts the end of transmission timer */
	public final void startTimeoutTimer()
	{
		//
		if(timeoutTimer == null)
		{
			// The limit comes from prefTimeOutTimer in seconds; 0, negative or unparsable values
			// leave the timer off.
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
			// was there any value (in seconds) in persistent storage?
			int timeoutSeconds=0;
			try
			{
				timeoutSeconds = Integer.parseInt( settings.getString("prefTimeOutTimer", "0"));
			}
			catch(NumberFormatException ex)
			{
				// an invalid value leaves the timer disabled
			}
			// only do this if the user has defined a value greater than zero
			if(timeoutSeconds > 0)
			{
				// Example 60 s: vibrate at 50 s, then at 60 s toggle PTT. With 5 s the vibration
				// fires at once, since max(0, 5 - 10) is 0.
				timeoutTimer = new Timer();
				eotTask = new TimerTask()
				{
					@Override
					public void run()
					{
						// 1000ms = 1sec. vibration
						Vibrator vibrator = null;
						// VibrationEffect exists from Android 8; older versions use the
						// duration-only vibrate call.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
							vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
							vibrator.vibrate(VibrationEffect.createOneShot(1000, VibrationEffect.DEFAULT_AMPLITUDE));
						} else {
							vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
							vibrator.vibrate(1000);
						}

					}
				}; // eotTask

				// Toggles through handlePttPressed(true): while transmitting this stops the
				// timeout timer and sends stop talk.
				disconnectTask = new TimerTask()
				{
					@Override
					public void run()
					{
						// stop a (probably very long) PTT transmission
						callSetPttFromLib(GRNClientActivity.this, true);
					}
				};

				// first: vibration ten seconds before the time is up (at once for a shorter time)
				timeoutTimer.schedule(	eotTask, Math.max(0, timeoutSeconds - 10) * 1000);

				// second: end the transmission when the time is up
				timeoutTimer.schedule(	disconnectTask, (timeoutSeconds) * 1000);
			}
		}
	}

	/** stops the foreground service */
	public void stopForegroundService()
	{
		// Stops the service only once startFgndService has built the intent.
		if(serviceIntent != null)
		{
			Log.d(LOG_TAG, "stopFGNDService() ...");
			Log.d(LOG_TAG, "stopFGNDService() result:" + stopService(serviceIntent));
		}
	}

	/** stops the poll timer */
	public final void stopPollTimer()
	{
		// Cancels the pending dim task and the timer, then nulls the field so the next start can
		// schedule again.
		if(pollTimer != null)
		{
			// stop running tasks
			if(pollTimerTask != null)
			{
				pollTimerTask.cancel();
			}
			pollTimer.purge();
			pollTimer.cancel();
			//
			pollTimer = null;
		}
	}

	/** asks the client service to mute the client with this id, with an optional comment */
	public void sendMute(String id, String comment)
	{
		Bundle data = new Bundle();
		Message msg = Message.obtain();
		// Code 7 carries "id" and, only when a comment is given, "cmnt".
		msg.what = 7;
		data.putString("id", id);
		if(comment != null)
		{
			data.putString("cmnt", comment);
		}
		msg.setData(data);
		try
		{
			serviceMessenger.send(msg);
		}
		catch(RemoteException e)
		{
			Log.e(LOG_TAG, e.getClass().getName() + ": " + e.getMessage(), e);
		}
	}

	/** stops the elapsed time timer */
	public final void stopElapsedTimer()
	{
		// elapsedSeconds is kept, so the end-of-talk handlers can still show the total after
		// stopping the timer.
		if(elapsedTimer != null)
		{
			// stop simple single tasks (may not exist at all)
			if(elapsedTimerTask != null)
			{
				elapsedTimerTask.cancel();
			}
			// stop this timer too ...
			elapsedTimer.purge();
			elapsedTimer.cancel();
			elapsedTimer = null;
		}
	}

	/** shows the dialog to choose the default status */
	public final void showStatusDialog()
	{
		// Row order 0, 1, 2 matches the status numbers StatusSelectionListener stores.
		CharSequence[] statuses = {
				resources.getString(R.string.array_client_statuses_available),
				resources.getString(R.string.array_client_statuses_not_available),
				resources.getString(R.string.array_client_statuses_absent)};
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(resources.getString(R.string.statusDialog_title));
		// statuses 5 and 6 share the entries of 0 and 1
		int checkedItem;
		// 0 and 5 show the first row, 1 and 6 the second, any other status the third.
		if(defaultStatus == 0 || defaultStatus == 5)
		{
			checkedItem = 0;
		}
		else if(defaultStatus == 1 || defaultStatus == 6)
		{
			checkedItem = 1;
		}
		else
		{
			checkedItem = 2;
		}
		builder.setSingleChoiceItems(statuses, checkedItem, new StatusSelectionListener());
		builder.create().show();
	}

	/** decodes the given text and returns its gzip-decompressed content as UTF-8 string */
	public final String decompressString(String encoded)
	{
		try
		{
			// Decodes the text with BinaryEncoder and inflates it in 2 KB chunks until read
			// returns -1; returns null on an IOException, e.g. when the bytes are not GZIP data.
			byte[] compressed = new BinaryEncoder().decode(encoded);
			ByteArrayInputStream input = new ByteArrayInputStream(compressed);
			GZIPInputStream gzipInput = new GZIPInputStream(input);
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			byte[] buffer = new byte[2048];
			while(true)
			{
				int read = gzipInput.read(buffer);
				if(read == -1)
				{
					return new String(output.toByteArray(), "UTF-8");
				}
				output.write(buffer, 0, read);
			}
		}
		catch(UnsupportedEncodingException e)
		{
			Log.e(LOG_TAG, e.getClass().getName() + ": " + e.getMessage(), e);
		}
		catch(IOException e)
		{
			Log.e(LOG_TAG, e.getClass().getName() + ": " + e.getMessage(), e);
		}
		return null;
	}

	public final void updateFavoriteButton()
	{
		// Starts false and turns true when any favorite is complete and enabled.
		boolean isActive = false;
		// get access to settings
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
		// do work
		if(transmitting)
		{
			// While transmitting the star is shown off and disabled, whatever favorites exist.
			favoriteButton.setImageResource(android.R.drawable.btn_star_big_off);
			favoriteButton.setEnabled(false);
		}
		else
		{

			for (int i=1; i<7; i++)
			{
				String favoriteLabel = settings.getString("fav" + i + "Label","").trim();
				// A favorite without an Enabled entry counts as enabled.
				boolean favoriteEnabled = settings.getBoolean("fav" + i + "Enabled",true);
				// check complete connect information string
				String favoriteTargetServer = settings.getString("fav" + i + "Server","").trim();
				String favoriteTargetChannel = settings.getString("fav" + i + "Channel","").trim();
				if(!favoriteLabel.isEmpty() && favoriteEnabled &&
						!favoriteTargetServer.isEmpty()
						&& !favoriteTargetChannel.isEmpty())
				{
					isActive=true;
				}
			}
			//
			if(isActive)
			{
				favoriteButton.setImageResource(android.R.drawable.btn_star_big_on);
				favoriteButton.setEnabled(true);
			}
			else
			{
				favoriteButton.setImageResource(android.R.drawable.btn_star_big_off);
				favoriteButton.setEnabled(false);
			}
		}
	}

	/** release our media session */
	public final void releaseMediaSession()
	{
		// Called only from onDestroy when finishing, so the session stays active while the
		// activity lives.
		if( mediaSession != null)
		{
			mediaSession.release();
		}
	}

	/** Retrieves the current device name. */
	public String getDeviceName()
	{
		// Example: manufacturer "maker" with model "maker M1" gives "Maker M1"; model "M1" gives
		// "Maker M1". The result becomes clientId, sent encoded as <M>.
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		// The comparison ignores case, so a model that already starts with the manufacturer name
		// is not prefixed twice.
		if (model.toLowerCase().startsWith(manufacturer.toLowerCase()))
		{
			return capitalizeWords(model);
		}
		else
		{
			return capitalizeWords(manufacturer) + " " + model;
		}
	}

	/** updates our ListView message list content */
	public final void updateClientList(ArrayList<FRNMap> clientList)
	{
		// get user preference to scroll at the beginning of the list
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(this);
		// flag to indicate if we have to jump back to the beginning of the list
		final boolean doScrollToTop = settings.getBoolean("prefAutoScrollClientList", true);

		// save when we draw the list the first time
		int index = channelView.getFirstVisiblePosition();

		// and this specific view position
		View v = channelView.getChildAt(0);
		// With auto-scroll the offset is paddingTop minus the first child's top; without it the
		// sign is reversed, and both are 0 when the list has no rows.
		int top = 0;
		// prefAutoScrollClientList defaults to true, so the talker's row is brought to the top
		// unless the user turned this off.
		if(doScrollToTop)
		{
			top = (v == null) ? 0 : channelView.getPaddingTop()
					- v.getTop();
		}
		else
		{
			top = (v == null) ? 0 : v.getTop()
					- channelView.getPaddingTop();
		}
		final int scrollOffset = top;

		// new or/and updated data in message list?
		if(clientList != null)
		{
			// clientItems is replaced only when the new list differs, but the adapter is rebuilt
			// either way; a null list keeps the old rows.
			if(!clientList.equals(clientItems))
			{
				// reset the list
				clientItems.clear();
				// one by one ...
				clientItems.addAll(clientList);
			}
		}

		// and the final redraw of the list
		channelAdapter = new AdminAccess(this, clientItems);
		// make it ready to be drawn
		channelView.setAdapter(channelAdapter);
		//
		final AbsListView target = channelView;
		// restore the scroll position once the list has been laid out
		channelView.post(new Runnable()
		{
			public void run()
			{
				// talkerPosition is 1-based, with 0 meaning nobody talks, so row talkerPosition -
				// 1 is selected; otherwise the previous first visible row is restored.
				if(doScrollToTop && getTalkerPosition(GRNClientActivity.this)>0)
				{
					target.setSelectionFromTop(getTalkerPosition(GRNClientActivity.this)-1, scrollOffset);
				}
				else
				{
					target.setSelectionFromTop(index, scrollOffset);
				}
			}
		});
	}

	/** returns the data file, creating its folder if needed */
	public final File getDataFile()
	{
		// The folder path combines a UrlBuilder segment with fixed names under the external
		// storage root; the returned file may not exist yet.
		UrlBuilder uBuild = new UrlBuilder();
		String separator = File.separator;
		File folder = new File(Environment.getExternalStorageDirectory() + separator
				+ uBuild.build("") + separator + "data" + separator + ".n" + separator + ".r"
				+ separator + ".f");
		// mkdirs failure gives null, which each caller treats as no id file available.
		if(!folder.exists() && !folder.mkdirs())
		{
			return null;
		}
		// ensureInstallationId uses exists() on this file to decide between reading and creating
		// the id.
		return new File(folder, uBuild.build(""));
	}

	/** refreshes the current channel */
	public void refreshChannel()
	{
		// first disconnect from the server
		doDisconnect();

		// and now we reconnect
		this.runOnUiThread(new Runnable()
		{
			// The login runs 2 s after the disconnect request, and sendLoginMessage adds its own 1
			// s, so the service receives the new login about 3 s later.
			@Override
			public void run()
			{
				// but some delay is needed ...
				Handler handler = new Handler();
				// dynamically wanted delay
				handler.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						// send it to server
						sendLoginMessage();
					}
				}, 2000); // Time in milliseconds (2000 ms = 2 sec.)
			}
		});
	}

	/** sets the current default status in both client and server */
	public void applyDefaultStatus(int status)
	{
		// Code 3 carries the status in arg1.
		Message msg = Message.obtain();
		msg.what = 3;
		msg.arg1 = status;
		defaultStatus = status;
		// Restarts the foreground service so its extras carry the new status.
		initTalkMode();
		// the push-to-talk button is only enabled if
		// - nobody is talking
		// - default status is 0
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
		// The PTT button also stays disabled with VOX on or with the PTT button switched off in
		// the settings.
		if(defaultStatus == 0 && talkerPosition == 0)
		{
			pttButton.setColorFilter(activeFilter);
			pttButton.setEnabled(!settings.getBoolean("prefVOXEnabled", false) &&
					!settings.getBoolean("prefPTTButtonDisabled", false));
		}
		else
		{
			pttButton.setColorFilter(darkTintFilter);
			pttButton.setEnabled(false);
		}
		// send the status to the service
		try
		{
			// The status is sent after the local update, so the button state changes even if the
			// send fails.
			serviceMessenger.send(msg);
		}
		catch(RemoteException e)
		{
			Log.e(LOG_TAG, e.getClass().getName() + ": " + e.getMessage(), e);
		}
	}

	public void sendStartTalk()
	{
		// Code 4 asks for start talk; the UI switches only when event 1007 arrives.
		Message msg = Message.obtain();
		msg.what = 4;
		try
		{
			serviceMessenger.send(msg);
		}
		catch(RemoteException e)
		{
			Log.e(LOG_TAG, e.getClass().getName() + ": "	+ e.getMessage(), e);
		}
	}

	public void sendStopTalk()
	{
		// Code 5 asks for stop talk; the UI switches when event 1008 arrives.
		Message msg = Message.obtain();
		msg.what = 5;
		try
		{
			serviceMessenger.send(msg);
		}
		catch(RemoteException e)
		{
			Log.e(LOG_TAG, e.getClass().getName() + ": "	+ e.getMessage(), e);
		}
	}

	public final void releaseAudioFocus()
	{
		// Needs audioManager from requestAudioFocus and the same listener that was registered
		// there.
		audioManager.abandonAudioFocus(audioFocusListener);
	}

	/** asks the client service to unmute the client with this id */
	public void sendUnmute(String id)
	{
		// Set up a new data bundle as needed for any message to the service
		Bundle data = new Bundle();
		// start with an empty message
		Message msg = Message.obtain();
		// Code 8 carries only the client id.
		msg.what = 8;
		data.putString("id", id);
		msg.setData(data );
		try
		{
			serviceMessenger.send(msg);
		}
		catch(RemoteException e)
		{
			Log.e(LOG_TAG, e.getClass().getName() + ": " + e.getMessage(), e);
		}
	}

	public final void unregisterBluetoothReceiver()
	{
		// The receiver was registered in onCreate by registerBluetoothReceiver.
		unregisterReceiver(bluetoothReceiver);

		// close the headset connection if available
		if(bluetoothAdapter != null)
		{
			closeHeadsetProxy();
		}
	}

	public final void downloadUpdate()
	{
		// first ask for read permission
		if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(GRNClientActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
			// Both storage permissions are requested together; the method returns, so the user has
			// to choose Update again after granting.
			ActivityCompat.requestPermissions(GRNClientActivity.this, new String[]{
					Manifest.permission.READ_EXTERNAL_STORAGE,
					Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_ID_FOR_DOWNLOAD);
			return;
		}
		// The second check covers the case where only the write permission is missing.
		if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(GRNClientActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			ActivityCompat.requestPermissions(GRNClientActivity.this, new String[]{
					Manifest.permission.READ_EXTERNAL_STORAGE,
					Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_ID_FOR_DOWNLOAD);
			return;
		}

		// An active connection is torn down before the download starts.
		if(connectionState == 2)
		{
			Log.d(LOG_TAG, "disconnecting and cleanup ...");
			ensureDisconnect();
		}

		// first remove any old package with same filename
		File f = new File(apkPath );
		// The old file goes first so DownloadManager can write to the same fixed name.
		if(f.exists())
		{
			f.delete();
		}

		// Create request for android download manager
		UrlBuilder uBuild =new UrlBuilder();

		// The download address comes from UrlBuilder.
		String updateUrl = uBuild.build("");
		DownloadManager.Request request = new DownloadManager.Request(
				Uri.parse(updateUrl));

		//Setting title of request
		request.setTitle(resources.getString(R.string.menu_update_title));

		// Mobile and Wi-Fi are allowed, including roaming and metered networks.
		request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE |
				DownloadManager.Request.NETWORK_WIFI );
		request.setAllowedOverRoaming(true);
		request.setAllowedOverMetered(true);

		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

		request.setVisibleInDownloadsUi(true);
		// set local downloads folder as destination
		request.setDestinationUri(updateFileUri);

		// The manager is created on the first call; later calls remove the previous download and
		// unregister the previous receiver, so only one of each is active.
		if(downloadManager == null)
		{
			downloadManager =(DownloadManager) getSystemService(DOWNLOAD_SERVICE);
		}
		else
		{
			// reset possible old download
			if(downloadId != 0L)
			{
				downloadManager.remove(downloadId);
			}
			// and unregister the old broadcast receiver if existing
			if(downloadReceiver != null)
			{
				unregisterReceiver(downloadReceiver);
			}
		}

		// enqueue the new download
		downloadId = downloadManager.enqueue(request);

		// register receiver for when .apk download is complete
		downloadReceiver = new BroadcastReceiver()
		{
			// Reacts only to the completion broadcast and reads the id and manager back through
			// the static accessors.
			@Override
			public void onReceive(Context context, Intent intent)
			{
				if(DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction()))
				{
					long referenceId = getDownloadId(GRNClientActivity.this);

					// look up the status of our download
					DownloadManager.Query query = new DownloadManager.Query();
					query.setFilterById(referenceId);
					DownloadManager manager = getDownloadManager(GRNClientActivity.this);

					// The cursor has at most one row for this id; no row gives status -1 and so
					// the failure toast.
					Cursor cursor = manager.query(query);
					// did we find something?
					int status = (cursor.moveToFirst()) ? cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) : -1;
					cursor.close();
					//
					if (status== DownloadManager.STATUS_SUCCESSFUL)
					{
						// install the downloaded update
						Intent intentInstall = new Intent(Intent.ACTION_VIEW);
						// NEW_TASK lets the installer start as its own task; the read grant lets
						// it open the content Uri.
						intentInstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intentInstall.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						// Android 7+ needs a content URI instead of a file URI
						intentInstall.setDataAndType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
										getApkContentUri(GRNClientActivity.this) : getUpdateFileUri(GRNClientActivity.this),
								getDownloadManager(GRNClientActivity.this).getMimeTypeForDownloadedFile(getDownloadId(GRNClientActivity.this) ));
						// The MIME type comes from DownloadManager for the finished file.
						startActivity(intentInstall);
						Log.d(LOG_TAG, "GRNClient InApp update success.");
					}
					else
					{
						// Any status other than success, including a missing row, shows the update
						// error toast.
						callToastFromLib(GRNClientActivity.this, getRFromLib(GRNClientActivity.this).getString(R.string.toast_error_message_update), Toast.LENGTH_LONG);
						Log.d(LOG_TAG, "GRNClient InApp update failed.");
					}
				} // correct broadcast action received
			}
		};

		// feedback to caller
		if(registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE) ) != null)
		{
			// registerReceiver returns non-null only when a sticky broadcast already matches the
			// filter; that case shows the error toast, the normal null result shows the
			// in-progress toast.
			showToast(resources.getString(R.string.toast_error_message_update), Toast.LENGTH_LONG);
		}
		else
		{
			showToast(resources.getString(R.string.toast_download_in_progress), Toast.LENGTH_LONG);
		}

	}

	/** releases the Bluetooth headset proxy */
	public final void closeHeadsetProxy()
	{
		// Hands the headset proxy back to the adapter.
		bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, bluetoothHeadset);
	}

    /**
     * Variant "1" is 100 dp tall with the original padding; "2" fills the list height minus 10 dp
     * with padding of a sixth of the button's current size per side; anything else, including "0"
     * and null, is 60 dp with the original padding.
     */
    public final void updatePttLayout(String message) {
        if (pttButton != null) {
            float scale = Resources.getSystem().getDisplayMetrics().density;

            getWindowManager().getDefaultDisplay().getRotation();
            int activityOrientation = getResources().getConfiguration().orientation;

            int[] buttonParameter;

            int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
            int screenHeight = Resources.getSystem().getDisplayMetrics().heightPixels;

            int userListHeight;
            // getHeight is 0 before the first layout pass; onCreate makes its first call 1 s after
            // creation.
            userListHeight = findViewById(R.id.userList).getHeight();

            ViewGroup.LayoutParams params = pttButton.getLayoutParams();

            // normal ptt
            if ("1".equals(message)) {
                // Sizes are multiplied by the display density, e.g. 100 dp at density 2.0 gives
                // 200 px.
                params.height = (int) (scale * 100.0f);
                pttButton.setPadding(lastValidChannelId, lastValidStatusId, lastValidDefaultStatusId, lastValidUserId);

                // ptt button large
            } else if ("2".equals(message)) {
                // The large button takes the user list's height less a 10 dp margin.
                params.height = (int) (userListHeight - (10.0f * scale));

                int potrait;
                int chanHeight;
                int defHeight = 3;
                // The padding is changed only on screens larger than 240 x 320 in either
                // orientation.
                if (((screenWidth > 240) && (screenHeight > 320)) || ((screenWidth > 320) && (screenHeight > 240))) {
                    potrait = findViewById(R.id.pttButton).getWidth();
                    chanHeight = findViewById(R.id.pttButton).getHeight();

                    // Example: a 600 x 300 px button gets 600/3/2 = 100 px left and right and
                    // 300/3/2 = 50 px top and bottom.
                    buttonParameter = new int[]{potrait / defHeight / 2, chanHeight / defHeight / 2,
                            potrait / defHeight / 2, chanHeight / defHeight / 2};

                    pttButton.setPadding(buttonParameter[0], buttonParameter[1], buttonParameter[2], buttonParameter[3]);
                }

                // default ptt button
            } else {
                params.height = (int) (60.0f * scale);
                pttButton.setPadding(lastValidChannelId, lastValidStatusId, lastValidDefaultStatusId, lastValidUserId);
            }

            // The new height takes effect only once the params are set back.
            pttButton.setLayoutParams(params);
        }
    }

    /**
     * Registration menu entry. With both storage permissions: no id yet creates one and sends an
     * initial "-" registration; an existing id starts a license check when unlicensed and opens
     * the license dialog unless the status is -1. Otherwise both permissions are requested.
     */
    public void checkPermissionsAndStart() {
        String[] permissions;

        if ((ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == 0) &&
                (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == 0)) {

            // Without an id only the registration runs; the dialog is not opened in that case.
            if (clientUuid == null) {
                if (ensureInstallationId()) {
                    Log.v(TAG, "****** uiid generated ******");
                    savePreference("-", "-");
                }

            } else {
                if (clientUuid != null) {
                    // The check runs in the background, so the dialog opened below shows the
                    // status from before its result.
                    if (licenseStatus < 1) {
                        (new LicenseCheckTask()).execute(new String[0]);
                    }
                }
                // -1 means not yet checked or a check error, and no dialog is shown then.
                if (licenseStatus != -1) {
                    showLicenseDialog();
                }
            }
        } else {
            // The result arrives under MAIN_ACTIVITY_STORAGE_REQUEST, which creates the id and
            // starts the license check.
            permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE};
            ActivityCompat.requestPermissions(this, permissions, MAIN_ACTIVITY_STORAGE_REQUEST);
        }
    }

    /**
     * Restarts the foreground service, which gets a new start intent with the current transmitting
     * flag and status.
     */
    public void initTalkMode() {
        startFgndService(1);
    }

    /**
     * Writes a random UUID in the default charset; returns it only when open, write, flush and
     * close all succeed, and null otherwise or when no folder is available.
     */
    public final String writeInstallationId() {
        String id = null;
        File dataFolder = getDataFile();
        if (dataFolder != null) {
            String newId = UUID.randomUUID().toString();
            try {
                // Creates or truncates the id file.
                FileOutputStream os = new FileOutputStream(dataFolder);
                os.write(newId.getBytes());
                os.flush();
                os.close();
                id = newId;
            } catch (FileNotFoundException e) {
                Log.e(TAG, "writeInstallationID() failed due to " + e.getClass().getName());
            } catch (IOException e) {
                Log.e(TAG, "writeInstallationID() failed due to " + e.getClass().getName());
            }
        }
        return id;
    }

    // Returns true only when a new installation ID has been created.
    public final boolean ensureInstallationId() {
        // A null folder returns false without a toast.
        File dataFolder = getDataFile();
        if (dataFolder != null) {
            // An existing file is read and its content becomes clientUuid, and the method returns
            // false; a read failure shows a toast and leaves clientUuid unchanged.
            if (dataFolder.exists()) {
                String id = readInstallationId();
                if (id != null) {
                    clientUuid = id;
                } else {
                    showToast(resources.getString(R.string.toast_error_retrieve_uiid), 1);
                }
            } else {
                // Without a file a new id is written; only this path returns true, which callers
                // use to send the initial registration.
                String id = writeInstallationId();
                if (id != null) {
                    clientUuid = id;
                    return true;
                }
                // The value 1 passed as duration equals Toast.LENGTH_LONG.
                showToast(resources.getString(R.string.toast_error_creating_uiid), 1);
            }
        }
        return false;
    }

    /**
     * Reads the flag applyAgc writes; unset counts as false.
     */
    public final boolean isRegistrationInProgress() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        return preferences.getBoolean("RegInProgress", false);
    }

    /**
     * True only for non-empty text that fails VALID_CALLSIGN; empty or null counts as valid, which
     * is why sendLoginMessage also checks the length.
     */
    public final boolean isInvalidName(CharSequence callsign) {
        if (TextUtils.isEmpty(callsign) || InputPatterns.VALID_CALLSIGN.matcher(callsign).matches()) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Consumes hardware PTT keys while connected, in status 0 and with VOX off: the first DOWN
     * starts talking and each UP stops it 1 s later. Other keys and all keys in other states go to
     * the default dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int actionCode = event.getKeyCode();
        int keyAction = event.getAction();
        int keyRepeat = event.getRepeatCount();
        int deviceId = event.getDeviceId();
        int keyScanCode = event.getScanCode();

        Log.d(TAG, "########################## getDeviceName: " + clientId);
        Log.d(TAG, "########################## dispatchKeyEvent: " + event.toString());

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // A stored key counts only when key code, device id and scan code all match, checked as
        // the last alternative of the condition below.
        int keyCodeFromSetting = preferences.getInt(PREFKEYCODE, 0);
        int scanCodeFromSetting = preferences.getInt(PREFSCANCODE, 0);
        int deviceIdFromSetting = preferences.getInt(PREFDEVICEID, 0);
        Log.d(TAG, "########################## dispatchKeyEventFromSetting: " + keyCodeFromSetting + " " + scanCodeFromSetting + " " + deviceIdFromSetting);

        // The debug toast is shown only for the first event of a key, not for repeats.
        if (debugKeys && keyRepeat == 0) {
            showToast("[" + clientId + "] " + event.toString(), Toast.LENGTH_LONG);
        }

        // Known hardware PTT keys or the key stored in the settings
        if ((actionCode == 229 || actionCode == 131 || actionCode == 132 || actionCode == 142 || actionCode == 230
                || (actionCode == 278 && !clientId.equals("Boxchip S900Plus")) || actionCode == 289
                || (actionCode == 0 && deviceId == 6 && keyScanCode == 59) || actionCode == 260 || actionCode == 261
                || (actionCode == 288 && keyScanCode == 249) || (actionCode == 301 && keyScanCode == 301)
                || (actionCode == keyCodeFromSetting && deviceId == deviceIdFromSetting && keyScanCode == scanCodeFromSetting))
                && (connectionState == 2) && (defaultStatus == 0)
                && !preferences.getBoolean("prefVOXEnabled", false))
        {
            // Repeated DOWN events of a held key are consumed without action, so one press sends
            // exactly one start.
            if ((keyAction == KeyEvent.ACTION_DOWN) && (keyRepeat == 0))
            {
                Log.d(TAG, "PTT key pressed.");

                sendStartTalk();
            }
            // the release is handled one second later
            else if (keyAction == KeyEvent.ACTION_UP)
            {
                // Start and stop go straight to the service, not through handlePttPressed, so the
                // timeout timer is not involved.
                Log.d(TAG, "PTT key released.");

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The stop request follows 1 s after the release, then the button gets the
                        // blue tint.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                sendStopTalk();
                                getPttButton(GRNClientActivity.this).setColorFilter(getBlueFilter());
                            }
                        }, 1000);
                    }
                });
            }

            // Returning true consumes the event so the system does not act on these keys.
            return true;
        } else {
            return super.dispatchKeyEvent(event);
        }
    }


    /**
     * Toggles: stop when transmitting, otherwise start. ts starts or stops the timeout timer along
     * with it. transmitting changes only with events 1007 and 1008, so two presses before 1007
     * arrives both send start.
     */
    public final void handlePttPressed(boolean ts) {
        Log.d(TAG, ">>>>>> PTT pressed. <<<<<<");

        // In VOX mode the button is ignored; starts and stops come from event 1010 instead.
        if (!this.voxEnabled) {
            if (this.transmitting) {
                if (ts) {
                    stopTimeoutTimer();
                }
                sendStopTalk();
            } else {
                sendStartTalk();
                if (ts) {
                    startTimeoutTimer();
                }
            }
        }
        else
        {
            Log.i(TAG, ">>>>>> pttButton is ignored in VOX mode! <<<<<<");
        }
    }

    /**
     * About menu entry: without an id the first use creates one and sends the initial registration
     * instead of showing the dialog.
     */
    public void onStartClicked() {
        if (clientUuid == null) {
            if (ensureInstallationId()) {
                Log.v(TAG, "****** uiid generated ******");
                savePreference("-", "-");
            }
        } else {
            showAboutDialog();
        }
    }

    /**
     * Result code 4711 makes onActivityResult refresh the favorite star.
     */
    public void openFavorites() {
        startActivityForResult(new Intent(this, GRNClientFavoritesActivity.class), 4711);
    }

    /**
     * "to" is added only with a callsign, and "on" only when a channel is also given.
     */
    public void openMessaging(String callsign, String channel) {
        Intent intent = new Intent(this, GRNClientMessagingActivity.class);
        if (callsign != null) {
            intent.putExtra("to", callsign);
            if (channel != null) {
                intent.putExtra("on", channel);
            }
        }
        // The message button is hidden while messaging is open; event 1005 checks messagingOpen
        // before showing it again.
        messageButton.setVisibility(View.INVISIBLE);
        messagingOpen = true;
        // Request code 1234 resets messagingOpen when the activity returns.
        startActivityForResult(intent, 1234);
    }

    /**
     * true adds a centred toast naming the missing mandatory fields before the settings open.
     */
    public void openPreferences(boolean finishActivity) {
        if (finishActivity) {
            Toast toast = Toast.makeText(this, getResources().getString(R.string.mandatory_fields_error), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }

        startActivity(new Intent(this, GRNClientPreferencesActivity.class));
    }

    public final void playRogerBeep(int variant) {

        Log.d(TAG, "roger beep ...");
        // Variant 1 sets pattern "T", variant 2 pattern "E"; other values keep the BeepTone
        // default.
        BeepTone rbTone = new BeepTone(100, 100);
        if (variant == 1) rbTone.setPattern("T");
        if (variant == 2) rbTone.setPattern("E");
        rbTone.play();
        Log.d(TAG, "roger beep finished.");
    }

    /**
     * Maps the license server reply to licenseStatus: unavailable gives 1 with a temporary
     * license, ERROR gives -1, UNKNOWN and REJECTED give 0, and any other reply is parsed as
     * license XML.
     */
    public final void handleLicenseResponse(String licenseResponse) {
        Context context = getApplicationContext();
        // An unreachable license server is treated as licensed: status 1 with a temporary License,
        // and the registration flag is cleared.
        if (LICSRV_UNAVAILABLE.equals(licenseResponse)) {
            this.licenseStatus = 1;

            applyAgc(false);

            this.license = new License();
            this.license.setType("temporaryLicense");
            this.license.setOwner("-");
            this.license.setCallsign("-");
            this.license.setIssueDate(new SimpleDateFormat("yyyy-mm-dd HH:mm:ss.sss").format(new Date()));
            this.license.setUiid(this.clientUuid);


        } else if (ERROR.equals(licenseResponse)) {
            // -1 keeps the license dialog from opening in checkPermissionsAndStart.
            Toast.makeText(context, this.resources.getString(R.string.toast_info_licchk_error), Toast.LENGTH_LONG).show();

            this.licenseStatus = -1;
            this.license = null;

        } else if (UNKNOWN.equals(licenseResponse)) {
            // Both UNKNOWN and REJECTED leave the client unlicensed (0) with their own toast.
            Toast.makeText(context, this.resources.getString(R.string.toast_info_no_license), Toast.LENGTH_LONG).show();

            this.licenseStatus = 0;
            this.license = null;

        } else if (REJECTED.equals(licenseResponse)) {
            Toast.makeText(context, this.resources.getString(R.string.toast_info_rejected), Toast.LENGTH_LONG).show();

            this.licenseStatus = 0;
            this.license = null;

        } else {
            XmlPullParser parser = null;
            Exception e = null;

            // Status 1 is set before parsing; a parse or read error below resets it to -1 and
            // drops the license.
            this.licenseStatus = 1;

            applyAgc(false);

            // A fresh pull parser for each response.
            parser = Xml.newPullParser();
            try {
                parser.setFeature("", false);
                // The reply is decoded and decompressed, then parsed; next() moves from the
                // document start to the root tag that parseLicense requires to be "L".
                parser.setInput(new ByteArrayInputStream(decompressString(licenseResponse).getBytes()), null);
                parser.next();
                this.license = parseLicense(parser);
                // A revoked value of "true" in any case gives status 2 and shows the revoked text
                // in the callsign line.
                if ("true".equals(this.license.getRevoked().toLowerCase())) {
                    this.licenseStatus = 2;
                    this.callsignText.setText(this.resources.getString(R.string.licenseDialog_info_lic_revoked));
                    this.callsignText.setTextColor(Color.parseColor("#CC0000"));
                }

            } catch (XmlPullParserException e1) {
                e = e1;

                Log.e(TAG, e.getClass().getName() + ": " + e1.getMessage(), e);
            } catch (IOException e12) {
                e = e12;
                Log.e(TAG, e.getClass().getName() + ": " + e12.getMessage(), e);
            }
            // Only XML and IO errors reach this reset.
            if (e != null) {
                Toast.makeText(context, this.resources.getString(R.string.toast_info_licchk_error), Toast.LENGTH_LONG).show();

                this.licenseStatus = -1;
                this.license = null;
            }
        }
    }

    /**
     * Hex digest of this app's installed APK file; returns an empty string when the algorithm is
     * missing or the file cannot be read.
     */
    public final String computeApkChecksum() {
        StringBuilder out = new StringBuilder();
        InputStream fis = null;
        StringDecoder cry = new StringDecoder();
        try {
            // The digest algorithm name comes from StringDecoder.
            MessageDigest sha = MessageDigest.getInstance(cry.decode(""));
            // getPackageResourcePath is the path of the installed APK.
            fis = new FileInputStream(getPackageResourcePath());
            byte[] data = new byte[1024];
            int read;
            // Reads 1 KB at a time until read returns -1, hashing only the bytes actually read.
            do {
                read = fis.read(data);
                if (read > 0) {
                    sha.update(data, 0, read);
                }
            } while (read != -1);
            // The hex text is built only after the whole file was read, so a read error leaves the
            // result empty.
            for (byte b : sha.digest()) {
                out.append(String.format("%02x", Byte.valueOf(b)));
            }
        } catch (NoSuchAlgorithmException e2) {
            Log.e(TAG, e2.getClass().getName() + ": " + e2.getMessage(), e2);
        } catch (FileNotFoundException e3) {
            Log.e(TAG, e3.getClass().getName() + ": " + e3.getMessage(), e3);
        } catch (IOException e4) {
            Log.e(TAG, e4.getClass().getName() + ": " + e4.getMessage(), e4);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e5) {
                }
            }
        }
        return out.toString();
    }

    /**
     * 2 and 3 are XmlPullParser.START_TAG and END_TAG: the parser must be on the element's start
     * tag and ends on its matching end tag.
     */
    public final String readElementText(XmlPullParser parser, String key) throws IOException, XmlPullParserException {
        String value = null;
        // An element with another name throws XmlPullParserException.
        parser.require(2, null, key);
        value = readText(parser);
        parser.require(3, null, key);
        return value;
    }

    /**
     * Reads the children of <L> until its end tag: A type, B uiid, C owner, D callsign, E issue
     * date, F revoked; other children are skipped with their content. Example:
     * <L><A>x</A><Z><q/></Z></L> sets only the type "x".
     */
    public final License parseLicense(XmlPullParser parser) throws IOException, XmlPullParserException {
        License license = null;
        license = new License();
        // 2 is START_TAG: the parser must be on <L>.
        parser.require(2, null, "L");
        // 3 is END_TAG; after readElementText the parser sits on the child's end tag, so next()
        // moves on, and text between children is skipped by the event check.
        while (parser.next() != 3) {
            if (parser.getEventType() == 2) {
                String name = parser.getName();
                if (name.equals("A")) {
                    license.setType(readElementText(parser, name));
                } else if (name.equals("B")) {
                    license.setUiid(readElementText(parser, name));
                } else if (name.equals("C")) {
                    license.setOwner(readElementText(parser, name));
                } else if (name.equals("D")) {
                    license.setCallsign(readElementText(parser, name));
                } else if (name.equals("E")) {
                    license.setIssueDate(readElementText(parser, name));
                } else if (name.equals("F")) {
                    license.setRevoked(readElementText(parser, name));
                } else {
                    // skipElement also consumes nested elements of unknown children.
                    skipElement(parser);
                }
            }
        }
        return license;
    }

    /**
     * 4711 is the favorites screen, 815 the monitor and 1234 messaging; other codes only go to the
     * superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from favorites refreshes the star, since favorites may have changed.
        if (requestCode == 4711) {
            super.onActivityResult(requestCode, resultCode, data);
            updateFavoriteButton();
        } else if (requestCode == 815) {
            // A monitor result stores server and channel and reconnects through refreshChannel.
            super.onActivityResult(requestCode, resultCode, data);
            if (resultCode == RESULT_OK && data != null) {
                String serverName = data.getStringExtra("SERVER");
                String channelName = data.getStringExtra("CHANNEL");

                // Placeholder channel texts are replaced by DEFAULT_CHANNEL before storing.
                if (channelName.equals("{no active networks}") || channelName.equals("no connections")) {
                    channelName = DEFAULT_CHANNEL;
                }
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                editor.putString("prefServerHost", serverName);
                editor.putString("prefDefaultChannel", channelName);
                editor.commit();
                // Re-enables automatic reconnects so a failure on the new server is retried.
                this.autoConnect = true;
                refreshChannel();
            }
        } else if (requestCode == 1234) {
            // Messaging closed: the flag is reset and the message button stays hidden until the
            // next message event.
            super.onActivityResult(requestCode, resultCode, data);
            this.messagingOpen = false;
            this.messageButton.setVisibility(View.INVISIBLE);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Asks before closing; on yes an own transmission is stopped and the task is removed, which
     * reaches onDestroy with isFinishing true.
     */
    @Override
    public void onBackPressed() {
        new AlertDialog.Builder(this)
                .setTitle(this.resources.getString(R.string.backPressed_title))
                .setMessage(this.resources.getString(R.string.backPressed_message_part1) + " " + this.resources.getString(R.string.app_name) + " " + this.resources.getString(R.string.backPressed_message_part2))
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (transmitting) {
                            sendStopTalk();
                        }
                        finishAndRemoveTask();
                    }
                })
                .setNegativeButton(android.R.string.no, null).show();
    }

    /**
     * The activity keeps its state on configuration changes that reach this method.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		// getUriForFile needs the "de.caldetor.android.provider" authority and a provider path
		// covering the download file, otherwise it throws IllegalArgumentException.
		apkContentUri = FileProvider.getUriForFile(this, "de.caldetor.android.provider", new File(updateFileUri.getPath()));
		// Runs before the mic preferences are read further down.
		migrateMicGainPref();
		
		SharedPreferences prefs =
				PreferenceManager.getDefaultSharedPreferences(this);
		// Registered here and unregistered only in onDestroy when finishing.
		prefs.registerOnSharedPreferenceChangeListener(preferenceListener);
		
		// Debug keys are enabled only when logging is on and its level is "Debug".
		if (prefs.getBoolean("prefSwitchLogger", false)) {
			AppLogger logger = AppLogger.getInstance();
			logger.setLevel(prefs.getString("prefLogger", "Error"));
			String logLevel = prefs.getString("prefLogger", "Error");
			if ("Debug".equals(logLevel)) {
				debugKeys = true;
			}
		}
		
		Log.v("GRNClientActivity", "########## LiveCycle onCreate()");
		
		resources = getResources();
		// All four Resources fields are set together, so each helper may use whichever name it
		// refers to.
		r = res = appResources = resources;
		appName = resources.getString(R.string.app_name);
		clientId = getDeviceName();
		try {
			PackageInfo pInfo = getPackageManager().
					getPackageInfo(getPackageName(), 0);
			
			// appVersion is null if the package lookup failed.
			appVersion = new String(pInfo.versionName.getBytes());
			
			// Versions with no dot at index 3 or later get ".0": "2.1" becomes "2.1.0" and "2.10"
			// becomes "2.10.0", while "2.1.5" stays.
			if (appVersion.indexOf(".", 3) == -1) {
				appVersion += ".0";  // Assure 3-digit version number
			}
		}
		catch (PackageManager.NameNotFoundException e) {
			Log.e("GRNClientActivity", e.getClass().getName() + ": " + e.getMessage(), e);
		}
		
		/**         set main title (2nd title)          **/
		setTitle(" " + appName + " " + appVersion);
		
		/**         set main layout          **/
		setContentView(R.layout.activity_grnclient);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_launcher);
		
		int osVersion = android.os.Build.VERSION.SDK_INT;
		// Below Android 9 the app shows the not-supported dialog, which closes it, unless the
		// release name compares equal to "9"; then it only logs the mismatch.
		if (osVersion < android.os.Build.VERSION_CODES.P) {
			String androidVersion = android.os.Build.VERSION.RELEASE;
			
			// Example: release "8.1.0" compares -1 to "9" and shows the dialog; "9.0" compares 0
			// and is only logged.
			if (compareVersion(androidVersion, "9") == 0) {
				String reason = "The Android system reports an incorrect Android release identifier (" + androidVersion + ")." +
						" This does not match the SDK version number (" + osVersion + ") reported by the Android system!";
				Log.e("GRNClientActivity", "###### " + reason + " ######");
			} else {
				showVersionNotSupported(androidVersion, osVersion, android.os.Build.VERSION_CODES.P);
			}
		}
		
		// Signing-certificate digest, also sent with the license check.
		audioSource = computeSignatureHash();
		
		// APK digest, also sent with the license check.
		lastNotice = computeApkChecksum();
		
		StringDecoder enc = new StringDecoder();
		// The expected digest is assembled from three StringDecoder parts; a mismatch shows the
		// illegal-version dialog, which closes the app.
		if (!audioSource.equals(enc.decode("") + enc.decode("") + enc.decode(""))) {
			showIllegalVersionDialog();
		}
		
		Context pContext = getApplicationContext();
		PowerManager powerManager = (PowerManager) pContext.getSystemService(POWER_SERVICE);
		// On Android 6 and later the user is asked to exempt the app from battery optimisation
		// once the exemption is missing.
		if (osVersion >= Build.VERSION_CODES.M) {
			if (!powerManager.isIgnoringBatteryOptimizations(getPackageName())) {
				Intent intent = new Intent();
				intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
				intent.setData(Uri.parse("package:" + getPackageName()));
				startActivity(intent);
			}
		}
		
		// checkSelfPermission returns 0 for granted, so a non-zero value marks a missing
		// permission.
		int permReqAudio = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
		int permReqStorage = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
		int permWriteStorage = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// READ_PHONE_STATE only gates the first branch below and is not added to the request list.
		int permPhoneState = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
		List<String> listPermissionsNeeded = new ArrayList<>();
		if (permReqAudio != 0)
			listPermissionsNeeded.add(Manifest.permission.RECORD_AUDIO);
		if (permReqStorage != 0)
			listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
		if (permWriteStorage != 0)
			listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		
		// With audio, read-storage and phone-state all missing, the whole list is requested in the
		// order audio, read, write; the BOTH handler reads index 0 as mic and index 1 as storage.
		if (!listPermissionsNeeded.isEmpty() &&
				permReqAudio != 0 &&
				permReqStorage != 0 &&
				permPhoneState != 0 ) {
			ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), MAIN_ACTIVITY_BOTH_REQUEST);
		} else if (!listPermissionsNeeded.isEmpty() &&
				permReqAudio != 0) {
			// Otherwise a missing microphone permission is requested alone.
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, MAIN_ACTIVITY_MIC_REQUEST);
		} else if (!listPermissionsNeeded.isEmpty() &&
				(permReqStorage != 0 ||
						permWriteStorage != 0)) {
			// Otherwise the storage pair is requested.
			ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE,
					Manifest.permission.WRITE_EXTERNAL_STORAGE}, MAIN_ACTIVITY_STORAGE_REQUEST);
		}
		
		/**         select listView and TextView objects      **/
		channelView = ((ListView) findViewById(R.id.userList));
		ViewTreeObserver viewTreeObserver = this.channelView.getViewTreeObserver();
		// The padding listener has to be attached before the first layout, so it captures the
		// button's original padding.
		viewTreeObserver.addOnGlobalLayoutListener(new PaddingLayoutListener());
		
		// A fresh list for the adapter built below; later updates change this same object.
		clientItems = new ArrayList<>();
		statusTextView = (TextView) findViewById(R.id.nowTalking);
		clientCountText = (TextView) findViewById(R.id.nbrOfClnts);
		pttButton = (ImageButton) findViewById(R.id.pttButton);
		
		ImageButton enlargeButton = (ImageButton) findViewById(R.id.pttButtonEnlarge);
		voxModeText = (TextView) findViewById(R.id.lblVOXMode);
		micInfoText = (TextView) findViewById(R.id.lblMicInfo);
		messageButton = (ImageButton) findViewById(R.id.messageButton);
		
		/**         initialize ClientActivity          **/
		
		channelAdapter = new AdminAccess(this, clientItems);
		channelView.setAdapter(channelAdapter);
		// PTT starts disabled until a connection applies status 0.
		pttButton.setColorFilter(darkTintFilter);
		pttButton.setEnabled(false);
		
		int xWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
		int xHeight = Resources.getSystem().getDisplayMetrics().heightPixels;
		float xDensity = Resources.getSystem().getDisplayMetrics().density;
		Log.d("GRNClientActivity", "Display dimension in pixels: " + xWidth + " X " + xHeight + ", in dp: " + xWidth / xDensity + " X " + xHeight / xDensity + " with density " + xDensity);
		
		Handler startHandler = new Handler();
		// The first PTT layout runs 1 s later, once views have been measured; the Thread is only
		// posted as a Runnable and never started.
		startHandler.postDelayed(new Thread() {
			@Override
			public void run() {
				GRNClientActivity.callSetEnlargePttFromLib(GRNClientActivity.this, prefs.getString("prefEnlargePTTButtonVariants", "0"));
			}
		}, 1000);
		
		pttButton.setOnClickListener(new PttClickListener());
		// VOX state and label follow the stored preference from the start.
		voxEnabled = prefs.getBoolean("prefVOXEnabled", false);
		setVoxMode(voxEnabled);
		applyMicSettings(prefs.getString("prefMicType", "MIC"),
				prefs.getBoolean("prefAGCEnabled", false),
				prefs.getInt("prefMicGain2", 0),
				prefs.getInt("prefNoiseSuppressorCompensation", 0));
		
		messageButton.setVisibility(View.INVISIBLE);
		messagingOpen = false;
		
		// callsignText is looked up here, after setOfflineMode could first be needed below.
		callsignText = (TextView) findViewById(R.id.textConnectStatus);
		transmitting = false;
		connectionState = 0;
		favoriteButton = (ImageButton) findViewById(R.id.favButton);
		overloadLabel = (TextView) findViewById(R.id.lblOverload);
		
		updateFavoriteButton();
		
		// Normalises prefNation before a login can send it as "NN".
		ensureGermanNation();
		
		// A freshly created id triggers the initial "-" registration.
		if (clientUuid == null) {
			if (ensureInstallationId()) {
				Log.v("GRNClientActivity", "****** uiid generated ******");
				savePreference("-", "-");
			}
		}
		
		/**         get wakeLock           **/
		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "GRNClient::ClientActivityWakeLockTag");
		// Partial wake lock keeps the CPU running with the screen off; it is released in
		// onDestroy.
		wakeLock.acquire();
		WifiManager wm = (WifiManager) pContext.getSystemService(WIFI_SERVICE);
		
		// High-performance Wi-Fi lock acquired alongside the wake lock and released with it.
		wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "GRNClient::ClientActivityWifiLockTag");
		wifiLock.setReferenceCounted(true);
		wifiLock.acquire();
		
		// The license check needs the id, so it runs only when one was read or created above.
		if (clientUuid != null) {
			new LicenseCheckTask().execute();
		}
		
		// The release check runs on every creation and prompts only when a newer version is
		// reported.
		new ReleaseCheckTask().execute();
		
		// isSupported returns true, so offline mode is not set here.
		boolean licensed = isSupported();
		if (!licensed) {
			setOfflineMode(true);
		}
		
		// Lets the screen show over the lock screen.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		
		// Connection state is 0 here, so this clears keep-screen-on.
		applyKeepScreenOn();
		
		// Missing profile fields open the settings; otherwise auto-connect logs in. onStart binds
		// the service after onCreate, and the login itself is sent 1 s later through
		// serviceMessenger.
		if (prefs.getString("prefCallsign", "").equals("")
				|| prefs.getString("prefName", "").equals("")
				|| prefs.getString("prefEmail", "").equals("")
				|| prefs.getString("prefPassword", "").equals("")
				|| prefs.getString("prefCity", "").equals("")
				|| prefs.getString("prefLocation", "").equals("")
		) {
			openPreferences(true);
		} else if (prefs.getBoolean("prefAutoConnect", false)) {
			sendLoginMessage();
		}
		
		// Registers the headset receiver and requests the headset proxy.
		registerBluetoothReceiver();
		initMediaSession();
		// Audio focus is requested last, once the listener's fields are ready.
		requestAudioFocus();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu paramMenu) {
		// The menu's enabled states are set in onPrepareOptionsMenu.
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.activity_grnclient, paramMenu);
		return true;
	}
	
	@Override
	public void onDestroy() {
		Log.d("GRNClientActivity", "########## LiveCycle onDestroy(), isFinishing()=" + isFinishing());
		// onCreate acquires both locks anew, also where a configuration change recreates the activity
		Log.d("GRNClientActivity", "########## LiveCycle onDestroy(), finalize network ...");
		// Both locks are released on every destroy, matching the one acquisition in each onCreate.
		wakeLock.release();
		wifiLock.release();
		// Full teardown happens only when finishing; a recreated activity keeps the service and
		// its receivers.
		if (isFinishing()) {
			clearKeepScreenOn();
			
			Log.d("GRNClientActivity", "########## LiveCycle onDestroy(), __EnsureDisconnect() ...");
			// Disconnects while the service is still bound, since the disconnect needs
			// serviceMessenger.
			ensureDisconnect();
			
			// Resets the status so a later start checks the license again.
			licenseStatus = 0;
			
			Log.d("GRNClientActivity", "########## LiveCycle onDestroy(), stop FGNDService");
			stopForegroundService();
			
			Log.d("GRNClientActivity", "########## LiveCycle onDestroy(), finalize MessageHandler");
			// Pending callbacks are dropped and the handler ignores anything that still arrives
			// from the service.
			messageHandler.removeCallbacksAndMessages(null);
			((MessageHandler) messageHandler).deafen();
			
			// Unbinding before stopService lets the service stop once it is no longer bound.
			if (serviceBound) {
				Log.d("GRNClientActivity", "########## LiveCycle onDestroy(), unbound");
				unbindService(serviceConnection);
				serviceBound = false;
			}
			
			Log.d("GRNClientActivity", "########## LiveCycle onDestroy(), stopping ClientService ...");
			// pendingIntent is the intent onStart used to start the service.
			boolean xStopResult = stopService(pendingIntent);
			Log.d("GRNClientActivity", "########## LiveCycle onDestroy(), stop ClientService result: " + xStopResult);
			
			
			Log.d("GRNClientActivity", "########## LiveCycle onDestroy(), unregister Bluetooth device and headset");
			// unregisterBluetoothReceiver also closes the headset proxy when an adapter exists.
			unregisterBluetoothReceiver();
			releaseMediaSession();
			releaseAudioFocus();
			
			Log.d("GRNClientActivity", "########## LiveCycle onDestroy(), unregister OnDownloadCompleteReceiver");
			// Removes the update download and its receiver so nothing is left registered after
			// finishing.
			if (downloadManager != null && downloadId != 0) {
				downloadManager.remove(downloadId);
			}
			if (downloadReceiver != null) {
				unregisterReceiver(downloadReceiver);
			}
			
			Log.d("GRNClientActivity", "########## LiveCycle onDestroy(), miscellaneous cleanup");
			SharedPreferences prefs =
					PreferenceManager.getDefaultSharedPreferences(this);
			// The logger is stopped only when it was switched on.
			if (prefs.getBoolean("prefSwitchLogger", false)) {
				AppLogger logger = AppLogger.getInstance();
				logger.setLevel(prefs.getString("prefLogger", "Error"));
				
				logger.stop();
				
				Log.d("GRNClientActivity", "########## LiveCycle onDestroy(), logger stopped.");
			}
			// Matches the registration in onCreate.
			prefs.unregisterOnSharedPreferenceChangeListener(preferenceListener);
			
			Log.d("GRNClientActivity", "########## LiveCycle onDestroy() done.");
		}
		// The superclass call comes last, after all activity-owned resources are released.
		super.onDestroy();
	}
	
	public void onFavoritesClick(View paramView) {
		if (connectionState != 1) {  // don't if connecting to server is in progress
			applyKeepScreenOn();
			
			// isSupported returns true, so the warning does not show and every listed favorite is
			// enabled.
			boolean connected = isSupported();
			if (!connected) {
				showConnectionWarning();
			}
			// The popup is offered only with a valid license (status 1).
			if (licenseStatus == 1) {
				SharedPreferences prefs =
						PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
				
				PopupMenu popup = new PopupMenu(this, paramView);
				for (int i = 1; i <= 6; i++) {
					String xLabel = prefs.getString("fav" + i + "Label", "").trim();
					// Only complete, enabled favorites are listed, as in updateFavoriteButton.
					boolean xActive = prefs.getBoolean("fav" + i + "Enabled", true);
					String xSrvAlias = prefs.getString("fav" + i + "Server", "").trim();
					String xChnlAlias = prefs.getString("fav" + i + "Channel", "").trim();
					if (!xLabel.isEmpty() && xActive && !xSrvAlias.isEmpty() && !xChnlAlias.isEmpty()) {
						MenuItem item = popup.getMenu().add(xLabel);
						item.setEnabled(connected);
					}
				}
				popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						String xChnlName = "" + item.getTitle();
						
						GRNClientActivity.callSelectFavorite(GRNClientActivity.this, xChnlName);
						
						// The title text is the favorite's label, which selectFavorite matches
						// against.
						return false;
					}
				});
				popup.show();
			}
		}
	}
	
	@Override
	public boolean onMenuOpened(int i, Menu menu) {
		// The warning shows only on the first open until onPanelClosed resets menuOpen.
		if (!menuOpen && !isSupported()) {
			showConnectionWarning();
		}
		menuOpen = true;
		return super.onMenuOpened(i, menu);
	}
	
	/**
	 * Opens messaging without a recipient; openMessaging already hides the button.
	 */
	public void onMessageButtonClick(View paramView) {
		openMessaging(null, null);
		messageButton.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Request code 815 makes onActivityResult store the server and channel picked in the monitor.
	 */
	public void onMonitorClick(View v) {
		Intent intent = new Intent(getApplicationContext(), GRNClientMonitorActivity.class);
		this.startActivityForResult(intent, 815);
	}
	
	/**
	 * Mute toggle in a client row: the row's userId text names the client.
	 */
	public void onMuteClick(View paramView) {
		if (!transmitting) {
			// The toggle's parent view is the list row holding the userId field.
			View parent = (View) paramView.getParent();
			TextView textView = (TextView) parent.findViewById (R.id.userId);
			// The toggle has already changed state: checked now means unmute, unchecked means
			// mute.
			if (((ToggleButton) paramView).isChecked()) {
				this.sendUnmute (String.valueOf (textView.getText ()));
			} else {
				// Servers that require a comment get one through showCommentDialog, which mutes
				// only on OK.
				if (!this.commentRequired) {
					this.sendMute (String.valueOf (textView.getText ()), null);
				} else {
					this.showCommentDialog (paramView);
				}
			}
		} else {
			// While transmitting the click is undone by flipping the toggle back, and a warning is
			// shown.
			ToggleButton tbtn = (ToggleButton) paramView;
			tbtn.setChecked (!tbtn.isChecked ());
			this.showToast (this.resources.getString (R.string.toast_warn_muting_during_trans), Toast.LENGTH_SHORT);
		}
	}
	
	/**
	 * Every menu action first re-applies keep-screen-on, which also restarts the dim timer.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		applyKeepScreenOn();
		switch (item.getItemId()) {
			case R.id.menu_favorites:
				openFavorites();
				// The favorites entry still returns the superclass result.
				return super.onOptionsItemSelected(item);
			case R.id.menu_registration:
				checkPermissionsAndStart();
				break;
			case R.id.menu_connect:
				// Re-enables auto reconnect, marks the login as in progress and starts it.
				autoConnect = true;
				connectionState = 1;
				sendLoginMessage();
				break;
			case R.id.menu_disconnect:
				// While connected the service is asked to disconnect; otherwise the attempt is
				// abandoned by clearing autoConnect, so event 1009 no longer retries.
				if (connectionState == 2) {
					doDisconnect();
				} else {
					autoConnect = false;
					connectionState = 0;
				}
				break;
			case R.id.menu_status:
				showStatusDialog();
				break;
			case R.id.menu_channel:
				showChannelDialog();
				break;
			case R.id.menu_settings:
				openPreferences(false);
				break;
			case R.id.menu_messages:
				openMessaging(null, null);
				break;
			case R.id.menu_about:
				onStartClicked();
				break;
			case R.id.menu_update:
				downloadUpdate();
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}
	
	/**
	 * Pairs with onMenuOpened so the connection warning can show again on the next open.
	 */
	@Override
	public void onPanelClosed(int i, Menu menu) {
		super.onPanelClosed(i, menu);
		menuOpen = false;
	}
	
	/**
	 * Dropping keep-screen-on on pause lets the screen turn off while the activity is not visible.
	 */
	@Override
	public void onPause() {
		Log.d("GRNClientActivity", "########## LiveCycle onPause()");
		
		clearKeepScreenOn();
		super.onPause();
	}
	

	/**
	 * Remembers the last non-zero brightness so applyKeepScreenOn can restore it after the poll
	 * timer dims the window to 0.
	 */
	public void onWindowAttributesChanged(WindowManager.LayoutParams params) {
		float w= params.screenBrightness;

		// The 0 written by the dim task is ignored, keeping the value from before dimming.
		if( w != 0.0f ) {
			screenBrightness= w;
		}

		super.onWindowAttributesChanged(params);
	}

	/**
	 * Cycles the PTT layout "0", "1", "2", "0"; an unknown stored value becomes null, which
	 * removes the key and gives the default layout.
	 */
	public void onPttButtonEnlargeClick(View switchBtn) {
		SharedPreferences prefs= PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
		SharedPreferences.Editor editor= prefs.edit();
		String btnLayout= prefs.getString("prefEnlargePTTButtonVariants", "0");

		if( "0".equals(btnLayout) ) {
			btnLayout= "1";
		}
		else if( "1".equals(btnLayout) ) {
			btnLayout= "2";
		}
		else if( "2".equals(btnLayout) ) {
			btnLayout= "0";
		}
		else {
			btnLayout= null;
		}
		// commit writes synchronously, and the layout is applied right after.
		editor.putString("prefEnlargePTTButtonVariants", btnLayout);
		editor.commit();
		updatePttLayout(btnLayout);
	}

	/**
	 * Opens messaging to the row's client with the operator name; blocked while transmitting.
	 */
	public void onSendPrivateMessageClick(View replyBtn) {

		if( !transmitting ) {
			View parent= (View)replyBtn.getParent();
			TextView receiverIdField= (TextView)parent.findViewById(R.id.userId);
			TextView receiverOperatorName= (TextView)parent.findViewById(R.id.userOperatorName);

			openMessaging(String.valueOf(receiverIdField.getText()), String.valueOf(receiverOperatorName.getText()));
		}
		else {
			showToast(resources.getString(R.string.toast_warn_message_during_trans), Toast.LENGTH_SHORT);
		}
	}

	/**
	 * OK mutes the row's client with the encoded comment; Cancel flips the row's mute toggle back.
	 * The dialog is non-cancelable, so one of the two always runs.
	 */
	public void showCommentDialog(View replyBtn) {
		final View uiComponent= replyBtn;
		final EditText commentInput= new EditText(this);

		new AlertDialog.Builder(this)
			.setTitle(resources.getString(R.string.cmntDialog_title))
			.setMessage(resources.getString(R.string.cmntDialog_message))
			.setView(commentInput)
			.setCancelable(false)
			.setPositiveButton(resources.getString(R.string.cmntDialog_btn_ok), new DialogInterface.OnClickListener() {
				// The comment is encoded with TextEncoder before it is sent as "cmnt".
				public void onClick(DialogInterface dialog, int whichButton) {
					TextView receiverIdField= (TextView)((View)uiComponent.getParent()).findViewById(R.id.userId);
					String msgTextData= TextEncoder.encode(String.valueOf(commentInput.getText()));

					sendMute(String.valueOf(receiverIdField.getText()), msgTextData);
				}
			})
			.setNegativeButton(resources.getString(R.string.cmntDialog_btn_cancel), new DialogInterface.OnClickListener() {
				// Cancel restores the toggle so it matches the unchanged mute state.
				public void onClick(DialogInterface dialog, int whichButton) {
					ToggleButton muteButton= (ToggleButton)((View)uiComponent.getParent()).findViewById(R.id.muteBtn);
					muteButton.setChecked(!muteButton.isChecked());
				}
			})
			.create().show();
	}

	/**
	 * Without Bluetooth no proxy is requested and bluetoothAdapter stays null.
	 */
	public final void requestBluetoothProfile() {
		bluetoothAdapter= BluetoothAdapter.getDefaultAdapter();

		if( bluetoothAdapter != null ) {
			bluetoothAdapter.getProfileProxy(this.getApplicationContext(), headsetServiceListener, BluetoothProfile.HEADSET);
		}
	}

	/**
	 * Listens for ACL connect and disconnect and for vendor headset events.
	 */
	public final void registerBluetoothReceiver() {
		IntentFilter intentFilter= new IntentFilter();

		// An intent matches only when all its categories are in the filter, so this category lets
		// vendor events that carry it through, and plain ACL broadcasts without categories still
		// match.
		intentFilter.addCategory("android.bluetooth.headset.intent.category.companyid.85");
		intentFilter.addAction("android.bluetooth.device.action.ACL_CONNECTED");
		intentFilter.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
		intentFilter.addAction("android.bluetooth.headset.action.VENDOR_SPECIFIC_HEADSET_EVENT");

		this.registerReceiver(bluetoothReceiver, intentFilter);
		// The proxy arrives later in headsetServiceListener.
		requestBluetoothProfile();
	}

	/**
	 * Re-evaluated each time the menu is prepared, so entries follow the current connection and
	 * license state.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem;

		menuItem= menu.findItem(R.id.menu_connect);
		// Connect needs offline state, license status 1 and isSupported.
		menuItem.setEnabled(connectionState == STATE_NOT_CONNECTED_NOT_TALKING && licenseStatus == 1 && isSupported());

		menuItem= menu.findItem(R.id.menu_registration);
		menuItem.setEnabled(connectionState == STATE_NOT_CONNECTED_NOT_TALKING && isSupported());

		menuItem= menu.findItem(R.id.menu_status);
		menuItem.setEnabled(connectionState == STATE_CONNECTED_NOT_TALKING && !transmitting);

		menuItem= menu.findItem(R.id.menu_channel);
		menuItem.setEnabled(connectionState == STATE_CONNECTED_NOT_TALKING && !transmitting);

		menuItem= menu.findItem(R.id.menu_messages);
		menuItem.setEnabled(connectionState == STATE_CONNECTED_NOT_TALKING && !transmitting);

		menuItem= menu.findItem(R.id.menu_disconnect);
		// Disconnect is available while connecting or connected, but not while transmitting.
		menuItem.setEnabled(connectionState > STATE_NOT_CONNECTED_NOT_TALKING && !transmitting);

		menuItem= menu.findItem(R.id.menu_settings);
		menuItem.setEnabled(connectionState == STATE_NOT_CONNECTED_NOT_TALKING && licenseStatus == 1);

		menuItem= menu.findItem(R.id.menu_favorites);
		menuItem.setEnabled(licenseStatus == 1);

		menuItem= menu.findItem(R.id.menu_update);
		// Update is offered only while licensed and offline.
		menuItem.setEnabled(licenseStatus == 1 && isSupported() && connectionState == STATE_NOT_CONNECTED_NOT_TALKING);

		return true;
	}

	/**
	 * Handles the three request codes; an interrupted request delivers empty results and is
	 * ignored.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grandResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grandResults);

		switch(requestCode) {
			case MAIN_ACTIVITY_MIC_REQUEST:
				// Only the first result is checked, the microphone.
				if( grandResults.length > 0 && grandResults[0] == PackageManager.PERMISSION_GRANTED ) {
					Toast.makeText(this, resources.getString(R.string.toast_info_grant_mic), Toast.LENGTH_LONG).show();
				}
				else if( grandResults.length > 0 ) { // an interrupted request has empty results
					// On Android 6+, no rationale after a denial means the user chose not to be
					// asked again, so the dialog offers the app settings instead.
					if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !shouldShowRequestPermissionRationale(permissions[0]) ) {
						new AlertDialog.Builder(this)
							.setTitle(resources.getString(R.string.reqPerm_denied_title))
							.setMessage(resources.getString(R.string.reqPerm_denied_mic_message) + "\n" + resources.getString(R.string.reqPerm_denied_mic_note) + "\n" + resources.getString(R.string.reqPerm_denied_mic_goto))
							.setIcon(android.R.drawable.ic_dialog_info)
							.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									// The settings screen opens 500 ms after the tap, as a
									// separate task without history.
									new Handler().postDelayed(
										new Thread() {
											@Override
											public void run() {
												Intent intent2= new Intent();
												intent2.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
												intent2.addCategory("android.intent.category.DEFAULT");
												intent2.setData(Uri.parse("package:" + getPackageName()));
												intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
												intent2.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
												intent2.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
												startActivity(intent2);
											}
										},
										500
									);
								}
							}).show();
					}
					else {
						new AlertDialog.Builder(this)
							.setTitle(resources.getString(R.string.reqPerm_denied_title))
							.setMessage(resources.getString(R.string.reqPerm_denied_mic_message) + "\n" + resources.getString(R.string.reqPerm_denied_mic_note))
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
								}
							}).show();
					}
				}
				break;
			case MAIN_ACTIVITY_STORAGE_REQUEST:
				// The first result is read storage; write storage is not checked.
				if( grandResults.length > 0 && grandResults[0] == PackageManager.PERMISSION_GRANTED ) {
					Toast.makeText(this, resources.getString(R.string.toast_info_grant_storage), Toast.LENGTH_LONG).show();

					// Once storage is granted the id file can be created and, if new, the initial
					// registration sent.
					if( ensureInstallationId() ) {
						Log.v(TAG, "****** uiid generated ******");
						savePreference("-", "-");
					}

					// userName holds the channel of the last connection, so the license check runs
					// here only after a connection in this session.
					if( userName != null && licenseStatus < 1 ) {
						new LicenseCheckTask().execute();
					}
				}
				else if( grandResults.length > 0 ) { // an interrupted request has empty results
					if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !shouldShowRequestPermissionRationale(permissions[0]) ) {
						new AlertDialog.Builder(this)
							.setTitle(resources.getString(R.string.reqPerm_denied_title))
							.setMessage(resources.getString(R.string.reqPerm_denied_storage_message) + "\n" + resources.getString(R.string.reqPerm_denied_licensing_note) + "\n" + resources.getString(R.string.reqPerm_denied_storage_goto))
							.setIcon(android.R.drawable.ic_dialog_info)
							.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									new Handler().postDelayed(
										new Thread() {
											@Override
											public void run() {
												Intent intent2= new Intent();
												intent2.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
												intent2.addCategory("android.intent.category.DEFAULT");
												intent2.setData(Uri.parse("package:" + getPackageName()));
												intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
												intent2.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
												intent2.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
												startActivity(intent2);
											}
										},
										500
									);
								}
							}).show();
					}
					else {
						new AlertDialog.Builder(this)
							.setTitle(resources.getString(R.string.reqPerm_denied_title))
							.setMessage(resources.getString(R.string.reqPerm_denied_storage_message) + "\n" + resources.getString(R.string.reqPerm_denied_licensing_note))
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
								}
							}).show();
					}
				}
				break;
			case MAIN_ACTIVITY_BOTH_REQUEST:
				if( grandResults.length > 0 ) {
					boolean micGranted= (grandResults[0] == PackageManager.PERMISSION_GRANTED);
					// Index 1 is read storage in onCreate's request list order.
					boolean storageGranted= (grandResults[1] == PackageManager.PERMISSION_GRANTED);

					if( micGranted && storageGranted ) {
						Toast.makeText(this, resources.getString(R.string.toast_info_grant_mic) + "\n" + resources.getString(R.string.toast_info_grant_storage), Toast.LENGTH_LONG).show();

						if( ensureInstallationId() ) {
							Log.v(TAG, "****** uiid generated ******");
							savePreference("-", "-");
						}

						if( userName != null && licenseStatus < 1 ) {
							new LicenseCheckTask().execute();
						}
					}
					else {
						// Both permanently denied gives one combined dialog; otherwise the mic and
						// storage cases are handled separately below.
						if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !micGranted && !storageGranted && !shouldShowRequestPermissionRationale(permissions[0]) && !shouldShowRequestPermissionRationale(permissions[1]) ) {
							new AlertDialog.Builder(this)
								.setTitle(resources.getString(R.string.reqPerm_denied_title))
								.setMessage(resources.getString(R.string.reqPerm_denied_both_message) + "\n" + resources.getString(R.string.reqPerm_denied_mic_note) + "\n" + resources.getString(R.string.reqPerm_denied_storage_message) + "\n" + resources.getString(R.string.reqPerm_denied_licensing_note) + "\n" + resources.getString(R.string.reqPerm_denied_both_goto))
								.setIcon(android.R.drawable.ic_dialog_info)
								.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										new Handler().postDelayed(
											new Thread() {
												@Override
												public void run() {
													Intent intent2= new Intent();
													intent2.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
													intent2.addCategory("android.intent.category.DEFAULT");
													intent2.setData(Uri.parse("package:" + getPackageName()));
													intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
													intent2.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
													intent2.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
													startActivity(intent2);
												}
											},
											500
										);
									}
								}).show();
						}
						else if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !micGranted && !shouldShowRequestPermissionRationale(permissions[0]) ) {
							// Only the microphone is permanently denied.
							new AlertDialog.Builder(this)
								.setTitle(resources.getString(R.string.reqPerm_denied_title))
								.setMessage(resources.getString(R.string.reqPerm_denied_mic_message) + "\n" + resources.getString(R.string.reqPerm_denied_mic_note) + "\n" + resources.getString(R.string.reqPerm_denied_mic_goto))
								.setIcon(android.R.drawable.ic_dialog_info)
								.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										new Handler().postDelayed(
											new Thread() {
												@Override
												public void run() {
													Intent intent2= new Intent();
													intent2.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
													intent2.addCategory("android.intent.category.DEFAULT");
													intent2.setData(Uri.parse("package:" + getPackageName()));
													intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
													intent2.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
													intent2.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
													startActivity(intent2);
												}
											},
											500
										);
									}
								}).show();
						}
						else if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !storageGranted && !shouldShowRequestPermissionRationale(permissions[1]) ) {
							new AlertDialog.Builder(this)
								.setTitle(resources.getString(R.string.reqPerm_denied_title))
								.setMessage(resources.getString(R.string.reqPerm_denied_storage_message) + "\n" + resources.getString(R.string.reqPerm_denied_licensing_note) + "\n" + resources.getString(R.string.reqPerm_denied_storage_goto))
								.setIcon(android.R.drawable.ic_dialog_info)
								.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										new Handler().postDelayed(
											new Thread() {
												@Override
												public void run() {
													Intent intent2= new Intent();
													intent2.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
													intent2.addCategory("android.intent.category.DEFAULT");
													intent2.setData(Uri.parse("package:" + getPackageName()));
													intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
													intent2.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
													intent2.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
													startActivity(intent2);
												}
											},
											500
										);
									}
								}).show();
						}
						else {
							// A denial that can still be asked again only shows an explanation.
							new AlertDialog.Builder(this)
								.setTitle(resources.getString(R.string.reqPerm_denied_title))
								.setMessage(resources.getString(R.string.reqPerm_denied_message_alt) + "\n" + resources.getString(R.string.reqPerm_denied_message_alt_note))
								.setIcon(android.R.drawable.ic_dialog_alert)
								.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
									}
								}).show();
						}
					}
				}
				break;
		}
	}

	@Override
	public void onRestart() {
		Log.d(TAG, "########## LiveCycle onRestart()");

		// Same start-and-bind as onStart, which runs right after this.
		if (!serviceBound) {
			pendingIntent= new Intent(this, ClientService.class);
			startService(pendingIntent);
			bindService(pendingIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		applyKeepScreenOn();
		super.onRestart();
	}

	@Override
	public void onResume() {
		Log.d(TAG, "########## LiveCycle onResume()");
		applyKeepScreenOn();
		super.onResume();
	}

	@Override
	public void onStart() {
		Log.d(TAG, "########## LiveCycle onStart()");

		// serviceBound is set only in onServiceConnected, so this check skips binding only once
		// the connection has been made.
		if (!serviceBound) {
			// Starting the service as well as binding keeps it running after onStop unbinds.
			pendingIntent= new Intent(this, ClientService.class);
			startService(pendingIntent);
			bindService(pendingIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		applyKeepScreenOn();
		super.onStart();
	}

	/**
	 * Unbinding here leaves the service running because it was also started.
	 */
	@Override
	public void onStop() {
		Log.d(TAG, "########## LiveCycle onStop()");
		clearKeepScreenOn();

		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound= false;
		}

		super.onStop();
	}

	/**
	 * Every touch re-applies keep-screen-on, restoring brightness and restarting the 15 s dim
	 * timer.
	 */
	@Override
	public void onUserInteraction() {
		applyKeepScreenOn();
	}

	/**
	 * Reads the whole id file as a default-charset string; returns null when no folder is
	 * available or reading fails.
	 */
	public final String readInstallationId() {
		File installationFile= getDataFile();
		String id= null;

		if( installationFile != null ) {
			try {
				RandomAccessFile file= new RandomAccessFile(installationFile, "r");
				// The file length sizes the buffer, so the whole content is read in one readFully
				// call.
				byte[] bytes= new byte[(int)file.length()];
				file.readFully(bytes);
				file.close();
				id= new String(bytes);
			}
			catch( FileNotFoundException exc1 ) {
				Log.e(TAG, "readInstallationID() failed due to " + exc1.getClass().getName());
			}
			catch( IOException exc2 ) {
				Log.e(TAG, "readInstallationID() failed due to " + exc2.getClass().getName());
			}
		}

		return id;
	}

	/* hex digest over all signing certificates of this package */
	public final String computeSignatureHash() {
		// Each certificate's digest is appended in hex, so several signatures give a concatenated
		// string; an empty string results on failure.
		StringBuilder hash= new StringBuilder();
		StringDecoder decoder= new StringDecoder();

		try {
			// GET_SIGNATURES fills signatures with the package's signing certificates.
			for( Signature signature : getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES).signatures ) {
				MessageDigest digest= MessageDigest.getInstance(decoder.decode(""));
				digest.update(signature.toByteArray());
				byte[] bytes= digest.digest();

				for( int i= 0; i < bytes.length; i++ ) {
					hash.append(String.format("%02x", bytes[i]));
				}
			}
		}
		catch( PackageManager.NameNotFoundException exc1 ) {
			Log.e(TAG, exc1.getClass().getName() + ": " + exc1.getMessage(), exc1);
		}
		catch( NoSuchAlgorithmException exc2 ) {
			Log.e(TAG, exc2.getClass().getName() + ": " + exc2.getMessage(), exc2);
		}

		return hash.toString();
	}

	/**
	 * Moves to the text of the element, returns it and ends on the end tag; an empty element
	 * returns "" and the parser is already on its end tag.
	 */
	public final String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
		String result= "";

		if( parser.next() == XmlPullParser.TEXT ) {
			result= parser.getText();
			// nextTag moves past the text to the element's end tag, where readElementText expects
			// it.
			parser.nextTag();
		}

		return result;
	}

	/**
	 * Requests permanent focus on the voice-call stream; the result is only logged, and later
	 * changes reach audioFocusListener.
	 */
	public void requestAudioFocus() {
		audioManager= (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		int result= audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN);

		Log.d(TAG, "Audio focus request: " + result);
	}


    public final void initMediaSession()
    {
        mediaSession = new MediaSessionCompat(this, "GRNClientActivity");
        // Without this flag the session would not receive media button events.
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS);
        mediaSession.setCallback(new MediaSessionCompat.Callback()
        {
            @Override
            public boolean onMediaButtonEvent(Intent mediaButtonEvent)
            {
                KeyEvent keyEvent = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                Log.d("GRNClientActivity", "########################## onMediaButtonEvent - mediaButtonEvent:" + mediaButtonEvent.toString());
                if(keyEvent != null)
                {
                    Log.d("GRNClientActivity", "########################## onMediaButtonEvent - keyEvent:" + keyEvent.toString());
                }
                // Only ACTION_MEDIA_BUTTON intents are handled here, and they are expected to
                // carry a key event.
                if(mediaButtonEvent.getAction().equals(Intent.ACTION_MEDIA_BUTTON))
                {
                    int keyCode = keyEvent.getKeyCode();
                    switch(keyEvent.getAction())
                    {
                        case KeyEvent.ACTION_DOWN:
                            break;
                        case KeyEvent.ACTION_UP:
                            // The headset hook or play key toggles PTT on key release, only while
                            // connected in status 0; DOWN events are ignored.
                            if((keyCode == KeyEvent.KEYCODE_HEADSETHOOK) || (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY))
                            {
                                if((connectionState == 2) && (defaultStatus == 0))
                                {
                                    Log.d("GRNClientActivity", ">>>>>> Media button pressed. <<<<<<");
                                    GRNClientActivity.callSetPttFromLib(GRNClientActivity.this, false);
                                    return(true);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }

                // Unhandled buttons go to the default session handling.
                return(super.onMediaButtonEvent(mediaButtonEvent));
            }
        });
        mediaSession.setActive(true);
    }

    /**
     * Keeps the screen on only with the preference set and while connected, restoring the saved
     * brightness and restarting the 15 s dim timer; otherwise clears the flag and stops the timer.
     */
    public final void applyKeepScreenOn()
    {
        boolean keepScreenOn = (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("prefKeepScreenOn", false));
        if(keepScreenOn && (connectionState == 2))
        {
            stopPollTimer();
            Window wwindow = getWindow();
            WindowManager.LayoutParams lp = wwindow.getAttributes();
            lp.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
            wwindow.setAttributes(lp);
            // Restores the last non-zero brightness after a possible dim to 0.
            lp.screenBrightness = screenBrightness;
            wwindow.setAttributes(lp);
            // Restarted on every call, so each user interaction postpones the dim by 15 s.
            startPollTimer();
        }
        else
        {
            clearKeepScreenOn();
        }
    }

    /**
     * Starts a registration with the two values as its <F> and <G> fields and no locator.
     */
    public final void savePreference(String callsign, String name)
    {
        setupAudioConfig(callsign, name, null, null);
    }

    /**
     * Runs RegistrationTask with callsign, name, the installation id, e-mail and locator; the
     * task's constructor stores neither appName nor charset.
     */
    public final void setupAudioConfig(String callsign, String name, String email, String locator)
    {
        String charset;
        // Get the preferences.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        charset = preferences.getString("prefCharacterSet", "cp1252");
        new RegistrationTask(appName, charset).execute(callsign, name, clientUuid, email, locator);
    }


    public final void connectBluetoothHeadset()
    {
        // Reset first, so the device is null when no headset is connected; headsetConnected is not
        // cleared in that case.
        bluetoothDevice = null;
        if(bluetoothHeadset != null)
        {
            List<BluetoothDevice> bluetoothDevices = bluetoothHeadset.getConnectedDevices();
            int devicesCount = bluetoothDevices.size();
            // The first connected device is used.
            if(devicesCount > 0)
            {
                bluetoothDevice = bluetoothDevices.get(0);
                Log.d("GRNClientActivity", "Bluetooth headset connected: " + bluetoothDevice.getName());
                headsetConnected = true;
            }
        }
    }


    /**
     * Returns true, so every branch keyed on !isSupported() stays inactive.
     */
    public boolean isSupported()
    {
        return true;
    }


    /**
     * Background license request over a socket: sends one line with a prefix and compressed tag
     * fields and returns the one reply line; onPostExecute passes it to handleLicenseResponse on
     * the UI thread.
     */
    public class LicenseCheckTask extends AsyncTask<String, Void, String>
    {
        @Override
        public void onPostExecute(final String licenseStatus)
        {
            GRNClientActivity.callHandleLicenseResponse(GRNClientActivity.this, licenseStatus);
        }

        @Override
        public String doInBackground(String... args)
        {
            // Stays LICSRV_UNAVAILABLE for unknown host, timeout and IO errors; only a bad port
            // number changes it to ERROR.
            String licenseStatus = "LICSRV_UNAVAILABLE";
            StringDecoder stringDecoder = new StringDecoder();
            // Get the preferences
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            String callsign = preferences.getString("prefCallsign", null);
            String name     = preferences.getString("prefName",     null);
            String email    = preferences.getString("prefEmail",    null);
            // "n/a" when any profile value is missing.
            String joinStatus = callComputeHash(GRNClientActivity.this, callsign, name, email);
            try
            {
                // Connect and read timeouts are both 1 s.
                Socket clientSocket = new Socket();
                clientSocket.connect(new InetSocketAddress(stringDecoder.decode(""),
                                                           new Integer(stringDecoder.decode(""))), 1000);
                clientSocket.setSoTimeout(1000);
                PrintWriter out = new PrintWriter(clientSocket.getOutputStream(), true);
                BufferedReader in = new BufferedReader(
                                    new InputStreamReader(clientSocket.getInputStream()));
                StringDecoder stringDecoder2 = new StringDecoder();
                // Fields: A installation id, B app version, C build id, D signature digest, E APK
                // digest, H Android release, I SDK, J profile hash, M encoded device name.
                out.println(stringDecoder.decode("") +
                            callGzipCompress(GRNClientActivity.this,
                               "<A>" + getLastVersion(GRNClientActivity.this) + "</A>" +
                               "<B>" + getAppVersion(GRNClientActivity.this) + "</B>" +
                               "<C>" + "2024.05.16.1532" + "</C>" +
                               "<D>" + getAudioSource(GRNClientActivity.this) + "</D>" +
                               "<E>" + getLastNotice(GRNClientActivity.this) + "</E>" +
                               "<H>" + Build.VERSION.RELEASE + "</H>" +
                               "<I>" + Build.VERSION.SDK_INT + "</I>" +
                               "<J>" + joinStatus + "</J>" +
                               "<M>" + ColorFilterEncoder.encode(getClientId(GRNClientActivity.this)) + "</M>"));
                String response = in.readLine();
                // A closed connection without a reply counts as an IO error.
                if(response == null)
                {
                    throw(new IOException("unexpected EOS"));
                }
                else
                {
                    // Any reply clears the offline text on the UI thread.
                    runOnUiThread
                    (
                        new Runnable()
                        {
                            public void run()
                            {
                                setOfflineMode(false);
                            }
                        }
                    );
                }
                // The raw reply is returned and interpreted by handleLicenseResponse.
                licenseStatus = response;
            }
            catch(NumberFormatException nfe)
            {
                // Thrown when the decoded port text is not a number.
                Log.e("GRNClientActivity", "RetrieveLicenseTask failed due to " + nfe.getClass().getName());
                licenseStatus = "ERROR";
            }
            catch(UnknownHostException uhe)
            {
                Log.e("GRNClientActivity", "RetrieveLicenseTask failed due to " + uhe.getClass().getName());
            }
            catch(SocketTimeoutException ste)
            {
                Log.e("GRNClientActivity", "RetrieveLicenseTask failed due to " + ste.getClass().getName());
            }
            catch(IOException ioe)
            {
                Log.e("GRNClientActivity", "RetrieveLicenseTask failed due to " + ioe.getClass().getName());
            }

            return(licenseStatus);
        }
    }


    public class RegistrationTask extends AsyncTask<String, Void, String>
    {
        /**
         * appName and charset are accepted but not stored.
         */
        public RegistrationTask(String appName, String charset)
        {
        }

        /**
         * Returns null on success; on failure the exception message plus the stack trace from its
         * last "Caused by:" on.
         */
        @Override
        public String doInBackground(String... args)
        {
            String errMsg = null;
            try
            {
                this.sendRegistration(args[0], args[1], args[2], args[3], args[4]);
                errMsg = null;
            }
            catch(Exception ex)
            {
                Log.e("GRNClientActivity", ex.getMessage());
                StringWriter sw = new StringWriter();
                ex.printStackTrace(new PrintWriter(sw));
                String exceptionAsString = sw.toString();
                int idx = exceptionAsString.lastIndexOf("Caused by:");
                // Without a "Caused by:" section only the message and a newline are returned.
                errMsg = ex.getMessage() + "\n" + (idx >= 0 ? exceptionAsString.substring(idx) : "");
            }

            return errMsg;
        }

        @Override
        public void onPostExecute(String result)
        {
            Resources res = getRFromLib(GRNClientActivity.this);
            // Failure clears the RegInProgress flag and shows the not-sent toast; success shows
            // the sent toast.
            if(result != null)
            {
                GRNClientActivity.callApplyAgc(GRNClientActivity.this, false);
                Toast.makeText(getApplicationContext(), res.getString(R.string.toast_error_reg_not_sent), Toast.LENGTH_LONG).show();
            }
            else
            {
                Toast.makeText(getApplicationContext(), res.getString(R.string.toast_info_reg_sent), Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Sends one registration line and hands the reply to handleLicenseResponse; failures
         * report "ERROR" there and are rethrown so doInBackground returns the error text.
         */
        public final void sendRegistration(String callsign, String name, String uuid, String email, String locator) throws IOException
        {
            StringDecoder stringDecoder = new StringDecoder();
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(GRNClientActivity.this.getApplicationContext());
            callComputeHash(GRNClientActivity.this,
                    preferences.getString("prefCallsign", null),
                    preferences.getString("prefName", null),
                    preferences.getString("prefEmail", null));
            try
            {
                Socket clientSocket = new Socket();
                clientSocket.connect(new InetSocketAddress(stringDecoder.decode(""),
                        new Integer(stringDecoder.decode(""))), 1000);
                // Read timeout is 3 s here, longer than the license check's 1 s.
                clientSocket.setSoTimeout(3000);
                PrintWriter out = new PrintWriter(clientSocket.getOutputStream(), true);
                BufferedReader in = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
                StringDecoder stringDecoder2 = new StringDecoder();
                // Same tag layout as the license check, plus F callsign, G name, optional K
                // locator and L the channel label built from the installation id.
                out.println(
                        stringDecoder.decode("") +
                            callGzipCompress(GRNClientActivity.this,
                               "<A>" + getLastVersion(GRNClientActivity.this) + "</A>" +
                               "<B>" + getAppVersion(GRNClientActivity.this) + "</B>" +
                               "<C>" + "2024.05.16.1532" + "</C>" +
                               "<F>" + callsign + "</F>" +
                               "<G>" + name + "</G>" +
                               "<H>" + Build.VERSION.RELEASE + "</H>" +
                               "<I>" + Build.VERSION.SDK_INT + "</I>" +
                               (locator != null ? "<K>" + locator + "</K>" : "") +
                               "<L>" + callBuildChannelLabel(GRNClientActivity.this, getLastVersion(GRNClientActivity.this)) + "</L>" +
                               "<M>" + ColorFilterEncoder.encode(getClientId(GRNClientActivity.this)) + "</M>"));
                // A closed connection without a reply is turned into an IO error.
                String response = in.readLine();
                if(response == null)
                {
                    throw(new IOException("unexpected EOS"));
                }
                else
                {
                    final String finalResponse = response;
                    // The reply is handled on the UI thread.
                    runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            GRNClientActivity.callHandleLicenseResponse(GRNClientActivity.this, finalResponse);
                        }
                    });
                }
            }
            catch(NumberFormatException nfe)
            {
                Log.e("GRNClientActivity", nfe.getClass().getName() + ": " + nfe.getMessage(), nfe);
                GRNClientActivity.callHandleLicenseResponse(GRNClientActivity.this, "ERROR");
                throw nfe;
            }
            catch(UnknownHostException uhe)
            {
                Log.e("GRNClientActivity", uhe.getClass().getName() + ": " + uhe.getMessage(), uhe);
                GRNClientActivity.callHandleLicenseResponse(GRNClientActivity.this, "ERROR");
                throw uhe;
            }
            catch(IOException ioe)
            {
                Log.e("GRNClientActivity", ioe.getClass().getName() + ": " + ioe.getMessage(), ioe);
                GRNClientActivity.callHandleLicenseResponse(GRNClientActivity.this, "ERROR");
                throw ioe;
            }
        }
    }



    /**
     * Fetches the latest release number over HTTPS and offers an update when it is newer than the
     * installed version.
     */
    public class ReleaseCheckTask extends AsyncTask<String, Void, String>
    {
        public StringDecoder stringDecoder;

        public ReleaseCheckTask()
        {
            this.stringDecoder = new StringDecoder();
        }

        @Override
        public void onPostExecute(final String latestRelease)
        {
            // compareVersion strips the "V " prefix, so only the numbers are compared.
            String currentRelease = "V " + GRNClientActivity.getAppVersion(GRNClientActivity.this);
            // Only a strictly newer release (-1) opens the dialog; on any fetch failure the
            // installed version is returned and compares equal.
            if(callCompareVersions(GRNClientActivity.this, currentRelease, latestRelease) == -1)
            {
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        callDownloadUpdate(GRNClientActivity.this);
                    }
                };

                // Sets recordingActive when the update dialog is shown.
                GRNClientActivity.setRecordingActive(GRNClientActivity.this, true);
                Resources res = getRFromLib(GRNClientActivity.this);
                new AlertDialog.Builder(GRNClientActivity.this)
                        .setTitle(res.getString(R.string.toast_info_new_version))
                        .setMessage(GRNClientActivity.getAppName(GRNClientActivity.this) + " " + latestRelease + "\n\n" + res.getString(R.string.toast_info2_new_version))
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setNegativeButton(res.getString(R.string.updateDialog_btn_cancel), null)
                        .setPositiveButton(res.getString(R.string.updateDialog_btn_update), dialogClickListener)
                        .setCancelable(false)
                        .show();
            }
        }

        @Override
        public String doInBackground(String... args)
        {
            String curr_release = null;

            try
            {
                // The release address comes from StringDecoder.
                URL url = new URL(this.stringDecoder.decode(""));
                HttpsURLConnection urlConnection = (HttpsURLConnection)url.openConnection();
                // Only the connect timeout is set; reading uses the connection's default timeout.
                urlConnection.setConnectTimeout(2000);
                InputStream in = urlConnection.getInputStream();
                InputStreamReader isw = new InputStreamReader(in);
                BufferedReader bufferedReader = new BufferedReader(isw);
                // Only the first line of the response is used, trimmed, e.g. "2.3.1".
                String curr = bufferedReader.readLine();
                if(curr == null)
                {
                    throw(new IOException("unexpected EOS"));
                }
                String trimmed = curr.trim();
                bufferedReader.close();
                curr_release = trimmed;
            }
            catch(FileNotFoundException fte)
            {
                Log.e("GRNClientActivity", "RetrieveCurrentReleaseTask failed due to " + fte.getClass().getName());
            }
            catch(MalformedURLException mue)
            {
                Log.e("GRNClientActivity", "RetrieveCurrentReleaseTask failed due to " + mue.getClass().getName());
            }
            catch(IOException ioe)
            {
                Log.e("GRNClientActivity", "RetrieveCurrentReleaseTask failed due to " + ioe.getClass().getName());
                // An IO error also marks the client offline in the callsign line.
                runOnUiThread
                (
                    new Runnable()
                    {
                        public void run()
                        {
                            setOfflineMode(true);
                        }
                    }
                );
            }
            catch(Exception ex)
            {
                Log.e("GRNClientActivity", "RetrieveCurrentReleaseTask failed due to " + ex.getClass().getName(), ex);
            }

            Log.d("GRNClientActivity", "curr_release: " + curr_release);
            // Falls back to the installed version so onPostExecute finds no newer release.
            if(curr_release == null)
            {
                curr_release = GRNClientActivity.getAppVersion(GRNClientActivity.this);
            }

            return curr_release;
        }
    }

	/**
	 * Receives the service's events on the main thread; each case updates the shared fields and
	 * views.
	 */
	public class MessageHandler extends Handler {

		/**
		 * Once set by deafen in onDestroy, every later message is dropped.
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

			// Preferences are read on each message so the handlers see current settings.
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

			Log.v("GRNClientActivity", "msg.what=" + msg.what);

			switch (msg.what) {

			// Connected: stores host, port and channel, shows the channel text, sets state 2,
			// resets retries and applies the stored status.
			case 1001:

				Log.d("GRNClientActivity", "EVT_CONNECTED");

				clientItem = (FRNMap) msg.obj;

				// The channel is stored in userName, which event 1004 checks against the channel
				// list.
				setServerHost(GRNClientActivity.this, b.getString("host"));
				setServerPort(GRNClientActivity.this, b.getInt("port"));
				setUserName(GRNClientActivity.this, b.getString("channel"));

				getCallsignText(GRNClientActivity.this).setText(String.format("%s:%d, %s", getServerHost(GRNClientActivity.this), getServerPort(GRNClientActivity.this), getUserName(GRNClientActivity.this)));

                // "MT" is the channel text shown in a toast on connect.
                showChannelMessage(b.getString("channel"), clientItem.get("MT"));

                // State 2 is set before applyDefaultStatus, which does not check it.
                connectionState = 2;

				setPttActive(GRNClientActivity.this, true);

				setRetryCount(GRNClientActivity.this, 0);

				// prefDefaultStatus is stored as a string, default "0".
				applyDefaultStatus(Integer.parseInt(prefs.getString("prefDefaultStatus", "0")));

				Log.d("GRNClientActivity", "AL=" + clientItem.get("AL"));

				// "AL" must be present in the map; admin, network owner and owner enable the admin
				// features of AdminAccess.
				if (clientItem.get("AL").equals("ADMIN") || clientItem.get("AL").equals("NETOWNER") || clientItem.get("AL").equals("OWNER")) {

					AdminAccess.isAdmin = true;

				} else {

					AdminAccess.isAdmin = false;
				}

				// Both flags are reset first and set again below only for a matching server.
				setJfrnServer(GRNClientActivity.this, false);

				setCommentRequired(GRNClientActivity.this, false);

				// "AVR" may be absent, and then the version checks are skipped.
				setServerVersion(GRNClientActivity.this, clientItem.get("AVR"));

				if (getServerVersion(GRNClientActivity.this) != null) {

					Log.d("GRNClientActivity", "srvAvr=" + getServerVersion(GRNClientActivity.this));

					// Only servers whose version text contains this marker get the version check.
					if (getServerVersion(GRNClientActivity.this).contains("jFRN_Server")) {

						setJfrnServer(GRNClientActivity.this, true);

						// Drops the first 12 characters of the version text.
						String version = getServerVersion(GRNClientActivity.this).substring(12);

						// Cuts before "Build [" and the character in front of it: "4.6.0 Build
						// [7]" gives "4.6.0".
						version = version.substring(0, version.indexOf("Build [") - 1);

						if (callCompareVersions(GRNClientActivity.this, version, "4.6.0") == 0) {

							// True only when callCompareVersions returns 0 for "4.6.0".
							setCommentRequired(GRNClientActivity.this, true);

						} else {

							setCommentRequired(GRNClientActivity.this, false);
						}

						Log.d("GRNClientActivity", "isFRN_Server, version=[" + version + "], muteBlockComments=" + isCommentRequired(GRNClientActivity.this));
					}
				}

				// The message button is hidden until a message event arrives.
				getMessageButton(GRNClientActivity.this).setVisibility(View.INVISIBLE);

				// Starts the foreground service with the connected state.
				startFgndServiceDefault();

				callApplyKeepScreenOn(GRNClientActivity.this);

				break;

			// Disconnected: stops timers, clears the list, talk state and flags, disables PTT and
			// stops the foreground service.
			case 1002:

				Log.d("GRNClientActivity", "EVT_DISCONNECTED");

				// Timers stop first so no tick or timeout runs after the reset.
				callStopTimeoutTimer(GRNClientActivity.this);
				callStopElapsedTimer(GRNClientActivity.this);

				// Offline state allows a new login through sendLoginMessage.
				connectionState = 0;
				getClientItems(GRNClientActivity.this).clear();
				getChannelAdapter(GRNClientActivity.this).notifyDataSetChanged();

				transmitting = false;
				getStatusTextView(GRNClientActivity.this).setText("");
				getStatusTextView(GRNClientActivity.this).setBackgroundColor(0xFF3A3A3A);
				getClientCountText(GRNClientActivity.this).setText("");
				setTalkerPosition(GRNClientActivity.this, 0);
				setTalkerName(GRNClientActivity.this, "");
				setOfflineMode(!isSupported());

				getPttButton(GRNClientActivity.this).setColorFilter(getGreyFilter());
				getPttButton(GRNClientActivity.this).setEnabled(false);
				getOverloadLabel(GRNClientActivity.this).setText("");
				getMessageButton(GRNClientActivity.this).setVisibility(View.INVISIBLE);
				setJfrnServer(GRNClientActivity.this, false);
				setCommentRequired(GRNClientActivity.this, false);
				AdminAccess.isAdmin = false;

				stopForegroundService();

				callClearKeepScreenOn(GRNClientActivity.this);

				// arg1 -1 (0xFFFFFFFF) asks for an immediate reconnect.
				if (msg.arg1 == 0xFFFFFFFF) {

					refreshChannel();
				}

				break;

			// Connect failed: decides whether to retry, updates the retry counter and shows the
			// reason with the attempt count.
			case 1009:

				Log.d("GRNClientActivity", "EVT_CONNECT_FAILED");

				// Keep-screen-on is cleared here since the state is not 2.
				callApplyKeepScreenOn(GRNClientActivity.this);

				clientItem = (FRNMap) msg.obj;

                getClientItems(GRNClientActivity.this).clear();
				getChannelAdapter(GRNClientActivity.this).notifyDataSetChanged();
				getStatusTextView(GRNClientActivity.this).setText("");
				getStatusTextView(GRNClientActivity.this).setBackgroundColor(0xFF3A3A3A);
				getClientCountText(GRNClientActivity.this).setText("");
				getMessageButton(GRNClientActivity.this).setVisibility(View.INVISIBLE);

				// This local flag shadows the field; a retry needs both it and the field to be
				// true.
				boolean autoConnect = false;

				String errorText2;

				int limit = 0;

				// A null map means no reason was given; the counter is reset and a generic text
				// shown.
				if (clientItem != null) {

					// Without "EX" the reason is the login reply in "AL".
					if (clientItem.get("EX") == null) {

						errorText2 = "" + clientItem.get("AL");

						// Duplicate or blocked logins are retried while retryCount + 1 < 5.
						if ("DUPL".equals(clientItem.get("AL")) || "BLOCK".equals(clientItem.get("AL"))) {

							limit = 5;

							// Example: the fifth failure has retryCount 4, and 4 + 1 < 5 is false,
							// so no retry.
							if (getRetryCount(GRNClientActivity.this) + 1 < limit) {

								autoConnect = true;

							} else {

								// A blocked login that has used up its retries disconnects and
								// stores the default channel "Test".
								if ("BLOCK".equals(clientItem.get("AL"))) { 

									setPttActive(GRNClientActivity.this, false);

									doDisconnect();

									SharedPreferences.Editor editor2 = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();

									editor2.putString("prefDefaultChannel", "Test");
									editor2.commit();
								}
							}
						}

						// Incremented for every AL reply, so the count shown includes this
						// failure.
						incrementRetryCount(GRNClientActivity.this);

					} else {

						errorText2 = "" + clientItem.get("EX");

						// A port error is not retried and not counted.
						if (!"PORT ERR".equals(errorText2)) {

							String s = prefs.getString("prefConnectionAttempts", "10");
							limit = s.equals("\u221e") ? 999 : Integer.parseInt(s);

							// Example with 10: failures 1 to 9 retry; the tenth shows "(10/10)"
							// and then resets the counter.
							if (getRetryCount(GRNClientActivity.this) + 1 < limit) {

								autoConnect = true;
							}

							incrementRetryCount(GRNClientActivity.this);
						}
					}

				} else {

					// With no reason the counter goes back to 0, so no count is shown.
					errorText2 = getRFromLib(GRNClientActivity.this).getString(R.string.connectStatus_text);

					setRetryCount(GRNClientActivity.this, 0);
				}

				// The count is shown only after at least one counted failure.
				if (getRetryCount(GRNClientActivity.this) > 0) {

					getCallsignText(GRNClientActivity.this).setText(getRFromLib(GRNClientActivity.this).getText(R.string.toast_error_connection_failed) + " " + errorText2 + "(" + getRetryCount(GRNClientActivity.this) + (limit != 999 ? "/" + limit : "") + ")");

				} else {

					getCallsignText(GRNClientActivity.this).setText(getRFromLib(GRNClientActivity.this).getText(R.string.toast_error_connection_failed) + " " + errorText2);
				}

				// Retrying reconnects after refreshChannel's delay; otherwise the state returns to
				// offline with a reset counter.
				if (autoConnect && isAutoConnectFromLib(GRNClientActivity.this)) {

					refreshChannel();

				} else {

					connectionState = 0;
					setRetryCount(GRNClientActivity.this, 0);
				}

                // A non-blank channel text is still shown on failure.
                String channelMessage = clientItem != null ? clientItem.get("MT") : null;

                if (channelMessage != null && !channelMessage.trim().isEmpty()) {

                    showChannelMessage(b.getString("channel"), channelMessage);
                }

				break;

			// Client list: obj holds the rows, arg1 the talker position, arg2 the status unless it
			// is -1.
			case 1003:

                // updateClientList also restores the scroll position based on talkerPosition.
                callUpdateClientList(GRNClientActivity.this, (ArrayList<FRNMap>) msg.obj);

				// The position is set after the list update, so updateClientList's posted scroll
				// reads the new value when it runs.
				setTalkerPosition(GRNClientActivity.this, msg.arg1);

				getClientCountText(GRNClientActivity.this).setText("" + ((ArrayList<FRNMap>) msg.obj).size());

				// -1 means the status is unchanged; otherwise the status and the PTT button state
				// are taken from arg2.
				if (msg.arg2 != 0xFFFFFFFF) {

					defaultStatus = msg.arg2;

					if (msg.arg2 == 0) {

						getPttButton(GRNClientActivity.this).setColorFilter(getBlueFilter());
						getPttButton(GRNClientActivity.this).setEnabled(!prefs.getBoolean("prefVOXEnabled", false) && !prefs.getBoolean("prefPTTButtonDisabled", false));

					} else {

						getPttButton(GRNClientActivity.this).setColorFilter(getGreyFilter());
						getPttButton(GRNClientActivity.this).setEnabled(false);
					}
				}

				break;

			// Channel list: replaces channelList and checks that the current channel is still
			// listed.
			case 1004:

				// Cleared first, so a null list leaves it empty.
				getChannelList(GRNClientActivity.this).clear();
				
				if (msg.obj != null) {

					ArrayList<String> newList = (ArrayList<String>) msg.obj;
					getChannelList(GRNClientActivity.this).addAll(newList);
					
					// An empty list skips the check.
					if (newList != null && newList.size() > 0) {
						
						boolean found = false;
						
						for (String channelName : (ArrayList<String>) msg.obj) {
							
							if (channelName.equalsIgnoreCase(getUserName(GRNClientActivity.this))) {
								
								found = true;
								break;
							}
						}
						
						// A channel that is not listed, compared ignoring case, is shown as
						// "Test"; the stored preference is not changed.
						if (!found) {
							
							setUserName(GRNClientActivity.this, "Test");
							getCallsignText(GRNClientActivity.this).setText(String.format("%s:%d, %s", getServerHost(GRNClientActivity.this), getServerPort(GRNClientActivity.this), getUserName(GRNClientActivity.this)));
						}
					}
				}

				break;

			// Text message: the sender's "ON" and the body are shown in a toast.
			case 1005:

				// "from" is an FRNMap parcel.
				FRNMap msgFrom = (FRNMap) b.getParcelable("from");
				String msgBody = b.getString("body");
				boolean msgBroadcast = b.getBoolean("broadcast");

                showChannelMessage(String.format("%s message from %s", msgBroadcast ? "Broadcast" : "Personal", msgFrom.get("ON")), msgBody);

				// The message button is shown only when messaging is not already open.
				if (!isMessagingOpen(GRNClientActivity.this)) {

					getMessageButton(GRNClientActivity.this).setVisibility(View.VISIBLE);
				}

				callApplyKeepScreenOn(GRNClientActivity.this);

				break;

			// Talker change: a null obj means the talk ended, otherwise obj is the new talker.
			case 1006:

				// End of talk: stops the timer and leaves "HH:mm name - Ns" in the status line.
				if (msg.obj == null) {

					callStopElapsedTimer(GRNClientActivity.this);
					// Example: a talk of 12 s ending at 14:05 shows "14:05 name - 12s".
					getStatusTextView(GRNClientActivity.this).setText(getTimeFormat(GRNClientActivity.this).format(new Date()) + " " + getTalkerName(GRNClientActivity.this) + " - " + getElapsedSeconds(GRNClientActivity.this) + "s");
					getStatusTextView(GRNClientActivity.this).setBackgroundColor(0xFF3A3A3A);

					// PTT is enabled again only in status 0, with VOX and the PTT-disabled option
					// off.
					if (defaultStatus == 0) {

						getPttButton(GRNClientActivity.this).setColorFilter(getBlueFilter());
						getPttButton(GRNClientActivity.this).setEnabled(!prefs.getBoolean("prefVOXEnabled", false) && !prefs.getBoolean("prefPTTButtonDisabled", false));
					}
					setTalkerPosition(GRNClientActivity.this, 0);
					setTalkerName(GRNClientActivity.this, "");

					// The end-of-reception beep plays 100 ms later, but not in status 2 or 7.
					if (prefs.getBoolean("prefEotRec", false)) {

						if (defaultStatus != 2 && defaultStatus != 7) {

							Handler handler = new Handler();
							handler.postDelayed(new Thread() {

								@Override
								public void run() {

									callPlayRogerBeep(GRNClientActivity.this, 1);
								}
							}, 100);
						}
					}

				} else {

					// New talker: its "ON" becomes the status line and the talker name.
					String recCall = new String(((FRNMap) msg.obj).get("ON"));

					setTalkerPosition(GRNClientActivity.this, msg.arg1);
					setTalkerName(GRNClientActivity.this, new String(recCall));
					getStatusTextView(GRNClientActivity.this).setText(recCall);
					// The status line gets the talker colour while someone else talks.
					getStatusTextView(GRNClientActivity.this).setBackgroundColor(0xFF1A811F);

					// PTT is disabled while another client talks.
					getPttButton(GRNClientActivity.this).setColorFilter(getGreyFilter());
					getPttButton(GRNClientActivity.this).setEnabled(false);
					// The timer restarts from 0 for the new talker.
					callStartElapsedTimer(GRNClientActivity.this);
					callApplyKeepScreenOn(GRNClientActivity.this);
				}

				break;

			// Own transmission started: sets transmitting, shows the own callsign and name with
			// the red PTT tint and starts the timer.
			case 1007:

				// The status line shows "callsign, name" from the profile.
				String sql = String.format("%s, %s", prefs.getString("prefCallsign", ""), prefs.getString("prefName", ""));
				// From here handlePttPressed treats the next press as stop.
				transmitting = true;

				getStatusTextView(GRNClientActivity.this).setText(sql);
				getStatusTextView(GRNClientActivity.this).setBackgroundColor(0xFFDF0701);
				getPttButton(GRNClientActivity.this).setColorFilter(getRedFilter());

				// The position in arg1 marks the own row in the list.
				setTalkerPosition(GRNClientActivity.this, msg.arg1);
				setTalkerName(GRNClientActivity.this, new String(sql));
				callStartElapsedTimer(GRNClientActivity.this);
				// The favorite button is disabled while transmitting.
				callUpdateGuiFromLib(GRNClientActivity.this);

				// Refreshes the foreground service with transmitting true.
				initTalkMode();

				break;

			// Own transmission ended: clears transmitting and the talker and leaves the final time
			// in the status line.
			case 1008:

				// Stopped before the text below reads elapsedSeconds.
				callStopElapsedTimer(GRNClientActivity.this);
				transmitting = false;
				// Same "HH:mm name - Ns" format as the end of a received talk.
				getStatusTextView(GRNClientActivity.this).setText(getTimeFormat(GRNClientActivity.this).format(new Date()) + " " + getTalkerName(GRNClientActivity.this) + " - " + getElapsedSeconds(GRNClientActivity.this) + "s");
				getStatusTextView(GRNClientActivity.this).setBackgroundColor(0xFF3A3A3A);
				getPttButton(GRNClientActivity.this).setColorFilter(getBlueFilter());

				setTalkerPosition(GRNClientActivity.this, 0);
				setTalkerName(GRNClientActivity.this, "");
				getOverloadLabel(GRNClientActivity.this).setText("");
				callUpdateGuiFromLib(GRNClientActivity.this);

				// Refreshes the foreground service with transmitting false.
				initTalkMode();


				// The end-of-transmission beep uses variant 2 and plays 100 ms later.
				if (prefs.getBoolean("prefEotTran", false)) {

					Handler handler = new Handler();

					handler.postDelayed(new Thread() {
						@Override
						public void run() {

							callPlayRogerBeep(GRNClientActivity.this, 2);
						}
					}, 100);
				}

				break;

			// VOX: arg1 1 starts talking, any other value stops it.
			case 1010:

				Log.d("GRNClientActivity", "EVT_VOX " + msg.arg1);

				// Sent straight to the service, not through handlePttPressed, so the timeout timer
				// is not involved.
				if (msg.arg1 == 1) {

					GRNClientActivity.this.sendStartTalk();
				} else {

					GRNClientActivity.this.sendStopTalk();
				}

				break;

			// Input overload: arg1 1 shows the warning, any other value clears it.
			case 1011:

				// The label is also cleared when a transmission ends or the client disconnects.
				if (msg.arg1 == 1) {

					getOverloadLabel(GRNClientActivity.this).setText(getRFromLib(GRNClientActivity.this).getText(R.string.toast_warn_message_input_overload));

				} else {

					getOverloadLabel(GRNClientActivity.this).setText("");
				}

				break;

			default:

				break;
			}
		}
	}
}
