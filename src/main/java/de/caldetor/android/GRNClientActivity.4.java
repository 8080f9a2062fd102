package de.caldetor.android;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.bluetooth.BluetoothAdapter;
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
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import de.caldetor.android.misc.FRNMap;
import de.caldetor.tritonus.AdminAccess;
import de.caldetor.tritonus.PermissionChecker;
import de.caldetor.tritonus.PermissionRequester;
import de.caldetor.tritonus.StringDecoder;
import de.caldetor.tritonus.UrlBuilder;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.GZIPInputStream;

/**
 * The app main view
 */
public class GRNClientActivity extends AppCompatActivity
{
	// constants
	private static final int PERMISSION_ID_FOR_RECORD_AUDIO = 4711;
	private static final int PERMISSION_ID_FOR_DOWNLOAD = 4712;

	// Tag for log file filtering
	private static final String LOG_TAG = "GRNClientActivity";

	// PTT button tint when disabled
	public static final PorterDuffColorFilter darkTintFilter = new PorterDuffColorFilter(-4144960, PorterDuff.Mode.SRC_ATOP);
	// PTT button tint when enabled
	public static final PorterDuffColorFilter activeFilter = new PorterDuffColorFilter(-15040225, PorterDuff.Mode.SRC_ATOP);

	// own fields
	public int defaultStatus = 1; // initial job level
	public int focusMode = 0; // default focus mode

	public int connectionState = 0;
	public int clientMode = 0;

	public int selectedPosition = -1;
	public int previousPosition = -1;

	public Messenger serviceMessenger = null;

	// TextView lateral to PTT button
	public TextView statusTextView;

	// PTT button
	public ImageButton pttButton;

	// favorites button
	public ImageButton emergencyButton;

	// channel text
	public String channelName;

	public String appVersion;

	public boolean layoutInitialized;

	// message view
	public ListView channelView;

	// message data
	public ArrayList<FRNMap> clientItems = new ArrayList<>();

	// list adapter
	public AdminAccess channelAdapter;

	// audio manager
	public AudioManager audioManager;

	public BluetoothAdapter bluetoothAdapter;
	public BluetoothHeadset bluetoothHeadset;
	public MediaSessionCompat mediaSession;

	/** is there a transmission in progress? */
	public boolean transmitting = false;

	// application resources
	public Resources resources = null;

	public Intent serviceIntent = null;

	// elapsed time timer
	public Timer elapsedTimer;
	public TimerTask elapsedTimerTask;

	// poll timer
	public Timer pollTimer;
	public TimerTask pollTimerTask;

	// end of transmission timer
	public Timer timeoutTimer;

	/** end of transmission warning task */
	public TimerTask eotTask;

	/** end of transmission PTT task */
	public TimerTask disconnectTask;

	// seconds counted by the elapsed timer
	public int downloadRetries = 0;

	// download data
	public String apkPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
			+ File.separator + "GRNClientX-update.apk";
	public Uri updateFileUri = Uri.parse("file://" + apkPath);
	public DownloadManager downloadManager = null;
	public long downloadId = -1L;
	public BroadcastReceiver downloadReceiver = null;

	/** saves the button padding once after the first layout pass */
	public class ButtonLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
	{
		@Override
		public void onGlobalLayout()
		{
			if(!isPaddingSaved(GRNClientActivity.this))
			{
				storePaddingLeft(GRNClientActivity.this, getPaddedButton(GRNClientActivity.this).getPaddingLeft());
				storePaddingTop(GRNClientActivity.this, getPaddedButton(GRNClientActivity.this).getPaddingTop());
				storePaddingRight(GRNClientActivity.this, getPaddedButton(GRNClientActivity.this).getPaddingRight());
				storePaddingBottom(GRNClientActivity.this, getPaddedButton(GRNClientActivity.this).getPaddingBottom());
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
			defaultStatus = which;
			editor.putString("prefDefaultStatus", String.valueOf(which));
			editor.commit();
			applyDefaultStatus(defaultStatus);
			dialog.dismiss();
		}
	}

	public class PttClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			if (PackageManager.PERMISSION_GRANTED != PermissionChecker.check(GRNClientActivity.this, Manifest.permission.RECORD_AUDIO)) {
				PermissionRequester.request(GRNClientActivity.this, new String[]{Manifest.permission.RECORD_AUDIO}, PERMISSION_ID_FOR_RECORD_AUDIO);
				return;
			}

