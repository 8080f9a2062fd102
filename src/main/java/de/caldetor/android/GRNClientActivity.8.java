package de.caldetor.android;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import de.caldetor.android.misc.FRNMap;
import de.caldetor.tritonus.PermissionChecker;
import de.caldetor.tritonus.StringDecoder;
import de.caldetor.tritonus.ColorFilterEncoder;
import de.caldetor.tritonus.PermissionRequester;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HttpsURLConnection;

public class GRNClientActivity extends AppCompatActivity
{
    public static final PorterDuffColorFilter darkTintFilter =
            new PorterDuffColorFilter(-4144960, PorterDuff.Mode.SRC_ATOP);

    public ImageButton emergencyButton;
    public ArrayList<FRNMap> clientItems = new ArrayList<FRNMap>();

    // Bluetooth
    public BluetoothAdapter bluetoothAdapter = null;
    public BluetoothDevice bluetoothDevice = null;
    public BluetoothHeadset bluetoothHeadset = null;
    public boolean headsetOn = false;
    public boolean headsetConnected = false;

    public int connectionState = 0;
    public int defaultStatus = 1;
    public int downloadRetries = 0;
    public float screenBrightness = 1.0f;
    public String clientUuid = null;
    public DownloadManager downloadManager = null;

    public String appName;
    public String appVersion;

    public String currentRelease;
    public boolean messagingOpen;
    public boolean recordingActive;
    public Timer pollTimer;
    public Timer eotTimer;
    public TimerTask pollTimerTask;
    public TimerTask elapsedTimerTask;
    public TextView channelText;
    public MediaSessionCompat mediaSession;

