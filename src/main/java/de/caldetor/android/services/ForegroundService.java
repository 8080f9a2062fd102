/*
 * Keeps one status notification in the foreground while holding a partial wake lock and a
 * high-performance Wi-Fi lock for the service's lifetime. Callers drive it with start intents that
 * carry the text, a talking flag and a status number. The first such intent starts the foreground
 * notification; later ones change only its icon and colour. The locks are taken in onCreate and
 * released in onDestroy, and binding is not offered.
 */
package de.caldetor.android.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import de.caldetor.android.GRNClientActivity;
import de.caldetor.android.R;

public class ForegroundService extends Service {

	/**
	 * Created once in onCreate and reused, so fields set when the notification is first built stay
	 * in place for later updates.
	 */
	public NotificationCompat.Builder builder;

	/**
	 * Becomes true once this service's notification is found among the active ones; onDestroy
	 * resets it.
	 */
	public boolean foregroundShown = false;

	public PowerManager.WakeLock wakeLock;
	public WifiManager.WifiLock wifiLock;
	public NotificationManager nMgr;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public final void createNotificationChannel() {
		// Notification channels exist only from Android O on, and this ID must match the one given
		// to the builder in onCreate.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String CHANNEL_ID = "GRNClient.ForegroundServiceChannel";
			String CHANNEL_NAME = getResources().getString(R.string.app_name) + " ForegroundService NotificationChannel";
			int importance = NotificationManager.IMPORTANCE_LOW;

			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, importance);

			NotificationManager manager = getSystemService(NotificationManager.class);
			manager.createNotificationChannel(channel);
		}
	}

	@Override
	public void onCreate() {
		String CHANNEL_ID = "GRNClient.ForegroundServiceChannel";

		Log.d("ForegroundService", "onCreate()");
		super.onCreate();

		Context appContext = this.getApplicationContext();

		PowerManager powerManager = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "GRNClient::ForegroundServiceWakeLockTag");
		// The lock is reference counted, so each acquire here is matched by one release in
		// onDestroy.
		wakeLock.setReferenceCounted(true);
		wakeLock.acquire();

		WifiManager wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
		wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "GRNClient::ClientServiceWifiLockTag");
		wifiLock.setReferenceCounted(true);
		wifiLock.acquire();

		this.builder = new NotificationCompat.Builder(this, CHANNEL_ID);
		nMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Override
	public void onDestroy() {
		Log.d("ForegroundService", "onDestroy() ...");
		wakeLock.release();
		wifiLock.release();

		stopForeground(true);
		foregroundShown = false;

		Log.d("ForegroundService", "onDestroy() done.");
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A sticky restart may deliver a null intent; in that case nothing changes and the service
		// just stays started.
		if (intent != null) {
			Log.d("ForegroundService", "onStartCommand " + intent + ", flags=" + flags + ", startId=" + startId);
			String text = intent.getStringExtra("inputExtra");
			boolean isTalking = intent.getBooleanExtra("inputTalking", false);
			// A missing status counts as 1. Status 0 picks notify_tx or notify_qrv depending on
			// isTalking, 1 picks notify_qrl, and any other value, such as 5 or -1, picks
			// notify_qrt, each with its matching colour.
			int myStatus = intent.getIntExtra("inputStatus", 1);
			int ntfIcon;
			int ntfColor;

			StatusBarNotification[] notif = nMgr.getActiveNotifications();
			if (myStatus == 0) {
				if (isTalking) {
					ntfColor = ContextCompat.getColor(this.getApplicationContext(), R.color.ntf_color_tx);
					ntfIcon = R.drawable.notify_tx;
				} else {
					ntfColor = ContextCompat.getColor(this.getApplicationContext(), R.color.ntf_color_qrv);
					ntfIcon = R.drawable.notify_qrv;
				}
			} else if (myStatus == 1) {
				ntfColor = ContextCompat.getColor(this.getApplicationContext(), R.color.ntf_color_qrl);
				ntfIcon = R.drawable.notify_qrl;
			} else {
				ntfColor = ContextCompat.getColor(this.getApplicationContext(), R.color.ntf_color_qrt);
				ntfIcon = R.drawable.notify_qrt;
			}

			// once the own notification has been seen, it is assumed to stay shown
			for (StatusBarNotification n : notif) {
				// 65333 is the ID passed to startForeground and notify below, so this loop finds
				// the notification this service posts.
				if (n.getId() == 65333) {
					foregroundShown = true;
					break;
				}
			}

			if (!foregroundShown) {
				Log.d("ForegroundService", "starting foreground service ...");

				createNotificationChannel();

				Intent notificationIntent = new Intent(this, GRNClientActivity.class);
				PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
				Notification notification = null;

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					builder.setContentTitle(getResources().getString(R.string.startCmd_connected_to));
					builder.setContentText(text);
					builder.setSmallIcon(ntfIcon);
					builder.setColor(ntfColor);
					builder.setContentIntent(pendingIntent);

					notification = builder.build();
				}

				startForeground(65333, notification);
			} else {
				Log.d("ForegroundService", "updating foreground service ... isTalking=" + isTalking + ", myStatus=" + myStatus + ", ntfColor=" + ntfColor);
				builder.setSmallIcon(ntfIcon);
				builder.setColor(ntfColor);
				// Posting with the same ID replaces the notification on screen; only the icon and
				// colour change, so a new inputExtra text is not shown.
				nMgr.notify(65333, builder.build());
			}
		}
		// START_STICKY asks the system to recreate the service after it is killed, which is why a
		// null intent is handled above.
		return START_STICKY;
	}
}
