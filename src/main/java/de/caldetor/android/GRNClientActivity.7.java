package de.caldetor.android;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import de.caldetor.android.services.ClientService;
import de.caldetor.tritonus.StringDecoder;
import de.caldetor.tritonus.TextEncoder;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.TimerTask;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GRNClientActivity extends AppCompatActivity {

	public static final int MAIN_ACTIVITY_MIC_REQUEST= 4711;
	public static final int MAIN_ACTIVITY_STORAGE_REQUEST= 4712;
	public static final int MAIN_ACTIVITY_BOTH_REQUEST= 4713;

	public static final int STATE_NOT_CONNECTED_NOT_TALKING= 0;
	public static final int STATE_CONNECTED_NOT_TALKING= 2;

	protected static final String TAG= "GRNClientActivity";

	public AudioManager audioManager;
	public boolean serviceBound;
	public BluetoothAdapter bluetoothAdapter;
	public String installationId;
	public TimerTask pollTimerTask;
	public String lastMessage;
	public int connectionState= STATE_NOT_CONNECTED_NOT_TALKING;
	public boolean transmitting= false;
	public Intent pendingIntent= null;
	public ServiceConnection serviceConnection= new ClientServiceConnection();
	public float screenBrightness= 1.0f;
	public String userName= null;
	public int licenseStatus= -1; /* -1 = not checked yet | 1 = licensed */
	public Resources resources= null;

	public void onWindowAttributesChanged(WindowManager.LayoutParams params) {
		float w= params.screenBrightness;

		if( w != 0.0f ) {
			screenBrightness= w;
		}

		super.onWindowAttributesChanged(params);
	}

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
		editor.putString("prefEnlargePTTButtonVariants", btnLayout);
		editor.commit();
		updatePttLayout(btnLayout);
	}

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

	public void showCommentDialog(View replyBtn) {
		final View uiComponent= replyBtn;
		final EditText commentInput= new EditText(this);

		new AlertDialog.Builder(this)
			.setTitle(resources.getString(R.string.cmntDialog_title))
			.setMessage(resources.getString(R.string.cmntDialog_message))
			.setView(commentInput)
			.setCancelable(false)
			.setPositiveButton(resources.getString(R.string.cmntDialog_btn_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					TextView receiverIdField= (TextView)((View)uiComponent.getParent()).findViewById(R.id.userId);
					String msgTextData= TextEncoder.encode(String.valueOf(commentInput.getText()));

					sendComment(String.valueOf(receiverIdField.getText()), msgTextData);
				}
			})
			.setNegativeButton(resources.getString(R.string.cmntDialog_btn_cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					ToggleButton muteButton= (ToggleButton)((View)uiComponent.getParent()).findViewById(R.id.muteBtn);
					muteButton.setChecked(!muteButton.isChecked());
				}
			})
			.create().show();
	}

	public final void requestBluetoothProfile() {
		bluetoothAdapter= BluetoothAdapter.getDefaultAdapter();

		if( bluetoothAdapter != null ) {
			bluetoothAdapter.getProfileProxy(this.getApplicationContext(), headsetServiceListener, BluetoothProfile.HEADSET);
		}
	}

	public final void registerBluetoothReceiver() {
		IntentFilter intentFilter= new IntentFilter();

		intentFilter.addCategory("android.bluetooth.headset.intent.category.companyid.85");
		intentFilter.addAction("android.bluetooth.device.action.ACL_CONNECTED");
		intentFilter.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
		intentFilter.addAction("android.bluetooth.headset.action.VENDOR_SPECIFIC_HEADSET_EVENT");

		this.registerReceiver(bluetoothReceiver, intentFilter);
		requestBluetoothProfile();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem;

		menuItem= menu.findItem(R.id.menu_connect);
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
		menuItem.setEnabled(connectionState > STATE_NOT_CONNECTED_NOT_TALKING && !transmitting);

		menuItem= menu.findItem(R.id.menu_settings);
		menuItem.setEnabled(connectionState == STATE_NOT_CONNECTED_NOT_TALKING && licenseStatus == 1);

		menuItem= menu.findItem(R.id.menu_favorites);
		menuItem.setEnabled(licenseStatus == 1);

		menuItem= menu.findItem(R.id.menu_update);
		menuItem.setEnabled(licenseStatus == 1 && isSupported() && connectionState == STATE_NOT_CONNECTED_NOT_TALKING);

		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grandResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grandResults);

		switch(requestCode) {
			case MAIN_ACTIVITY_MIC_REQUEST:
				if( grandResults.length > 0 && grandResults[0] == PackageManager.PERMISSION_GRANTED ) {
					Toast.makeText(this, resources.getString(R.string.toast_info_grant_mic), Toast.LENGTH_LONG).show();
				}
				else {
					if( Build.VERSION.SDK_INT >= 23 && !shouldShowRequestPermissionRationale(permissions[0]) ) {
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
				if( grandResults.length > 0 && grandResults[0] == PackageManager.PERMISSION_GRANTED ) {
					Toast.makeText(this, resources.getString(R.string.toast_info_grant_storage), Toast.LENGTH_LONG).show();

					if( ensureInstallationId() ) {
						Log.v(TAG, "****** uiid generated ******");
						savePreference("-", "-");
					}

					if( userName != null && licenseStatus < 1 ) {
						new LicenseCheckTask().execute();
					}
				}
				else {
					if( Build.VERSION.SDK_INT >= 23 && !shouldShowRequestPermissionRationale(permissions[0]) ) {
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
						if( Build.VERSION.SDK_INT >= 23 && shouldShowRequestPermissionRationale(permissions[0]) && shouldShowRequestPermissionRationale(permissions[1]) ) {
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
						else if( Build.VERSION.SDK_INT >= 23 && shouldShowRequestPermissionRationale(permissions[0]) ) {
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
						else if( Build.VERSION.SDK_INT >= 23 && shouldShowRequestPermissionRationale(permissions[1]) ) {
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

		if (!serviceBound) {
			pendingIntent= new Intent(this, ClientService.class);
			startService(pendingIntent);
			bindService(pendingIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		applyKeepScreenOn();
		super.onStart();
	}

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

	@Override
	public void onUserInteraction() {
		applyKeepScreenOn();
	}

	public final String readInstallationId() {
		File installationFile= getInstallationFile();
		String id= null;

		if( installationFile != null ) {
			try {
				RandomAccessFile file= new RandomAccessFile(installationFile, "r");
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
		StringBuilder hash= new StringBuilder();
		StringDecoder decoder= new StringDecoder();

		try {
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

	public final String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
		String result= "";

		if( parser.next() == XmlPullParser.TEXT ) {
			result= parser.getText();
			parser.nextTag();
		}

		return result;
	}

	public void requestAudioFocus() {
		audioManager= (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		int result= audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN);

		Log.d(TAG, "Audio focus request: " + result);
	}

}
