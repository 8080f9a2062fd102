package de.caldetor.android;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import de.caldetor.android.misc.FRNMap;
import de.caldetor.android.services.ForegroundService;
import de.caldetor.tritonus.BinaryEncoder;
import de.caldetor.tritonus.LicenseInfo;
import de.caldetor.tritonus.StringDecoder;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

// This file shows part 3 of 10 of the GRNClientActivity class. It deals with the license dialog,
// the channel selection, the foreground service start, favorites, XML skipping and the reconnect
// login message. Members used here and declared in other parts:
//   public static boolean checkChannelName(GRNClientActivity activity, CharSequence text)
//   public static void forwardSavePreference(GRNClientActivity activity, String realName, String email)
//   public static String getLastVersion(GRNClientActivity activity)
//   public static boolean forwardIsConnected(GRNClientActivity activity)
//   public static int getAudioSource(GRNClientActivity activity)
//   public static int setAudioSource(GRNClientActivity activity, int value)
//   public static LicenseInfo setAudioProcessor(GRNClientActivity activity, LicenseInfo info)
//   public static boolean forwardIsBluetoothReady(GRNClientActivity activity)
//   public static void forwardApplyAgc(GRNClientActivity activity, boolean enabled)
//   public static void forwardSetupAudioConfig(GRNClientActivity activity, String realName, String email, String reason, String oldUuid)
//   public static boolean isDownloadComplete(GRNClientActivity activity)
//   public static PorterDuffColorFilter getBlueFilter()
//   public static ArrayList getChannelList(GRNClientActivity activity)
//   public void refreshChannel()
//   public final File getDataFolder()
//   public final boolean isRegistrationInProgress()
//   public void openPreferences(boolean show)
public class GRNClientActivity extends AppCompatActivity
{
    private static final String TAG = "GRNClientActivity";

    public ArrayList<String> channelList = new ArrayList<>();

    public TextView callsignText;

    public int connectionState = 0;

    public boolean autoConnect   = true;
    public boolean transmitting  = false;

    public boolean recordingActive;

    public Intent pendingIntent = null;
    public Intent serviceIntent  = null;

    public int defaultStatus = 1;
    public Messenger serviceMessenger = null;

    public String clientUuid = null;
    public String appName;
    public int licenseStatus = -1;

    public LicenseInfo getLicenseData = null;

    public String installationId;
    public  boolean serviceBound;
    public AudioManager audioManager;
    public boolean regInProgress = false;
    public Timer pollTimer;
    public TimerTask pollTimerTask;
    public String lastMessage;
    public Resources res = null;

    // Update Feature
    public String apk_file_path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + File.separator + "GRNClientX-update.apk";
    public Uri updateFileUri = Uri.parse("file://" + apk_file_path);

    public Uri apkContentUri = FileProvider.getUriForFile(this, "de.caldetor.android.provider", new File(updateFileUri.getPath()));

    public DownloadManager dm = null;
    public long downloadId = -1L;

    public boolean register = false;

    public class ChannelSelectListener implements  DialogInterface.OnClickListener {

        public final ArrayList<String> channels;

        public ChannelSelectListener() {
            channels = GRNClientActivity.getChannelList(GRNClientActivity.this);
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            /**
             * Instance preferences
             */
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            SharedPreferences.Editor editor = prefs.edit();

            // Save selection to preferences
            editor.putString("prefDefaultChannel",channels.get(which).toString());
            editor.commit();

            refreshChannel();
        }
    }

    public final void showLicenseDialog()
    {
        final LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        final View dialogView = inflater.inflate(R.layout.license_dialog, (ViewGroup) findViewById(R.id.license_layout));

        TextView description = dialogView.findViewById(R.id.dlgMessage);
        description.setText(res.getString(R.string.licenseDialog_message));

        // Format and show the unique installation identifier
        String uuid = clientUuid;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Cut the identifier at the first opening bracket
            int pos = uuid.indexOf("(");
            if (pos != -1) {
                uuid = uuid.substring(0, pos);
            }
        }

        TextView installId = dialogView.findViewById(R.id.appLicenseUiid);
        installId.setText(uuid);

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
        checkbox.setChecked((licenseStatus >= 1));
        checkbox.setClickable(false);

