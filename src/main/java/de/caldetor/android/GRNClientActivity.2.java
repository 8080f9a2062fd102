package de.caldetor.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import de.caldetor.android.misc.FRNMap;
import de.caldetor.tritonus.ClientListAdapter;
import de.caldetor.tritonus.StringDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimerTask;

public class GRNClientActivity extends AppCompatActivity {

    // Button tints
    public static final PorterDuffColorFilter grayFilter =
            new PorterDuffColorFilter(0xFFC0C0C0, PorterDuff.Mode.SRC_ATOP);
    public static final PorterDuffColorFilter greenActiveFilter =
            new PorterDuffColorFilter(-15040225, PorterDuff.Mode.SRC_ATOP);
    public static final PorterDuffColorFilter redFilter =
            new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP);
    private final static int CON_STATE_OFFLINE = 0;
    private final static int CON_STATE_GROUP = 2;
    private static final int LICENSE_STATUS_REVOKED = 2;
    private static final int MIC_MIN_GAIN_DB = -14;
    public ListView sdrClientListView;
    public int level;
    public TextView sDrestTxt;
    public TextView reportNotModifiedlTxt;
    public String lookForAudioFocus;
    public ImageButton pttButton;
    public TextView voxTxt;
    public TextView micSettingsTxt;
    public boolean audioActive;
    public String appName;
    public String appVersion;
    public TimerTask primaryTimerTask;
    public TimerTask secondaryTimerTask;
    public TextView callsignTxt;
    public ImageButton statusButton;
    public ImageButton channelButton;
    public boolean messagingOpen;
    public ClientListAdapter sdrClientListViewarrayAdapter;
    public boolean commentRequired = false;
    public int connectionState = CON_STATE_OFFLINE;
    public boolean autoConnect = true;
    public int channelReconnectCount = 0;
    public boolean isTransmitting = false;
    public int servermonitorFragment = 0;
    public int lastValidChannelId = -1;
    public int lastValidStatusId = -1;
    public int lastValidDefaultStatusId = -1;
    public int lastValidUserId = -1;
    public boolean wasSdrServiceConnected = false;
    public ArrayList<FRNMap> sdrClientArrayList = new ArrayList<FRNMap>();
    public SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
    public float currentScreenBrightness = 1.0F;
    public String screenBrightnessIdent = null;
    public String nationToCheck = null;
    public String uuidTrunc = null;
    public int licenseStatus = -1;
    public Resources r = null;

    /**
     * Stores the chosen default status, applies it and closes the dialog.
     */
    public class DefaultStatusSelectListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(GRNClientActivity.this.getApplicationContext()).edit();

            GRNClientActivity.this.defaultStatus = whichButton;
            editor.putString("prefDefaultStatus", String.valueOf(whichButton));
            editor.commit();
            GRNClientActivity.this.applyDefaultStatus(GRNClientActivity.this.defaultStatus);

            dialog.dismiss();
        }
    }

    public class ChannelSelectListener implements DialogInterface.OnClickListener {
        public final ArrayList<String> channelArrayList = GRNClientActivity.getChannelList(GRNClientActivity.this);

        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(GRNClientActivity.this.getApplicationContext()).edit();
            editor.putString("prefDefaultChannel", channelArrayList.get(whichButton).toString());
            editor.commit();
            GRNClientActivity.this.refreshChannel();
        }
    }

    public static void callToastFromLib(GRNClientActivity activity, String message, int duration) {
        activity.showToast(message, duration);
    }

    public static void callClearStateFromLib(GRNClientActivity activity) {
        activity.startElapsedTimer();
    }

    public static int getLevelFromLib(GRNClientActivity activity) {
        return activity.level;
    }

    public static PorterDuffColorFilter getRedFilter() {
        return redFilter;
    }

    public static int setLevelFromLib(GRNClientActivity activity, int value) {
        return activity.level = value;
    }

    public static void callUpdateGuiFromLib(GRNClientActivity activity) {
        activity.updateFavoriteButton();
    }

    public static boolean isAudioActiveFromLib(GRNClientActivity activity) {
        return activity.audioActive;
    }

    public static Resources getRFromLib(GRNClientActivity activity) {
        return activity.r;
    }

    public static boolean setAudioActiveFromLib(GRNClientActivity activity, boolean value) {
        return activity.audioActive = value;
    }

    public static boolean isAutoConnectFromLib(GRNClientActivity activity) {
        return activity.autoConnect;
    }

    public static int setLastValidChannelIdFromLib(GRNClientActivity activity, int value) {
        return activity.lastValidChannelId = value;
    }

    public static void callSetPttFromLib(GRNClientActivity activity, boolean isActive) {
        activity.handlePttPressed(isActive);
    }

    public static int setLastValidStatusIdFromLib(GRNClientActivity activity, int value) {
        return activity.lastValidStatusId = value;
    }

    public static void callSetEnlargePttFromLib(GRNClientActivity activity, String isActive) {
        activity.updatePttLayout(isActive);
    }

    public static int setLastValidDefaultStatusIdFromLib(GRNClientActivity activity, int value) {
        return activity.lastValidDefaultStatusId = value;
    }

    public static boolean isWasSdrServiceConnectedFromLib(GRNClientActivity activity) {
        return activity.wasSdrServiceConnected;
    }

    public static int setLastValidUserIdFromLib(GRNClientActivity activity, int value) {
        return activity.lastValidUserId = value;
    }

    public static boolean setWasSdrServiceConnectedFromLib(GRNClientActivity activity, boolean value) {
        return activity.wasSdrServiceConnected = value;
    }

    public static boolean isSdrServiceConnectedFromLib(GRNClientActivity activity) {
        return activity.commentRequired;
    }

    public static TextView getCallsignTxtFromLib(GRNClientActivity activity) {
        return activity.callsignTxt;
    }

    public static boolean setSdrServiceConnectedFromLib(GRNClientActivity activity, boolean value) {
        return activity.commentRequired = value;
    }

    public final void applyMicSettings(String mode, boolean stateEnabled, int micGain, int micMult) {
        StringBuffer ip = new StringBuffer();
        micGain = micGain + MIC_MIN_GAIN_DB; // stored gain is offset by 14 dB
        int hwFxCount = 0;
        // the multiplier is only shown for the voice communication source
        int shownMult = 0;

        if ("VOICE_COMMUNICATION".equals(mode)) {
            ip.append("VMIC");
            if (NoiseSuppressor.isAvailable()) {
                ip.append(" ");
                ip.append("NB");
                hwFxCount = 1;
            } else {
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

            if (AutomaticGainControl.isAvailable() && stateEnabled) {
                if (hwFxCount == 0) {
                    ip.append(" ");
                } else {
                    ip.append("|");
                }
                ip.append("AGC");
            }

            if (micGain != 0 || micMult != 0) {
                ip.append(",");
            }

            shownMult = micMult;
        }

        if (micGain != 0) {
            if (micGain > 0) {
                ip.append("+");
            }
            ip.append(micGain + "dB");

            if (shownMult != 0) {
                ip.append(",");
            }
        }

        if (shownMult != 0) {
            ip.append(shownMult + "x");
        }

        micSettingsTxt.setText(ip);
    }

    public final void setVoxMode(boolean enabled) {
        voxTxt.setText((enabled) ? "VOX" : "");
    }

    public final void migrateMicGainPref() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();

        // String
        String prefMicGain = prefs.getString("prefMicGain", null);
        // Ensure 'prefMicGain' key is of type integer
        if (prefMicGain != null) {
            if (prefMicGain.endsWith("dB") == true) {
                editor.putString(
                        "prefMicGain",
                        prefMicGain
                                .substring(0, prefMicGain.indexOf("dB"))
                                .trim());
                editor.commit();
            } else {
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
        if (prefMicGain != null) {
            try {
                int dB = Integer.parseInt(prefMicGain);
                editor.putInt("prefMicGain2", dB - MIC_MIN_GAIN_DB);
                editor.remove("prefMicGain");
                editor.commit();
            } catch (NumberFormatException exp) {
                editor.putInt("prefMicGain2", 0 - MIC_MIN_GAIN_DB);
                editor.remove("prefMicGain");
                editor.commit();
            }
        }
    }

    public final void applyAgc(boolean state) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
        // set registration-in-progress flag
        editor.putBoolean("RegInProgress", state);
        editor.apply();
    }

    // Builds a short code from two characters of each '-'-separated token.
    public final String buildChannelLabel(String key) {
        StringBuffer buf = new StringBuffer();
        StringTokenizer tk = new StringTokenizer(key, "-");
        int index = 0;
        while (tk.hasMoreTokens()) {
            String token = tk.nextToken();
            index++;

            byte[] b_array = token.getBytes();
            int len = token.length();
            int sum = 0;
            for (byte b : b_array) {
                sum = sum + (int) b;
            }
            int i = sum % len;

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

    public void showIllegalVersionDialog() {
        new AlertDialog.Builder(this)
                .setTitle(r.getString(R.string.androidIllegalVersion_title))
                .setMessage(r.getString(R.string.androidIllegalVersion_message))
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(r.getString(R.string.androidIllegalVersion_btn_ok), new DialogInterface.OnClickListener() {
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

    public final String computeHash(String a, String b, String c) {
        if (a != null && b != null && c != null) {
            StringBuilder returnVal = new StringBuilder();
            StringDecoder gck = new StringDecoder();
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

    public final void doDisconnect() {
        if (connectionState == CON_STATE_GROUP && isTransmitting == true) {
            Log.d("GRNClientActivity", "########## __EnsureDisconnect(), stop TX");
            sendStopTalk();
            isTransmitting = false;
            sDrestTxt.setText("");
            sDrestTxt.setBackgroundColor(Color.GRAY);
            reportNotModifiedlTxt.setText("");
            pttButton.setColorFilter(greenActiveFilter);
            servermonitorFragment = 0;
            lookForAudioFocus = "";
        }
        startPttRecording();
        stopPttRecording();
        Log.d("GRNClientActivity", "########## __EnsureDisconnect(), force disconnect");
        forceDisconnect();
        connectionState = CON_STATE_OFFLINE;
        sdrClientArrayList.clear();
        sdrClientListViewarrayAdapter.notifyDataSetChanged();
        pttButton.setColorFilter(grayFilter);
        pttButton.setEnabled(false);
        setOfflineMode(!isSupported());
    }

    public final void ensureGermanNation() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String nationValue = prefs.getString("prefNation", "");
        if (nationValue.equals("Germany")) return;

        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        Set<String> nations = new HashSet<>(Arrays.asList(getResources().getStringArray(R.array.nation_array)));
        if (!nations.contains(nationValue)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("prefNation", "Germany");
            editor.apply();
        }
    }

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

        Toast toast = new Toast(getApplicationContext());
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
    }

    public final void clearKeepScreenOn() {
        acquireWakeLock();
        if ((getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0)
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public void setOfflineMode(boolean value) {
        if (value) {
            callsignTxt.setText(r.getString(R.string.conWarnDialog_titel));
        } else {
            callsignTxt.setText("");
        }
    }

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

            String uuid = uuidTrunc;
            if (androidSDKVersion >= Build.VERSION_CODES.O) {
                int i1 = uuid.indexOf("(");
                if (i1 != -1) {
                    uuid = uuid.substring(0, i1);
                }
            }
            ((TextView) view.findViewById(R.id.appUIID)).setText(uuid);

            t = (TextView) view.findViewById(R.id.appLicRevoked);
            if (licenseStatus == LICENSE_STATUS_REVOKED)
                t.setText(r.getString(R.string.aboutDialog_info_lic_revoked));
            else
                t.setText(""); // clear any text

            t = (TextView) view.findViewById(R.id.appManyThanks);
            t.setText(r.getString(R.string.aboutDialog_info_thanks) + "\n" + gck.decode("") + r.getString(R.string.aboutDialog_info_thanks_order));

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(view);
            builder.setCancelable(false);
            builder.setPositiveButton(r.getString(R.string.aboutDialog_btn_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    forwardStartPttService(GRNClientActivity.this);
                }
            });

            // Keep the screen on while the dialog is shown
            acquireWakeLock();

            android.view.WindowManager.LayoutParams params = getWindow().getAttributes();
            params.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
            this.getWindow().setAttributes(params);

            AlertDialog alert = builder.create();
            alert.show();
        } catch (Exception e) {
            Log.e("GRNClientActivity", e.getClass().getName() + ": " + e.getMessage(), e);
        }
    }

    public final int compareVersion(String leftVersion, String rightVersion) {
        leftVersion = (leftVersion.startsWith("V ")) ? leftVersion.substring(2) : leftVersion;
        rightVersion = (rightVersion.startsWith("V ")) ? rightVersion.substring(2) : rightVersion;

        String[] vals1 = leftVersion.split("\\.");
        String[] vals2 = rightVersion.split("\\.");
        int i = 0;

        // set index to first non-equal ordinal or length of shortest version string
        if (vals1.length >= vals2.length) {
            while (i < vals2.length) {
                Integer nr1 = new Integer(vals1[i]);
                Integer nr2 = new Integer(vals2[i]);

                if (nr1 < nr2) return -1;
                else if (nr1 > nr2) break;
                else i++;
            }
            return 0;
        } else return -1;
    }

    public void showConnectionWarning() {
        new android.app.AlertDialog.Builder(this)
                .setTitle(r.getString(R.string.conWarnDialog_titel))
                .setMessage("* " + r.getString(R.string.conWarnDialog_message1) + "\n" + "* " + r.getString(R.string.conWarnDialog_message2))
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setNegativeButton(r.getString(R.string.conWarnDialog_btn_ok), null)
                .setCancelable(false)
                .show();
    }
}
