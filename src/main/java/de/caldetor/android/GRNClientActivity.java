package de.caldetor.android;

import android.Manifest;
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
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import de.caldetor.android.misc.FRNMap;
import de.caldetor.tritonus.AdminAccess;
import de.caldetor.tritonus.ClientSession;
import de.caldetor.tritonus.PermissionChecker;
import de.caldetor.tritonus.PermissionRequester;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class GRNClientActivity extends AppCompatActivity {

    /**
     * SRC_ATOP tints only the pixels the drawable already paints and keeps its transparency, so
     * the icon shape survives the colour change.
     */
    public static final PorterDuffColorFilter greyFilter = new PorterDuffColorFilter(-4144960, PorterDuff.Mode.SRC_ATOP);
    public static final PorterDuffColorFilter blueFilter = new PorterDuffColorFilter(-15040225, PorterDuff.Mode.SRC_ATOP);
    public static final PorterDuffColorFilter redFilter = new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP);

    public AudioManager audioManager;
    public Intent serviceIntent = null;
    public boolean pttActive;
    public BluetoothAdapter bluetoothAdapter;
    public BluetoothDevice bluetoothDevice;
    public BluetoothHeadset bluetoothHeadset;
    public PowerManager.WakeLock wakeLock;
    public WifiManager.WifiLock wifiLock;
    public MediaSessionCompat mediaSession;
    public String currentChannel;

    public boolean commentRequired = false;
    public ArrayList<String> channelList = new ArrayList<>();
    public AdminAccess channelAdapter;
    public ListView channelView;

    public Timer elapsedTimer;
    public TimerTask elapsedTimerTask;
    public TextView channelText;
    public TextView callsignText;
    public TextView overloadLabel;

    public Timer pollTimer;
    public TimerTask pollTimerTask;
    public Timer statusTimer;
    public TimerTask statusTimerTask;
    public TimerTask disconnectTask;

    public String clientId, appName, appVersion;
    public boolean voxActive;

    public String callsign;

    /**
     * Created with the activity so its Messenger can be handed to the service as soon as the
     * connection comes up.
     */
    public Handler messageHandler = new MessageHandler();

    public ImageButton pttButton;
    public ImageButton messageButton;
    public ImageButton emergencyButton;
    public TextView messageBadge;
    public boolean messagingOpen;
    public TextView channelTextView;
    public boolean transmitting = false;

    public boolean autoConnect = true;
    public boolean recordingActive;

    public TextView dateLabel;
    public boolean serviceBound;

    public int retryCount = 0;

    public ServiceConnection serviceConnection = new ClientServiceConnection();
    public Intent launchIntent = null;
    public Messenger serviceMessenger = null;
    public int connectionState = 0;

    public int level;

    public String installationId;
    public boolean headsetOn;
    public boolean headsetConnected = false;

    public int defaultStatus = 1;
    public int pendingCount = 0;

    /**
     * -1 means no padding has been recorded yet. PaddingLayoutListener fills these from the PTT
     * button.
     */
    public int lastChannel = -1;
    public int lastStatus = -1;
    public int lastDefault = -1;
    public int lastLevel = -1;

    public int layoutMode;
    public int lastIndex = -1;
    public String micType;

    public ArrayList<FRNMap> clientItems = new ArrayList<>();

    public boolean regInProgress = false;
    public int downloadRetries = 0;

    /**
     * This is 24-hour time, for example 14:05.
     */
    public SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
    public float screenBrightness = 1.0F;

    public String audioSource = null;
    public String lastStoredStatus = null;
    public String lastNotice = null;
    public ClientSession activeSession = null;
    public boolean updatePending = false;
    public Resources appResources = null;

    /**
     * For example, this is the public Downloads directory followed by "/GRNClientX-update.apk".
     * Every update download reuses this one fixed file name.
     */
    public String apkPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + File.separator + "GRNClientX-update.apk";
    public Uri updateFileUri = Uri.parse("file://" + apkPath);
    /**
     * FileProvider gives a content Uri for the same file under the
     * "de.caldetor.android.provider" authority. The file Uri above is only used to get the
     * path back.
     */
    public Uri apkContentUri = FileProvider.getUriForFile(this, "de.caldetor.android.provider", new File(updateFileUri.getPath()));
    public DownloadManager downloadManager = null;
    public long downloadId = -1L;
    public BroadcastReceiver downloadReceiver = null;
    public boolean debugKeys = false;

    /**
     * Any change to any key re-applies every PTT, VOX and microphone setting, not just the one
     * that changed.
     */
    public SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            applyEnlargePttVariant(GRNClientActivity.this, sharedPreferences.getString("prefEnlargePTTButtonVariants", "0"));
            setVoxEnabled(GRNClientActivity.this, sharedPreferences.getBoolean("prefVOXEnabled", false));
            setVoxMode(getWasVoxEnabled(GRNClientActivity.this));

            applyMicSettings(sharedPreferences.getString("prefMicType", "MIC"),
                    sharedPreferences.getBoolean("prefAGCEnabled", false),
                    sharedPreferences.getInt("prefMicGain2", 0),
                    sharedPreferences.getInt("prefNoiseSuppressorCompensation", 0));
        }
    };

    public boolean receiverRegistered = false;

    public BluetoothProfile.ServiceListener headsetServiceListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile headset) {
            if (profile == BluetoothProfile.HEADSET) {
                Log.d("GRNClientActivity", " Bluetooth headset service connected");
                bluetoothHeadset = (BluetoothHeadset) headset;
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
                Object[] args = (Object[]) extras.get("android.bluetooth.headset.extra.VENDOR_SPECIFIC_HEADSET_EVENT_ARGS");
                for (int i = 0; i < args.length; i++) {
                    Log.d("GRNClientActivity", "Bluetooth headset args[" + i + "]=" + args[i]);
                }

                // args[0] holds the vendor command and args[1] the button state. Only the "TALK"
                // command is handled; every other command is just logged by the loop above.
                String cmd = (String) args[0];
                if ("TALK".equals(cmd)) {
                    int ptt = ((Integer) args[1]).intValue(); // 1 = pressed, 0 = released
                    Log.d("GRNClientActivity", "Bluetooth headset ptt " + cmd + " " + ((ptt == 1) ? "pressed" : "released"));

                    // Relays PTT only while connectionState is 2 and defaultStatus is 0. A button
                    // press always qualifies, but a release only does so if a transmission is
                    // running, so a stray release while idle changes nothing.
                    if ((ptt == 1 || transmitting) && connectionState == 2 && defaultStatus == 0) {
                        relaySetPtt(GRNClientActivity.this, false);
                    }

                    // A release stops headset voice recognition and a press starts it, so
                    // recognition follows the button. Both calls go through bluetoothHeadset,
                    // which onServiceDisconnected sets to null.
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

    public AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            Log.d("GRNClientActivity", "Audio focus changed: " + String.valueOf(focusChange));

            // Focus changes are ignored unless connectionState is 2. Any change other than
            // AUDIOFOCUS_GAIN counts as a loss, including transient losses.
            if (connectionState == 2) {
                if (focusChange != AudioManager.AUDIOFOCUS_GAIN) {
                    Log.d("GRNClientActivity", "Audio focus: no focus");
                    if (defaultStatus == 0 && transmitting) {
                        relaySetPtt(GRNClientActivity.this, false);
                    }
                    // The current status must be saved before it is overwritten with 2. Otherwise
                    // the saved value would always be 2.
                    saveStatusOnFocusLoss(GRNClientActivity.this, defaultStatus);
                    defaultStatus = 2;
                } else {
                    Log.d("GRNClientActivity", "Audio focus: focus");
                    // Regaining focus does not restore the value saved on loss. It takes the
                    // status from getLevel instead.
                    defaultStatus = getLevel(GRNClientActivity.this);
                }
                applyDefaultStatus(defaultStatus);
            }
        }
    };

    // Upper-cases the first letter of every whitespace separated word.
    public static String capitalizeWords(String text) {
        if (TextUtils.isEmpty(text)) {
            return text;
        }
        StringBuilder builder = new StringBuilder();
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
     * These static accessors let other classes and the inner listeners reach instance state. Each
     * setter returns the value it assigned, the way an assignment expression does.
     */
    public static void callSetVoxMode(GRNClientActivity activity, boolean enabled) {
        activity.setVoxMode(enabled);
    }

    public static String getCurrentChannel(GRNClientActivity activity) {
        return activity.currentChannel;
    }

    public static void callApplyMicSettings(GRNClientActivity activity, String micType, boolean agc, int gain, int suppressor) {
        activity.applyMicSettings(micType, agc, gain, suppressor);
    }

    public static String setCurrentChannel(GRNClientActivity activity, String channel) {
        activity.currentChannel = channel;
        return channel;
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

    public static boolean callEnsureInstallationId(GRNClientActivity activity) {
        return activity.ensureInstallationId();
    }

    public static Handler getMessageHandler(GRNClientActivity activity) {
        return activity.messageHandler;
    }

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
        return activity.compareVersions(versionA, versionB);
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

    public static ImageButton getEmergencyButton(GRNClientActivity activity) {
        return activity.emergencyButton;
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

    public static void callStopPttRecording(GRNClientActivity activity) {
        activity.stopPttRecording();
    }

    public static void callDownloadUpdate(GRNClientActivity activity) {
        activity.downloadUpdate();
    }

    public static void callStartPttRecording(GRNClientActivity activity) {
        activity.startPttRecording();
    }

    public static boolean setHeadsetOn(GRNClientActivity activity, boolean on) {
        activity.headsetOn = on;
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

    public static TextView getChannelText(GRNClientActivity activity) {
        return activity.channelText;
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

    public static int getLayoutMode(GRNClientActivity activity) {
        return activity.layoutMode;
    }

    public static int setRetryCount(GRNClientActivity activity, int count) {
        activity.retryCount = count;
        return count;
    }

    public static String getCallsign(GRNClientActivity activity) {
        return activity.callsign;
    }

    // returns the value before incrementing
    public static int incrementRetryCount(GRNClientActivity activity) {
        return activity.retryCount++;
    }

    public static String setCallsign(GRNClientActivity activity, String value) {
        activity.callsign = value;
        return value;
    }

    public static String callGzipCompress(GRNClientActivity activity, String text) {
        return activity.gzipCompress(text);
    }

    public static int setLayoutMode(GRNClientActivity activity, int mode) {
        activity.layoutMode = mode;
        return mode;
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

    public static TextView getDateLabel(GRNClientActivity activity) {
        return activity.dateLabel;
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

    public static String getMicType(GRNClientActivity activity) {
        return activity.micType;
    }

    public static DownloadManager getDownloadManager(GRNClientActivity activity) {
        return activity.downloadManager;
    }

    public static int getDownloadRetries(GRNClientActivity activity) {
        return activity.downloadRetries;
    }

    public static Uri getApkContentUri(GRNClientActivity activity) {
        return activity.apkContentUri;
    }

    // returns the value before incrementing
    public static int incrementDownloadRetries(GRNClientActivity activity) {
        return activity.downloadRetries++;
    }

    public static boolean setRecordingActive(GRNClientActivity activity, boolean active) {
        activity.recordingActive = active;
        return active;
    }

    public static String setMicType(GRNClientActivity activity, String type) {
        activity.micType = type;
        return type;
    }

    public static Uri getUpdateFileUri(GRNClientActivity activity) {
        return activity.updateFileUri;
    }

    public static void callApplyVolumeLevel(GRNClientActivity activity, int level) {
        activity.applyVolumeLevel(level);
    }

    public class ClientServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // serviceBound is set even if the registration send below fails. A bound service may
            // therefore not yet hold the reply Messenger.
            serviceMessenger = new Messenger(service);
            serviceBound = true;

            // register the reply handler with the service
            Message message = Message.obtain();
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
            // Clearing the Messenger means every sender has to check for null once the service is
            // gone.
            serviceMessenger = null;
            serviceBound = false;
        }
    }

    public class ChannelSelectListener implements DialogInterface.OnClickListener {
        /**
         * This is the activity's own channelList, not a copy. "which" indexes into it, so the list
         * order must match the order of the dialog items.
         */
        public final ArrayList<String> channels = getChannelList(GRNClientActivity.this);

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // store default channel
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(GRNClientActivity.this.getApplicationContext()).edit();
            editor.putString("prefDefaultChannel", channels.get(which).toString());
            // commit writes synchronously, so refreshChannel already sees the new default channel.
            editor.commit();

            refreshChannel();
        }
    }

    public class PttClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // check RECORD_AUDIO permission
            if (PermissionChecker.checkSelfPermission(GRNClientActivity.this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                // The answer to this request arrives with request code 4711. This tap itself
                // starts no transmission.
                PermissionRequester.requestPermissions(GRNClientActivity.this, new String[]{Manifest.permission.RECORD_AUDIO}, 4711);
            } else {
                relaySetPtt(GRNClientActivity.this, true);
            }
        }
    }

    public class PaddingLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        @Override
        public void onGlobalLayout() {
            // Global layout fires many times. The flag set at the end means only the button's
            // first, unmodified paddings are recorded, before anything changes them.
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
            SharedPreferences storedValues = PreferenceManager.getDefaultSharedPreferences(GRNClientActivity.this.getApplicationContext());
            SharedPreferences.Editor editor = storedValues.edit();

            // The choice is kept in memory and also stored as a string under "prefDefaultStatus".
            // The in-memory value takes effect right away, and commit finishes before the status
            // is applied.
            defaultStatus = which;
            editor.putString("prefDefaultStatus", String.valueOf(which));
            editor.commit();

            applyDefaultStatus(defaultStatus);

            dialog.dismiss();
        }
    }
}