        regInProgress = isRegistrationInProgress();
        if(regInProgress) {
            TextView regInfo = dialogView.findViewById(R.id.appLicenseCheckBox);
            regInfo.setText(res.getString(R.string.licenseDialog_info_reg_in_progress));
            // Set the text color as aRGB value
            regInfo.setTextColor(0xFFDF0701);
        } else if (licenseStatus >= 1) {
            TextView regInfo = dialogView.findViewById(R.id.appLicenseCheckBox);
            regInfo.setText(res.getString(R.string.licenseDialog_info_reg_complete));
            if (getLicenseData != null) {
                TextView realName = dialogView.findViewById(R.id.appLicenseRealName);
                realName.setText(getLicenseData.getRealName());
                TextView eMailAddr = dialogView.findViewById(R.id.appLicenseEmailAddress);
                eMailAddr.setText(getLicenseData.getEmailAddress());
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
            String callsign = ((TextView)dialogView.findViewById(R.id.appLicenseRealName)).getText().toString();
            String email = ((TextView)dialogView.findViewById(R.id.appLicenseEmailAddress)).getText().toString();
            switch (button) {
                // Handle Ok button:
                case DialogInterface.BUTTON_POSITIVE:
                    GRNClientActivity.forwardSavePreference(GRNClientActivity.this, callsign, email);
                    break;
            }
        };

        builder.setPositiveButton(res.getString(R.string.licenseDialog_btn_ok), onOkClickListener);
        // The renew button gets its click handler after the dialog is shown
        builder.setNeutralButton(res.getString(R.string.licenseDialog_btn_renew), null);
        builder.setNegativeButton(res.getString(R.string.licenseDialog_btn_cancel), onOkClickListener);
        AlertDialog alertDialog = builder.show();

        Button neutralButton = alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        Button positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        ColorStateList renewTextColors = alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL).getTextColors();
        neutralButton.setTextColor(0x36FFFFFF);

