package de.caldetor.android;
import android.Manifest;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;

import de.caldetor.android.misc.FRNMap;
import de.caldetor.tritonus.AdminAccess;
import de.caldetor.tritonus.AppLogger;
import de.caldetor.tritonus.PermissionChecker;
import de.caldetor.tritonus.PermissionRequester;
import de.caldetor.tritonus.StringDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class GRNClientActivity extends AppCompatActivity {
	public final static PorterDuffColorFilter darkTintFilter = new PorterDuffColorFilter(0xFFC0C0C0, PorterDuff.Mode.SRC_ATOP);
	
	public class PttClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (PermissionChecker.checkSelfPermission(GRNClientActivity.this, "android.permission.RECORD_AUDIO") != 0) {
				PermissionRequester.requestPermissions(GRNClientActivity.this, new String[]{"android.permission.RECORD_AUDIO"}, 4711);
			} else {
				relaySetPtt(GRNClientActivity.this, true);
			}
		}
	}
	
	public class DefaultStatusClickListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface paramDialogInterface, int paramInt) {
			SharedPreferences localSharedPreferences = PreferenceManager.getDefaultSharedPreferences(GRNClientActivity.this.getApplicationContext());
			SharedPreferences.Editor localEditor = localSharedPreferences.edit();
			defaultStatus = paramInt;
			
			localEditor.putString("prefDefaultStatus", String.valueOf(paramInt));
			localEditor.commit();
			
			applyDefaultStatus(defaultStatus);
			paramDialogInterface.dismiss();
		}
	}
	
	public class ChannelSelectListener implements DialogInterface.OnClickListener {
		public final ArrayList<String> channels = GRNClientActivity.getChannelList(GRNClientActivity.this);
		
		@Override
		public void onClick(DialogInterface paramDialogInterface, int paramInt) {
			SharedPreferences localSharedPreferences = PreferenceManager.getDefaultSharedPreferences(GRNClientActivity.this.getApplicationContext());
			SharedPreferences.Editor localEditor = localSharedPreferences.edit();
			localEditor.putString("prefDefaultChannel", this.channels.get(paramInt).toString());
			localEditor.commit();
			refreshChannel();
		}
	}
	
	public class PaddingLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
		@Override
		public void onGlobalLayout() {
			// store the button's padding only once
			if (!GRNClientActivity.isAudioActive(GRNClientActivity.this)) {
				GRNClientActivity.setLastChannel(GRNClientActivity.this, GRNClientActivity.getPttButton(GRNClientActivity.this).getPaddingLeft());
				GRNClientActivity.setLastStatus(GRNClientActivity.this, GRNClientActivity.getPttButton(GRNClientActivity.this).getPaddingTop());
				GRNClientActivity.setLastDefault(GRNClientActivity.this, GRNClientActivity.getPttButton(GRNClientActivity.this).getPaddingRight());
				GRNClientActivity.setLastLevel(GRNClientActivity.this, GRNClientActivity.getPttButton(GRNClientActivity.this).getPaddingBottom());
				GRNClientActivity.setAudioActive(GRNClientActivity.this, true);
			}
		}
	}
	
	public boolean serviceBound;
	public ListView channelView;
	public TextView messageBadge;
	public TextView overloadLabel;
	public TextView callsignText;
	public TextView channelTextView;
	public TextView channelText;
	public TextView dateLabel;
	public WifiManager.WifiLock wifiLock;
	public PowerManager.WakeLock wakeLock;
	public ImageButton pttButton;
	public ImageButton emergencyButton;
	public ImageButton messageButton;
	public boolean commentRequired = false;
	public TimerTask elapsedTimerTask;
	public Timer pollTimer;
	public TimerTask pollTimerTask;
	public Timer eotTimer;
	public AdminAccess channelAdapter;
	public Handler messageHandler = new MessageHandler();
	public int connectionState = 0;
	public String appName;
	public String appVersion;
	public String clientId;
	public String channelName;
	public String serverName;
	public String userName;
	public String statusText;
	public boolean autoConnect = true;
	public int retryCount = 0;
	public boolean transmitting = false;
	public Intent pendingIntent = null;
	public ServiceConnection serviceConnection = new ClientServiceConnection();
	public boolean connected = false;
	public ArrayList<FRNMap> clientItems = new ArrayList<>();
	public boolean messagingOpen;
	public SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
	public String audioSource = null;
	public String errorText = null;
	public String clientUuid = null;
	public int licenseStatus = -1;
	
	public Resources resources = null;
	
	public DownloadManager downloadManager = null;
	public long downloadId = -1;
	
	public BroadcastReceiver downloadReceiver = null;
	
	public boolean debugKeys = false;
	
	public boolean headsetOn = false;
	
	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		migrateMicGainPref();
		
		SharedPreferences prefs =
				PreferenceManager.getDefaultSharedPreferences(this);
		prefs.registerOnSharedPreferenceChangeListener(preferenceListener);
		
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
		appName = resources.getString(R.string.app_name);
		clientId = getDeviceName();
		try {
			PackageInfo pInfo = getPackageManager().
					getPackageInfo(getPackageName(), 0);
			
			appVersion = new String(pInfo.versionName.getBytes());
			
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
		if (osVersion < android.os.Build.VERSION_CODES.P) {
			String androidVersion = android.os.Build.VERSION.RELEASE;
			
			if (compareVersions(androidVersion, "9") == 0) {
				String reason = "The Android system reports an incorrect Android release identifier (" + androidVersion + ")." +
						" This does not match the SDK version number (" + osVersion + ") reported by the Android system!";
				Log.e("GRNClientActivity", "###### " + reason + " ######");
			} else {
				showVersionNotSupported(androidVersion, osVersion, android.os.Build.VERSION_CODES.P);
			}
		}
		
		audioSource = computeSignatureHash();
		
		errorText = computeApkChecksum();
		
		StringDecoder enc = new StringDecoder();
		if (!audioSource.equals(enc.decode("") + enc.decode("") + enc.decode(""))) {
			showIllegalVersionDialog();
		}
		
		Context pContext = getApplicationContext();
		PowerManager powerManager = (PowerManager) pContext.getSystemService(POWER_SERVICE);
		if (osVersion >= 23) {
			if (!powerManager.isIgnoringBatteryOptimizations(getPackageName())) {
				Intent intent = new Intent();
				intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
				intent.setData(Uri.parse("package:" + getPackageName()));
				startActivity(intent);
			}
		}
		
		int permReqAudio = PermissionChecker.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
		int permReqStorage = PermissionChecker.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
		int permWriteStorage = PermissionChecker.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		int permPhoneState = PermissionChecker.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
		List<String> listPermissionsNeeded = new ArrayList<>();
		if (permReqAudio != 0)
			listPermissionsNeeded.add(Manifest.permission.RECORD_AUDIO);
		if (permReqStorage != 0)
			listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
		if (permWriteStorage != 0)
			listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		
		if (!listPermissionsNeeded.isEmpty() &&
				permReqAudio != 0 &&
				permReqStorage != 0 &&
				permPhoneState != 0 ) {
			PermissionRequester.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), 4713);
		} else if (!listPermissionsNeeded.isEmpty() &&
				permReqAudio != 0) {
			PermissionRequester.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 4711);
		} else if (!listPermissionsNeeded.isEmpty() &&
				(permReqStorage != 0 ||
						permWriteStorage != 0)) {
			PermissionRequester.requestPermissions(this, new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE,
					Manifest.permission.WRITE_EXTERNAL_STORAGE}, 4712);
		}
		
		System.setProperty("", "true");
		/**         select listView and TextView objects      **/
		channelView = ((ListView) findViewById(R.id.userList));
		ViewTreeObserver viewTreeObserver = this.channelView.getViewTreeObserver();
		viewTreeObserver.addOnGlobalLayoutListener(new PaddingLayoutListener());
		
		clientItems = new ArrayList<>();
		messageBadge = (TextView) findViewById(R.id.nowTalking);
		channelTextView = (TextView) findViewById(R.id.nbrOfClnts);
		pttButton = (ImageButton) findViewById(R.id.pttButton);
		
		ImageButton enlargeButton = (ImageButton) findViewById(R.id.pttButtonEnlarge);
		channelText = (TextView) findViewById(R.id.lblVOXMode);
		dateLabel = (TextView) findViewById(R.id.lblMicInfo);
		messageButton = (ImageButton) findViewById(R.id.messageButton);
		
		/**         initialize ClientActivity          **/
		
		channelAdapter = new AdminAccess(this, clientItems);
		channelView.setAdapter(channelAdapter);
		pttButton.setColorFilter(darkTintFilter);
		pttButton.setEnabled(false);
		
		int xWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
		int xHeight = Resources.getSystem().getDisplayMetrics().heightPixels;
		float xDensity = Resources.getSystem().getDisplayMetrics().density;
		Log.d("GRNClientActivity", "Display dimension in pixels: " + xWidth + " X " + xHeight + ", in dp: " + xWidth / xDensity + " X " + xHeight / xDensity + " with density " + xDensity);
		
		Handler startHandler = new Handler();
		startHandler.postDelayed(new Thread() {
			@Override
			public void run() {
				GRNClientActivity.applyEnlargePttVariant(GRNClientActivity.this, prefs.getString("prefEnlargePTTButtonVariants", "0"));
			}
		}, 1000);
		
		pttButton.setOnClickListener(new PttClickListener());
		connected = prefs.getBoolean("prefVOXEnabled", false);
		setVoxMode(connected);
		applyMicSettings(prefs.getString("prefMicType", "MIC"),
				prefs.getBoolean("prefAGCEnabled", false),
				prefs.getInt("prefMicGain2", 0),
				prefs.getInt("prefNoiseSuppressorCompensation", 0));
		
		messageButton.setVisibility(View.INVISIBLE);
		messagingOpen = false;
		
		callsignText = (TextView) findViewById(R.id.textConnectStatus);
		transmitting = false;
		connectionState = 0;
		emergencyButton = (ImageButton) findViewById(R.id.favButton);
		overloadLabel = (TextView) findViewById(R.id.lblOverload);
		
		updateFavoriteButton();
		
		initUiState();
		
		if (clientUuid == null) {
			if (ensureInstallationId()) {
				Log.v("GRNClientActivity", "****** uiid generated ******");
				savePreference("-", "-");
			}
		}
		
		/**         get wakeLock           **/
		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "GRNClient::ClientActivityWakeLockTag");
		wakeLock.acquire();
		WifiManager wm = (WifiManager) pContext.getSystemService(WIFI_SERVICE);
		
		wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "GRNClient::ClientActivityWifiLockTag");
		wifiLock.setReferenceCounted(true);
		wifiLock.acquire();
		
		if (clientUuid != null) {
			new LicenseCheckTask().execute();
		}
		
		new ReleaseCheckTask().execute();
		
		boolean licensed = isSupported();
		if (!licensed) {
			setOfflineMode(true);
		}
		
		getWindow().addFlags(524288);
		
		applyKeepScreenOn();
		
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
		
		registerBluetoothReceiver();
		initMediaSession();
		requestAudioFocus2();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu paramMenu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.activity_grnclient, paramMenu);
		return true;
	}
	
	@Override
	public void onDestroy() {
		Log.d("GRNClientActivity", "########## LiveCycle onDestroy(), isFinishing()=" + isFinishing());
		if (isFinishing()) {
			clearKeepScreenOn();
			
			Log.d("GRNClientActivity", "########## LiveCycle onDestroy(), __EnsureDisconnect() ...");
			forceDisconnect();
			
			licenseStatus = 0;
			
			Log.d("GRNClientActivity", "########## LiveCycle onDestroy(), stop FGNDService");
			stopForegroundService();
			
			Log.d("GRNClientActivity", "########## LiveCycle onDestroy(), finalize MessageHandler");
			messageHandler.removeCallbacksAndMessages(null);
			((MessageHandler) messageHandler).release();
			
			if (serviceBound) {
				Log.d("GRNClientActivity", "########## LiveCycle onDestroy(), unbound");
				unbindService(serviceConnection);
				serviceBound = false;
			}
			
			Log.d("GRNClientActivity", "########## LiveCycle onDestroy(), stopping ClientService ...");
			boolean xStopResult = stopService(pendingIntent);
			Log.d("GRNClientActivity", "########## LiveCycle onDestroy(), stop ClientService result: " + xStopResult);
			
			
			Log.d("GRNClientActivity", "########## LiveCycle onDestroy(), unregister Bluetooth device and headset");
			unregisterBluetoothReceiver();
			releaseMediaSession();
			releaseAudioFocus();
			
			Log.d("GRNClientActivity", "########## LiveCycle onDestroy(), unregister OnDownloadCompleteReceiver");
			if (downloadManager != null && downloadId != 0) {
				downloadManager.remove(downloadId);
			}
			if (downloadReceiver != null) {
				unregisterReceiver(downloadReceiver);
			}
			
			Log.d("GRNClientActivity", "########## LiveCycle onDestroy(), finalize network ...");
			wakeLock.release();
			wifiLock.release();
			
			Log.d("GRNClientActivity", "########## LiveCycle onDestroy(), miscellaneous cleanup");
			SharedPreferences prefs =
					PreferenceManager.getDefaultSharedPreferences(this);
			if (prefs.getBoolean("prefSwitchLogger", false)) {
				AppLogger logger = AppLogger.getInstance();
				logger.setLevel(prefs.getString("prefLogger", "Error"));
				
				logger.stop();
				
				Log.d("GRNClientActivity", "########## LiveCycle onDestroy(), logger stopped.");
			}
			prefs.unregisterOnSharedPreferenceChangeListener(preferenceListener);
			
			Log.d("GRNClientActivity", "########## LiveCycle onDestroy() done.");
		}
		super.onDestroy();
	}
	
	public void onFavoritesClick(View paramView) {
		if (connectionState != 1) {  // don't if connecting to server is in progress
			applyKeepScreenOn();
			
			boolean connected = isSupported();
			if (!connected) {
				showConnectionWarning();
			}
			if (licenseStatus == 1) {
				SharedPreferences prefs =
						PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
				
				PopupMenu popup = new PopupMenu(this, paramView);
				for (int i = 1; i <= 6; i++) {
					String xLabel = prefs.getString("fav" + i + "Label", "").trim();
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
						
						GRNClientActivity.forwardSetStatus(GRNClientActivity.this, xChnlName);
						
						return false;
					}
				});
				popup.show();
			}
		}
	}
	
	@Override
	public boolean onMenuOpened(int i, Menu menu) {
		if (!headsetOn && !isSupported()) {
			showConnectionWarning();
		}
		headsetOn = true;
		return super.onMenuOpened(i, menu);
	}
	
	public void onMessageButtonClick(View paramView) {
		openMessaging((String) null, (String) null);
		messageButton.setVisibility(View.INVISIBLE);
	}
	
	public void onMonitorClick(View v) {
		Intent intent = new Intent(getApplicationContext(), GRNClientMonitorActivity.class);
		this.startActivityForResult(intent, 815);
	}
	
	public void onMuteClick(View paramView) {
		if (!transmitting) {
			View parent = (View) paramView.getParent();
			TextView textView = (TextView) parent.findViewById (R.id.userId);
			if (((ToggleButton) paramView).isChecked()) {
				this.sendClientId (String.valueOf (textView.getText ()));
			} else {
				if (!this.commentRequired) {
					this.sendComment (String.valueOf (textView.getText ()), null);
				} else {
					this.showCommentDialog (paramView);
				}
			}
		} else {
			ToggleButton tbtn = (ToggleButton) paramView;
			tbtn.setChecked (!tbtn.isChecked ());
			this.showToast (this.resources.getString (R.string.toast_warn_muting_during_trans), 0);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		applyKeepScreenOn();
		switch (item.getItemId()) {
			case R.id.menu_favorites:
				openFavorites();
				return super.onOptionsItemSelected(item);
			case R.id.menu_registration:
				checkPermissionsAndStart();
				break;
			case R.id.menu_connect:
				autoConnect = true;
				connectionState = 1;
				sendLoginMessage();
				break;
			case R.id.menu_disconnect:
				if (connectionState == 2) {
					doDisconnect2();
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
	
	@Override
	public void onPanelClosed(int i, Menu menu) {
		super.onPanelClosed(i, menu);
		headsetOn = false;
	}
	
	@Override
	public void onPause() {
		Log.d("GRNClientActivity", "########## LiveCycle onPause()");
		
		clearKeepScreenOn();
		super.onPause();
	}
	
}