			// ptt support
			relaySetPtt(GRNClientActivity.this, true);
		} // PttClickListener.onClick()
	} // class PttClickListener

	// connection to the client service
	public class ClientServiceConnection implements ServiceConnection
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// get our client from the service
			serviceMessenger = new Messenger(service);
			serviceBound = true;
			// message to register this client instance
			Message msg = Message.obtain();
			msg.what = 0;
			msg.replyTo = new Messenger(getMessageHandler(GRNClientActivity.this));
			try
			{
				serviceMessenger.send(msg);
			}
			catch (RemoteException e)
			{
				Log.e(LOG_TAG, e.getClass().getName() + ": " + e.getMessage(), e);
			}
		} // ClientServiceConnection.onServiceConnected()

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// unbind request
			serviceMessenger = null;
			serviceBound = false;
		} // ClientServiceConnection.onServiceDisconnected()
	} // class ClientServiceConnection

	/** starts the timer to display the elapsed time */
	public final void startElapsedTimer()
	{
		// avoid repeating call
		if(elapsedTimer == null)
		{
			// reset the elapsed seconds counter
			downloadRetries = 0;
			//
			elapsedTimer = new Timer();
			elapsedTimerTask = new TimerTask()
			{
				@Override
				public void run()
				{
					// count one more second
					incrementDownloadRetries(GRNClientActivity.this);
					// show current channel info with the elapsed seconds
					runOnUiThread(new Runnable()
					{
						@Override
						public void run() {
							getStatusTextView(GRNClientActivity.this).setText(getCurrentChannel(GRNClientActivity.this) + " - "
									+ getDownloadRetries(GRNClientActivity.this) + "s");
						}
					});
				} // run()
			}; // TimerTask
			// schedule this in one second steps
			elapsedTimer.scheduleAtFixedRate(elapsedTimerTask, 1000, 1000);
		}
	}

	/** disconnect from the server */
	public void doDisconnect2()
	{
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
				timeoutTimer = new Timer();
				eotTask = new TimerTask()
				{
					@Override
					public void run()
					{
						// 1000ms = 1sec. vibration
						Vibrator vibrator = null;
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
							vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
							vibrator.vibrate(VibrationEffect.createOneShot(1000, VibrationEffect.DEFAULT_AMPLITUDE));
						} else {
							vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
							vibrator.vibrate(1000);
						}

					}
				}; // eotTask

				disconnectTask = new TimerTask()
				{
					@Override
					public void run()
					{
						// stop a (probably very long) PTT transmission
						relaySetPtt(GRNClientActivity.this, true);
					}
				};

				// first: vibration ten seconds before the time is up
				timeoutTimer.schedule(	eotTask, (timeoutSeconds - 10) * 1000);

				// second: end the transmission when the time is up
				timeoutTimer.schedule(	disconnectTask, (timeoutSeconds) * 1000);
			}
		}
	}

	/** stops the foreground service */
	public void stopForegroundService()
	{
		if(serviceIntent != null)
		{
			Log.d(LOG_TAG, "stopFGNDService() ...");
			Log.d(LOG_TAG, "stopFGNDService() result:" + stopService(serviceIntent));
		}
	}

	/** stops the poll timer */
	public final void stopPollTimer()
	{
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

	/** sends the client id together with an optional comment to the client service */
	public void sendClientComment(String id, String comment)
	{
		Bundle data = new Bundle();
		Message msg = Message.obtain();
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
		CharSequence[] statuses = {
				resources.getString(R.string.array_client_statuses_available),
				resources.getString(R.string.array_client_statuses_not_available),
				resources.getString(R.string.array_client_statuses_absent)};
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(resources.getString(R.string.statusDialog_title));
		// statuses 5 and 6 share the entries of 0 and 1
		int checkedItem;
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
			byte[] compressed = new StringDecoder().decode(encoded);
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
		boolean isActive = false;
		// get access to settings
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
		// do work
		if(transmitting)
		{
			emergencyButton.setImageResource(android.R.drawable.btn_star_big_off);
			emergencyButton.setEnabled(false);
		}
		else
		{

			for (int i=1; i<7; i++)
			{
				String favoriteLabel = settings.getString("fav" + i + "Label","").trim();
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
				emergencyButton.setImageResource(android.R.drawable.btn_star_big_on);
				emergencyButton.setEnabled(true);
			}
			else
			{
				emergencyButton.setImageResource(android.R.drawable.btn_star_big_off);
				emergencyButton.setEnabled(false);
			}
		}
	}

	/** release our media session */
	public final void releaseMediaSession()
	{
		if( mediaSession != null)
		{
			mediaSession.d();
		}
	}

	/** Retrieves the current device name. */
	public String getDeviceName()
	{
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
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
		int top = 0;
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
				if(doScrollToTop && getSelectedPosition(GRNClientActivity.this)>0)
				{
					target.setSelectionFromTop(getSelectedPosition(GRNClientActivity.this)-1, scrollOffset);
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
		UrlBuilder uBuild = new UrlBuilder();
		String separator = File.separator;
		File folder = new File(Environment.getExternalStorageDirectory() + separator
				+ uBuild.build("") + separator + "data" + separator + ".n" + separator + ".r"
				+ separator + ".f");
		if(!folder.exists() && !folder.mkdirs())
		{
			return null;
		}
		return new File(folder, uBuild.build(""));
	}

	/** refreshes the current channel */
	public void refreshChannel()
	{
		// first disconnect from the server
		doDisconnect2();

		// and now we reconnect
		this.runOnUiThread(new Runnable()
		{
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
		Message msg = Message.obtain();
		msg.what = 3;
		msg.arg1 = status;
		defaultStatus = status;
		initTalkMode();
		// the push-to-talk button is only enabled if
		// - focus mode is ALL
		// - default status is 0
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
		if(defaultStatus == 0 && focusMode == 0)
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
			serviceMessenger.send(msg);
		}
		catch(RemoteException e)
		{
			Log.e(LOG_TAG, e.getClass().getName() + ": " + e.getMessage(), e);
		}
	}

	public void sendStopAudio()
	{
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
		audioManager.abandonAudioFocus(audioFocusListener);
	}

	/** sends the client id to the client service */
	public void sendClientId(String id)
	{
		// Set up a new data bundle as needed for any message to the service
		Bundle data = new Bundle();
		// start with an empty message
		Message msg = Message.obtain();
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
		if (PackageManager.PERMISSION_GRANTED != PermissionChecker.check(GRNClientActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
			PermissionRequester.request(GRNClientActivity.this, new String[]{
					Manifest.permission.READ_EXTERNAL_STORAGE,
					Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_ID_FOR_DOWNLOAD);
			return;
		}
		if (PackageManager.PERMISSION_GRANTED != PermissionChecker.check(GRNClientActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			PermissionRequester.request(GRNClientActivity.this, new String[]{
					Manifest.permission.READ_EXTERNAL_STORAGE,
					Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_ID_FOR_DOWNLOAD);
			return;
		}

		if(connectionState == 2)
		{
			Log.d(LOG_TAG, "disconnecting and cleanup ...");
			forceDisconnect();
		}

		// first remove any old package with same filename
		File f = new File(apkPath );
		if(f.exists())
		{
			f.delete();
		}

		// Create request for android download manager
		UrlBuilder uBuild =new UrlBuilder();

		String updateUrl = uBuild.build("");
		DownloadManager.Request request = new DownloadManager.Request(
				Uri.parse(updateUrl));

		//Setting title of request
		request.setTitle(resources.getString(R.string.menu_update_title));

		request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE |
				DownloadManager.Request.NETWORK_WIFI );
		request.setAllowedOverRoaming(true);
		request.setAllowedOverMetered(true);

		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

		request.setVisibleInDownloadsUi(true);
		// set local downloads folder as destination
		request.setDestinationUri(updateFileUri);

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
			@Override
			public void onReceive(Context context, Intent intent)
			{
				if(DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction()))
				{
					long referenceId = getDownloadReference(GRNClientActivity.this);

					// look up the status of our download
					DownloadManager.Query query = new DownloadManager.Query();
					query.setFilterById(referenceId);
					DownloadManager manager = getDownloadManager(GRNClientActivity.this);

					Cursor cursor = manager.query(query);
					// did we find something?
					int status = (cursor.moveToFirst()) ? cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) : -1;
					//
					if (status== DownloadManager.STATUS_SUCCESSFUL)
					{
						// install the downloaded update
						Intent intentInstall = new Intent(Intent.ACTION_VIEW);
						intentInstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intentInstall.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						// Android 7+ needs a content URI instead of a file URI
						intentInstall.setDataAndType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
										getApkContentUri(GRNClientActivity.this) : getApkFileUri(GRNClientActivity.this),
								getDownloadManager(GRNClientActivity.this).getMimeTypeForDownloadedFile(getDownloadReference(GRNClientActivity.this) ));
						startActivity(intentInstall);
						Log.d(LOG_TAG, "GRNClient InApp update success.");
					}
					else
					{
						relayStatus(GRNClientActivity.this, getAppResources(GRNClientActivity.this).getString(R.string.toast_error_message_update), Toast.LENGTH_LONG);
						Log.d(LOG_TAG, "GRNClient InApp update failed.");
					}
				} // correct broadcast action received
			}
		};

		// feedback to caller
		if(registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE) ) != null)
		{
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
		bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, bluetoothHeadset);
	}
}