        neutralButton.setOnClickListener(new View.OnClickListener() {
            // Define number of pressing button to restore the key button text
            public int count = 1;
            @Override
            public void onClick(View neutral) {
                if (count < 10) {
                    count++;
                } else if (count == 10) {
                    neutralButton.setTextColor(renewTextColors);
                    count++;
                } else {
                    String callsign = ((TextView) dialogView.findViewById(R.id.appLicenseRealName)).getText().toString();
                    String email = ((TextView) dialogView.findViewById(R.id.appLicenseEmailAddress)).getText().toString();
                    String lastVersion = GRNClientActivity.getLastVersion(GRNClientActivity.this);
                    if (forwardIsConnected(GRNClientActivity.this)) {
                        GRNClientActivity.setAudioSource(GRNClientActivity.this, 0);
                        GRNClientActivity.setAudioProcessor(GRNClientActivity.this, null);
                        if (forwardIsBluetoothReady(GRNClientActivity.this)) {
                            Log.v(TAG, "****** uiid generated ******");
                        }
                        forwardApplyAgc(GRNClientActivity.this, false);
                        // Pass information to the activity from the dialog view
                        forwardSetupAudioConfig(GRNClientActivity.this, callsign, email, "RENEW, old Uiid: " + lastVersion, lastVersion);
                    }
                    alertDialog.dismiss();
                }
            }
        });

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
                        if (GRNClientActivity.getAudioSource(GRNClientActivity.this) >= 1) {
                            // Disable OK button
                            positiveButton.setEnabled(false);
                            neutralButton.setEnabled(true);
                        } else {
                            if (GRNClientActivity.isDownloadComplete(GRNClientActivity.this)) {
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
        callsign.addTextChangedListener(textWatcher);

        // Add mail address watcher
        TextView emailAddr = dialogView.findViewById(R.id.appLicenseEmailAddress);
        emailAddr.addTextChangedListener(textWatcher);

    }

    // Compresses a string with GZIP and encodes the result as text
    public final String gzipCompress(String uncompressedStr) {
        String compressedStr = null;
        try {
            ByteArrayOutputStream byteStr = new ByteArrayOutputStream();
            GZIPOutputStream gzipOutputStream = new GZIPOutputStream(byteStr);
            gzipOutputStream.write(uncompressedStr.getBytes("UTF-8"));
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
        Log.d(TAG,"__startFGNDService("+channelId+")");
        SharedPreferences appPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        String notification = "";
        String serverHost = appPreferences.getString("prefServerHost", "").trim();
        String serverChannel = appPreferences.getString("prefDefaultChannel", "").trim();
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
        if (connectionState != 1) {

            SharedPreferences appPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            String server, channel, label;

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
            throw new IllegalStateException();
        }

        // Track the nesting depth until the matching end tag
        for (int numTag = 1; numTag != 0; ) {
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

    public final boolean deleteUpdateFile() {
        File dataFolder = getDataFolder();
        if (dataFolder != null) {
            return dataFolder.delete();
        }
        return false;
    }
    
    public final void releaseWakeLock() {
        if (pollTimer == null) {
            pollTimer = new Timer();

            pollTimerTask = new TimerTask() {
                @Override
                public void run() {
                    /**
                     * Instance preferences
                     */
                    final SharedPreferences appPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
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
            pollTimer.schedule(pollTimerTask, 15000);
        }
    }

    public final void showChannelDialog() {

        // show server channel history
        CharSequence[] aItems = new CharSequence[channelList.size()];
        for (int i = 0; i < channelList.size(); i++) {
            aItems[i] = channelList.get(i);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(GRNClientActivity.this);
        builder.setTitle(res.getString(R.string.channelDialog_title));

        builder.setItems(aItems, new ChannelSelectListener());

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void startFgndServiceDefault() {
        startFgndService(0);
    }

    public void sendLoginMessage() {

        if (connectionState != 2) {
            /**
             * Instance preferences
             */
            final SharedPreferences[] appPreferences = {PreferenceManager.getDefaultSharedPreferences(this)};
            if (!appPreferences[0].getString("prefCallsign", "").equals("") && !appPreferences[0].getString("prefName", "").equals("") &&
                    !appPreferences[0].getString("prefPassword", "").equals("") && !appPreferences[0].getString("prefEmail", "").equals("") &&
                    !appPreferences[0].getString("prefCity", "").equals("") && !appPreferences[0].getString("prefLocation", "").equals("")) {
                callsignText.setText(res.getText(R.string.toast_info_reconnect));

                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Bundle destination = new Bundle();
                        Message destinationMsg = Message.obtain();
                        destinationMsg.what = 1;

                        StringDecoder helper = new StringDecoder();

                        final SharedPreferences[] getPrefs = {PreferenceManager.getDefaultSharedPreferences(GRNClientActivity.this)};
                        String localServer = getPrefs[0].getString("prefServerHost", "server.talkgroup.example:10021").trim().toLowerCase();
                        String localHost;
                        int localPort;
                        int hostSeparator = localServer.indexOf(58);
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

                        destination.putString("channel", getPrefs[0].getString("prefDefaultChannel", ""));
                        destination.putString("charset", getPrefs[0].getString("prefCharacterSet", "cp1252"));

                        FRNMap indexInfo = new FRNMap();
                        indexInfo.put("ON", String.format("%s, %s", appPreferences[0].getString("prefCallsign", ""), appPreferences[0].getString("prefName", "")));
                        indexInfo.put("EA", appPreferences[0].getString("prefEmail", ""));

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

                        if (city.length() == 0 || !GRNClientActivity.checkChannelName(GRNClientActivity.this, city)) {
                            city = "n/a";
                        }
                        if (location.length() == 0 || !GRNClientActivity.checkChannelName(GRNClientActivity.this, location)) {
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
                        String avs = helper.decode("") + " " + info.versionName + helper.decode("") + " " + appPreferences[0].getString("prefDescription", "GRNClient for Android");
                        if (avs.length() > 50) {
                            avs = avs.substring(0, 50);
                        }
                        indexInfo.put("DS", avs);
                        indexInfo.put("PW", appPreferences[0].getString("prefPassword", ""));

                        destinationMsg.setData(destination);
                        destinationMsg.obj = indexInfo;

                        try {
                            serviceMessenger.send(destinationMsg);
                        } catch (RemoteException e) {
                            Log.e(TAG, e.getClass().getName() + ": " + e.getMessage(), e);
                        }
                    }
                }, 1000);
            } else {
                connectionState = 0;

                openPreferences(true);
            }
        }
    }
}
