package de.caldetor.android;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import de.caldetor.android.misc.FRNMap;
import de.caldetor.tritonus.License;
import de.caldetor.tritonus.PermissionChecker;
import de.caldetor.tritonus.BeepTone;
import de.caldetor.tritonus.StringDecoder;
import de.caldetor.tritonus.InputPatterns;
import de.caldetor.tritonus.PermissionRequester;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimerTask;
import java.util.UUID;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GRNClientActivity extends AppCompatActivity {

    private static final String TAG = "GRNClientActivity";

    private static final String DEFAULT_CHANNEL = "Test";
    private static final String ERROR = "ERROR";
    private static final String LICSRV_UNAVAILABLE = "LICSRV_UNAVAILABLE";
    private static final String REJECTED = "REJECTED";
    private static final String UNKNOWN = "UNKNOWN";
    private static final String PREFKEYCODE = "PrefKeyCode";
    private static final String PREFSCANCODE = "PrefScanCode";
    private static final String PREFDEVICEID = "PrefDeviceId";

    public ListView userList;
    public boolean initialized;
    public String currentServer;
    public ImageButton pttButton;
    public String currentChannel;
    public String clientId;
    public TimerTask timeoutTask;
    public TextView callsignText;
    public ImageButton messageButton;
    public boolean messagingOpen;
    public int connectionState = 0;
    public boolean autoConnect = true;
    public boolean transmitting = false;
    public Intent pendingIntent = null;
    public int defaultStatus = 1;
    public int lastChannel = -1;
    public int lastStatus = -1;
    public int lastDefault = -1;
    public int lastClientIndex = -1;
    public boolean connected = false;
    public ArrayList<FRNMap> frnMaps = new ArrayList<>();
    public String clientUuid = null;
    public int licenseStatus = -1;
    public License license = null;
    public Resources resources = null;
    public boolean debugKeys = false;

    public final void updatePttLayout(String message) {
        if (pttButton != null) {
            float scale = Resources.getSystem().getDisplayMetrics().density;

            getWindowManager().getDefaultDisplay().getRotation();
            int activityOrientation = getResources().getConfiguration().orientation;

            int[] buttonParameter;

            int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
            int screenHeight = Resources.getSystem().getDisplayMetrics().heightPixels;

            int userListHeight;
            userListHeight = findViewById(R.id.userList).getHeight();

            ViewGroup.LayoutParams params = pttButton.getLayoutParams();

            // normal ptt
            if ("1".equals(message)) {
                params.height = (int) (scale * 100.0f);
                pttButton.setPadding(lastChannel, lastStatus, lastDefault, lastClientIndex);

                // ptt button large
            } else if ("2".equals(message)) {
                params.height = (int) (userListHeight - (10.0f * scale));

                int potrait;
                int chanHeight;
                int defHeight = 3;
                if (((screenWidth > 240) && (screenHeight > 320)) || ((screenWidth > 320) && (screenHeight > 240))) {
                    potrait = findViewById(R.id.pttButton).getWidth();
                    chanHeight = findViewById(R.id.pttButton).getHeight();

                    buttonParameter = new int[]{potrait / defHeight / 2, chanHeight / defHeight / 2,
                            potrait / defHeight / 2, chanHeight / defHeight / 2};

                    pttButton.setPadding(buttonParameter[0], buttonParameter[1], buttonParameter[2], buttonParameter[3]);
                }

                // default ptt button
            } else {
                params.height = (int) (60.0f * scale);
                pttButton.setPadding(lastChannel, lastStatus, lastDefault, lastClientIndex);
            }

            pttButton.setLayoutParams(params);
        }
    }

    public void checkPermissionsAndStart() {
        String[] permissions;

        if ((PermissionChecker.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == 0) &&
                (PermissionChecker.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == 0)) {

            if (clientUuid == null) {
                if (ensureInstallationId()) {
                    Log.v(TAG, "****** uiid generated ******");
                    savePreference("-", "-");
                }

            } else {
                if (clientUuid != null) {
                    if (licenseStatus < 1) {
                        (new LicenseCheckTask()).execute(new String[0]);
                    }
                }
                if (licenseStatus != -1) {
                    showLicenseDialog();
                }
            }
        } else {
            permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE};
            PermissionRequester.requestPermissions(this, permissions, 4712);
        }
    }

    public class ChannelSelectListener implements DialogInterface.OnClickListener {
        public final ArrayList<String> channels = getChannelList(GRNClientActivity.this);

        @Override
        public void onClick(DialogInterface dialog, int which) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(GRNClientActivity.this.getApplicationContext());
            SharedPreferences.Editor editor = prefs.edit();

            editor.putString("prefDefaultChannel", this.channels.get(which).toString());
            editor.commit();

            GRNClientActivity.this.refreshChannel();
        }
    }

    public void initTalkMode() {
        startFgndService(1);
    }

    public final String writeInstallationId() {
        String id = null;
        File dataFolder = getDataFolder();
        if (dataFolder != null) {
            String newId = UUID.randomUUID().toString();
            try {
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
        File dataFolder = getDataFolder();
        if (dataFolder != null) {
            if (dataFolder.exists()) {
                String id = readInstallationId();
                if (id != null) {
                    clientUuid = id;
                } else {
                    showToast(resources.getString(R.string.toast_error_retrieve_uiid), 1);
                }
            } else {
                String id = writeInstallationId();
                if (id != null) {
                    clientUuid = id;
                    return true;
                }
                showToast(resources.getString(R.string.toast_error_creating_uiid), 1);
            }
        }
        return false;
    }

    public final boolean isRegistrationInProgress() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        return preferences.getBoolean("RegInProgress", false);
    }

    public final boolean isInvalidName(CharSequence callsign) {
        if (TextUtils.isEmpty(callsign) || InputPatterns.VALID_CALLSIGN.matcher(callsign).matches()) {
            return false;
        } else {
            return true;
        }
    }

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
        int keyCodeFromSetting = preferences.getInt(PREFKEYCODE, 0);
        int scanCodeFromSetting = preferences.getInt(PREFSCANCODE, 0);
        int deviceIdFromSetting = preferences.getInt(PREFDEVICEID, 0);
        Log.d(TAG, "########################## dispatchKeyEventFromSetting: " + keyCodeFromSetting + " " + scanCodeFromSetting + " " + deviceIdFromSetting);

        if (debugKeys && keyRepeat == 0) {
            showToast("[" + clientId + "] " + event.toString(), 1);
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
            if ((keyAction == KeyEvent.ACTION_DOWN) && (keyRepeat == 0))
            {
                Log.d(TAG, "PTT key pressed.");

                sendStopAudio();
            }
            // the release is handled one second later
            else if (keyAction == KeyEvent.ACTION_UP)
            {
                Log.d(TAG, "PTT key released.");

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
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

            return true;
        } else {
            return super.dispatchKeyEvent(event);
        }
    }


    public final void handlePttPressed(boolean ts) {
        Log.d(TAG, ">>>>>> PTT pressed. <<<<<<");

        if (!this.connected) {
            if (this.transmitting) {
                if (ts) {
                    stopPttRecording();
                }
                sendStopTalk();
            } else {
                sendStopAudio();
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

    public void openFavorites() {
        startActivityForResult(new Intent(this, GRNClientFavoritesActivity.class), 4711);
    }

    public void openMessaging(String callsign, String channel) {
        Intent intent = new Intent(this, GRNClientMessagingActivity.class);
        if (callsign != null) {
            intent.putExtra("to", callsign);
            if (channel != null) {
                intent.putExtra("on", channel);
            }
        }
        messageButton.setVisibility(View.INVISIBLE);
        messagingOpen = true;
        startActivityForResult(intent, 1234);
    }

    public void openPreferences(boolean finishActivity) {
        if (finishActivity) {
            Toast toast = Toast.makeText(this, getResources().getString(R.string.mandatory_fields_error), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }

        startActivity(new Intent(this, GRNClientPreferencesActivity.class));
    }

    public final void applyVolumeLevel(int volumeLevel) {

        Log.d(TAG, "roger beep ...");
        BeepTone rbTone = new BeepTone(100, 100);
        if (volumeLevel == 1) rbTone.setPattern("T");
        if (volumeLevel == 2) rbTone.setPattern("E");
        rbTone.play();
        Log.d(TAG, "roger beep finished.");
    }

    public final void handleLicenseResponse(String licenseResponse) {
        Context context = getApplicationContext();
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
            Toast.makeText(context, this.resources.getString(R.string.toast_info_licchk_error), Toast.LENGTH_LONG).show();

            this.licenseStatus = -1;
            this.license = null;

        } else if (UNKNOWN.equals(licenseResponse)) {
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

            this.licenseStatus = 1;

            applyAgc(false);

            parser = Xml.newPullParser();
            try {
                parser.setFeature("", false);
                parser.setInput(new ByteArrayInputStream(decompressData(licenseResponse).getBytes()), null);
                parser.next();
                this.license = parseLicense(parser);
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
            if (e != null) {
                Toast.makeText(context, this.resources.getString(R.string.toast_info_licchk_error), Toast.LENGTH_LONG).show();

                this.licenseStatus = -1;
                this.license = null;
            }
        }
    }

    public final String computeApkChecksum() {
        StringBuilder out = new StringBuilder();
        InputStream fis = null;
        StringDecoder cry = new StringDecoder();
        try {
            MessageDigest sha = MessageDigest.getInstance(cry.decode(""));
            fis = new FileInputStream(getPackageResourcePath());
            byte[] data = new byte[1024];
            int read;
            do {
                read = fis.read(data);
                if (read > 0) {
                    sha.update(data, 0, read);
                }
            } while (read != -1);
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

    public final String readElementText(XmlPullParser parser, String key) throws IOException, XmlPullParserException {
        String value = null;
        parser.require(2, null, key);
        value = readText(parser);
        parser.require(3, null, key);
        return value;
    }

    public final License parseLicense(XmlPullParser parser) throws IOException, XmlPullParserException {
        License license = null;
        license = new License();
        parser.require(2, null, "L");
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
                    skipElement(parser);
                }
            }
        }
        return license;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 4711) {
            super.onActivityResult(requestCode, resultCode, data);
            updateFavoriteButton();
        } else if (requestCode == 815) {
            super.onActivityResult(requestCode, resultCode, data);
            if (resultCode == -1 && data != null) {
                String serverName = data.getStringExtra("SERVER");
                String channelName = data.getStringExtra("CHANNEL");

                if (channelName.equals("{no active networks}") || channelName.equals("no connections")) {
                    channelName = DEFAULT_CHANNEL;
                }
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                editor.putString("prefServerHost", serverName);
                editor.putString("prefDefaultChannel", channelName);
                editor.commit();
                this.autoConnect = true;
                refreshChannel();
            }
        } else if (requestCode == 1234) {
            super.onActivityResult(requestCode, resultCode, data);
            this.messagingOpen = false;
            this.messageButton.setVisibility(View.INVISIBLE);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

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

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

}