    public final void initMediaSession()
    {
        mediaSession = new MediaSessionCompat(this, "GRNClientActivity");
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS);
        mediaSession.setCallback(new MediaSessionCompat.Callback()
        {
            @Override
            public boolean onMediaButtonEvent(Intent mediaButtonEvent)
            {
                KeyEvent keyEvent = (KeyEvent)mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                Log.d("GRNClientActivity", "########################## onMediaButtonEvent - mediaButtonEvent:" + mediaButtonEvent.toString());
                if(keyEvent != null)
                {
                    Log.d("GRNClientActivity", "########################## onMediaButtonEvent - keyEvent:" + keyEvent.toString());
                }
                if(mediaButtonEvent.getAction().equals(Intent.ACTION_MEDIA_BUTTON))
                {
                    int keyCode = keyEvent.getKeyCode();
                    switch(keyEvent.getAction())
                    {
                        case KeyEvent.ACTION_DOWN:
                            break;
                        case KeyEvent.ACTION_UP:
                            if((keyCode == 79) || (keyCode == 126))
                            {
                                if((connectionState == 2) && (defaultStatus == 0))
                                {
                                    Log.d("GRNClientActivity", ">>>>>> Media button pressed. <<<<<<");
                                    GRNClientActivity.relaySetPtt(GRNClientActivity.this, false);
                                    return(true);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }

                return(super.onMediaButtonEvent(mediaButtonEvent));
            }
        });
        mediaSession.setActive(true);
    }

    public final void applyKeepScreenOn()
    {
        boolean keepScreenOn = (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("prefKeepScreenOn", false));
        if(keepScreenOn && (connectionState == 2))
        {
            acquireWakeLock();
            Window wwindow = getWindow();
            WindowManager.LayoutParams lp = wwindow.getAttributes();
            lp.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
            wwindow.setAttributes(lp);
            lp.screenBrightness = screenBrightness;
            wwindow.setAttributes(lp);
            releaseWakeLock();
        }
        else
        {
            clearKeepScreenOn();
        }
    }

    public final void savePreference(String callsign, String name)
    {
        setupAudioConfig(callsign, name, null, null);
    }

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
        bluetoothDevice = null;
        if(bluetoothHeadset != null)
        {
            List<BluetoothDevice> bluetoothDevices = bluetoothHeadset.getConnectedDevices();
            int devicesCount = bluetoothDevices.size();
            if(devicesCount > 0)
            {
                bluetoothDevice = bluetoothDevices.get(0);
                Log.d("GRNClientActivity", "Bluetooth headset connected: " + bluetoothDevice.getName());
                headsetConnected = true;
            }
        }
    }


    public boolean isSupported()
    {
        return true;
    }


    public class LicenseCheckTask extends AsyncTask<String, Void, String>
    {
        @Override
        public void onPostExecute(final String licenseStatus)
        {
            GRNClientActivity.handleServerResponse(GRNClientActivity.this, licenseStatus);
        }

        @Override
        public String doInBackground(String... args)
        {
            String licenseStatus = "LICSRV_UNAVAILABLE";
            StringDecoder stringDecoder = new StringDecoder();
            // Get the preferences
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            String callsign = preferences.getString("prefCallsign", null);
            String name     = preferences.getString("prefName",     null);
            String email    = preferences.getString("prefEmail",    null);
            String joinStatus = forwardJoinStatus(GRNClientActivity.this, callsign, name, email);
            try
            {
                Socket clientSocket = new Socket();
                clientSocket.connect(new InetSocketAddress(stringDecoder.decode(""),
                                                           new Integer(stringDecoder.decode(""))), 1000);
                clientSocket.setSoTimeout(1000);
                PrintWriter out = new PrintWriter(clientSocket.getOutputStream(), true);
                BufferedReader in = new BufferedReader(
                                    new InputStreamReader(clientSocket.getInputStream()));
                StringDecoder stringDecoder2 = new StringDecoder();
                out.println(stringDecoder.decode("") +
                            encryptPayload(GRNClientActivity.this,
                               "<A>" + getLastVersion(GRNClientActivity.this) + "</A>" +
                               "<B>" + getStatusName(GRNClientActivity.this) + "</B>" +
                               "<C>" + "2024.05.16.1532" + "</C>" +
                               "<D>" + getLastStatus(GRNClientActivity.this) + "</D>" +
                               "<E>" + getLastNotice(GRNClientActivity.this) + "</E>" +
                               "<H>" + Build.VERSION.RELEASE + "</H>" +
                               "<I>" + Build.VERSION.SDK_INT + "</I>" +
                               "<J>" + joinStatus + "</J>" +
                               "<M>" + ColorFilterEncoder.encode(getLastChannel(GRNClientActivity.this)) + "</M>"));
                String response = in.readLine();
                if(response == null)
                {
                    throw(new IOException("unexpected EOS"));
                }
                else
                {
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
                licenseStatus = response;
            }
            catch(NumberFormatException nfe)
            {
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
        public RegistrationTask(String appName, String charset)
        {
        }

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
                errMsg = ex.getMessage() + "\n" + (idx >= 0 ? exceptionAsString.substring(idx) : "");
            }

            return errMsg;
        }

        @Override
        public void onPostExecute(String result)
        {
            Resources res = getAppResources(GRNClientActivity.this);
            if(result != null)
            {
                GRNClientActivity.forwardApplyAgc(GRNClientActivity.this, false);
                Toast.makeText(getApplicationContext(), res.getString(R.string.toast_error_reg_not_sent), Toast.LENGTH_LONG).show();
            }
            else
            {
                Toast.makeText(getApplicationContext(), res.getString(R.string.toast_info_reg_sent), Toast.LENGTH_LONG).show();
            }
        }

        public final void sendRegistration(String callsign, String name, String uuid, String email, String locator) throws IOException
        {
            StringDecoder stringDecoder = new StringDecoder();
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(GRNClientActivity.this.getApplicationContext());
            forwardJoinStatus(GRNClientActivity.this,
                    preferences.getString("prefCallsign", null),
                    preferences.getString("prefName", null),
                    preferences.getString("prefEmail", null));
            try
            {
                Socket clientSocket = new Socket();
                clientSocket.connect(new InetSocketAddress(stringDecoder.decode(""),
                        new Integer(stringDecoder.decode(""))), 1000);
                clientSocket.setSoTimeout(3000);
                PrintWriter out = new PrintWriter(clientSocket.getOutputStream(), true);
                BufferedReader in = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
                StringDecoder stringDecoder2 = new StringDecoder();
                out.println(
                        stringDecoder.decode("") +
                            encryptPayload(GRNClientActivity.this,
                               "<A>" + getLastVersion(GRNClientActivity.this) + "</A>" +
                               "<B>" + getStatusName(GRNClientActivity.this) + "</B>" +
                               "<C>" + "2024.05.16.1532" + "</C>" +
                               "<F>" + callsign + "</F>" +
                               "<G>" + name + "</G>" +
                               "<H>" + Build.VERSION.RELEASE + "</H>" +
                               "<I>" + Build.VERSION.SDK_INT + "</I>" +
                               (locator != null ? "<K>" + locator + "</K>" : "") +
                               "<L>" + computeChecksum(GRNClientActivity.this, getLastVersion(GRNClientActivity.this)) + "</L>" +
                               "<M>" + ColorFilterEncoder.encode(getLastChannel(GRNClientActivity.this)) + "</M>"));
                String response = in.readLine();
                if(response == null)
                {
                    throw(new IOException("unexpected EOS"));
                }
                else
                {
                    final String finalResponse = response;
                    runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            GRNClientActivity.handleServerResponse(GRNClientActivity.this, finalResponse);
                        }
                    });
                }
            }
            catch(NumberFormatException nfe)
            {
                Log.e("GRNClientActivity", nfe.getClass().getName() + ": " + nfe.getMessage(), nfe);
                GRNClientActivity.handleServerResponse(GRNClientActivity.this, "ERROR");
                throw nfe;
            }
            catch(UnknownHostException uhe)
            {
                Log.e("GRNClientActivity", uhe.getClass().getName() + ": " + uhe.getMessage(), uhe);
                GRNClientActivity.handleServerResponse(GRNClientActivity.this, "ERROR");
                throw uhe;
            }
            catch(IOException ioe)
            {
                Log.e("GRNClientActivity", ioe.getClass().getName() + ": " + ioe.getMessage(), ioe);
                GRNClientActivity.handleServerResponse(GRNClientActivity.this, "ERROR");
                throw ioe;
            }
        }
    }


    public class ChannelSelectListener implements DialogInterface.OnClickListener
    {
        public final ArrayList<String> channels;

        public ChannelSelectListener()
        {
            this.channels = GRNClientActivity.getChannelList(GRNClientActivity.this);
        }

        @Override
        public void onClick(DialogInterface dialog, int item)
        {
            String channel = this.channels.get(item);
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(GRNClientActivity.this.getApplicationContext()).edit();
            editor.putString("prefDefaultChannel",  channel.toString());
            editor.commit();

            refreshChannel();
        }
    }


    public class DefaultStatusClickListener implements DialogInterface.OnClickListener
    {
        @Override
        public void onClick(DialogInterface dialog, int item)
        {
            SharedPreferences.Editor preferencesEditor = PreferenceManager.getDefaultSharedPreferences(GRNClientActivity.this.getApplicationContext()).edit();
            defaultStatus = item;
            preferencesEditor.putString("prefDefaultStatus", String.valueOf(item));
            preferencesEditor.commit();
            applyDefaultStatus(defaultStatus);
            dialog.dismiss();
        }
    }


    public class PttClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View radioButton)
        {
            int permissionCheck = PermissionChecker.checkPermission(GRNClientActivity.this, Manifest.permission.RECORD_AUDIO);
            if(permissionCheck == PackageManager.PERMISSION_GRANTED)
            {
                GRNClientActivity.relaySetPtt(GRNClientActivity.this, true);
            }
            else
            {
                PermissionRequester.requestPermissions(GRNClientActivity.this, new String[]{Manifest.permission.RECORD_AUDIO}, 4711);
            }
        }
    }


    public class PaddingLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
    {
        @Override
        public void onGlobalLayout()
        {
            if(!isAudioActive(GRNClientActivity.this))
            {
                setLastChannel(GRNClientActivity.this, getPttButton(GRNClientActivity.this).getPaddingLeft());
                setLastStatus (GRNClientActivity.this, getPttButton(GRNClientActivity.this).getPaddingTop());
                setLastDefault(GRNClientActivity.this, getPttButton(GRNClientActivity.this).getPaddingRight());
                setLastLevel  (GRNClientActivity.this, getPttButton(GRNClientActivity.this).getPaddingBottom());
                setAudioActive(GRNClientActivity.this, true);
            }
        }
    }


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
            String currentRelease = "V " + GRNClientActivity.getStatusName(GRNClientActivity.this);
            if(forwardCompareVersions(GRNClientActivity.this, currentRelease, latestRelease) == -1)
            {
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        forwardRefreshUi(GRNClientActivity.this);
                    }
                };

                GRNClientActivity.setRecordingActive(GRNClientActivity.this, true);
                Resources res = getAppResources(GRNClientActivity.this);
                new AlertDialog.Builder(GRNClientActivity.this)
                        .setTitle(res.getString(R.string.toast_info_new_version))
                        .setMessage(GRNClientActivity.getChannelName(GRNClientActivity.this) + " " + latestRelease + "\n\n" + res.getString(R.string.toast_info2_new_version))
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
                URL url = new URL(this.stringDecoder.decode(""));
                HttpsURLConnection urlConnection = (HttpsURLConnection)url.openConnection();
                urlConnection.setConnectTimeout(2000);
                InputStream in = urlConnection.getInputStream();
                InputStreamReader isw = new InputStreamReader(in);
                BufferedReader bufferedReader = new BufferedReader(isw);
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
            if(curr_release == null)
            {
                curr_release = GRNClientActivity.getStatusName(GRNClientActivity.this);
            }

            return curr_release;
        }
    }

}
