package de.caldetor.android;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import java.util.Timer;

public class GRNClientActivity extends AppCompatActivity {

    public boolean serviceBound;
    public Messenger serviceMessenger = null;
    public Timer elapsedTimer;

    public ServiceConnection serviceConnection = new ClientServiceConnection();
    public class ClientServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder boundService) {
            // Set and cleared together with serviceBound, so it is non-null only while bound.
            serviceMessenger = new Messenger(boundService);
            serviceBound = true;

            // Message 0 hands the service this client's reply messenger
            Message msg = Message.obtain();
            msg.what = 0;
            msg.replyTo = new Messenger(getMessageHandler(GRNClientActivity.this));
            try {
                serviceMessenger.send(msg);
            } catch (RemoteException e) {
                // A failed send is only logged; the service then holds no reply messenger.
                Log.e("GRNClientActivity", e.getClass().getName()+ ": " + e.getMessage(), e);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Android calls this when the service process is lost, not on unbind; on reconnect,
            // onServiceConnected runs again and resends message 0.
            serviceMessenger = null;
            serviceBound = false;
        }
    }

}
