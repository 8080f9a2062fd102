/*
 * Runs a chat screen that talks to ClientService through Messenger objects. onStart starts and
 * binds the service; once connected, a what=0 message hands over a reply messenger for
 * IncomingHandler, which handles code 1000 with channel, own name, client list and history, 1003
 * with client updates, and 1005 with single chat messages. setupTabs builds one channel tab tagged
 * with the empty string, and showMessage adds a private tab per client ID on demand, so incoming
 * and outgoing messages both find their message list by its tag. onSendClick sends typed text as a
 * what=6 message, and an input filter turns characters the configured charset cannot carry into a
 * question mark.
 */
package de.caldetor.android;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.os.RemoteException;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TabHost.TabContentFactory;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;
import android.widget.Toast;

import de.caldetor.android.misc.FRNMap;
import de.caldetor.android.services.ClientService;

import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;
import java.util.HashMap;

public class GRNClientMessagingActivity extends Activity
{
  /**
   * Null until the service connects; onSendClick does nothing while it is null.
   */
  public Messenger serviceMessenger;
  /**
   * Created while the activity is constructed, so it handles replies on the main thread and may
   * touch views directly.
   */
  public Handler messageHandler = new IncomingHandler();
  public boolean bound = false;
  public ServiceConnection myServiceConnection = new ClientServiceConnection();
    /**
     * Encoder for the charset chosen in preferences, built in onCreate and consulted by
     * messageFilter for each typed character.
     */
    public CharsetEncoder enc;
  public String channel;
  /**
   * Own nickname from the service, used as the sender name on locally echoed private lines.
   */
  public String myON;
  /**
   * Chat partner ID from the launching intent, held until setupTabs can open its tab; pendingON is
   * that partner's display name.
   */
  public String pendingTO = null;
  public String pendingON = null;
  /**
   * Known clients keyed by their ID entry; updates overwrite entries with the same ID, and nothing
   * here removes any.
   */
  public HashMap<String, FRNMap> clients = new HashMap<String, FRNMap>();
    public InputFilter messageFilter;

    public class ClientServiceConnection implements ServiceConnection
    {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service)
    {
      // Wraps the binder so that requests reach the service's handler.
      serviceMessenger = new Messenger(service);
      bound = true;

      Message msg = Message.obtain();
      msg.what = 0;
      // Code 0 hands the service a messenger for this activity's IncomingHandler.
      msg.replyTo = new Messenger(messageHandler);
      try
      {
          serviceMessenger.send(msg);
      }
      catch (RemoteException e)
      {
        Log.e("MessagingActivity", e.getClass().getName() + ": " + e.getMessage(), e);
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0)
    {
      // Android calls this when the service's process goes away, not on unbind; sending stays off
      // until a reconnect.
      serviceMessenger = null;
      bound = false;
    }
    }

    public class IncomingHandler extends Handler
    {
    @Override
    public void handleMessage(Message msg)
    {
      Bundle b = msg.getData();
      switch (msg.what)
      {
        case 1005:
        {
            // Expects the sender as a parcelable FRNMap under from, plus body text and a broadcast
            // flag; the time stamp is taken locally on arrival.
            FRNMap cDiff = (FRNMap) b.getParcelable("from");
            String chatText = b.getString("body");
          boolean broadcast = b.getBoolean("broadcast");
          FRNMap message = new FRNMap();
          message.put("ID", cDiff.get("ID"));
          message.put("TM", chatText);
          // MT decides in showMessage whether the line goes to the channel tab or to the sender's
          // private tab.
          message.put("MT", broadcast ? "broadcast" : "private");
          message.put("TS", String.valueOf(System.currentTimeMillis()));
          message.put("ON", cDiff.get("ON"));
          showMessage(message);
          break;
        }
        case 1003:
        {
            // Client updates arrive as an ArrayList in msg.obj rather than in the bundle, and the
            // cast is unchecked.
            ArrayList<FRNMap> clientList = (ArrayList<FRNMap>) msg.obj;
            for (FRNMap cDiff : clientList)
            {
                clients.put(cDiff.get("ID"), cDiff);
            }
          break;
        }
        case 1000:
        {
          // Initial state message; the bundle must carry a clients list, because iterating a
          // missing one throws.
          channel = b.getString("channel");
          myON = b.getString("myON");
            for (Parcelable p : b.getParcelableArrayList("clients"))
            {
                FRNMap cDiff = (FRNMap) p;
                clients.put(cDiff.get("ID"), cDiff);
            }
          // Rebuilds all tabs with the channel name as title and replays the history list, which
          // may be absent.
          setupTabs(channel, b.getParcelableArrayList("messages"));
          break;
        }
      }
    }
    }

    /**
     * Inflates the chat layout and tags its messages list with the tab tag, which showMessage and
     * onSendClick use to find it; the compose field gets messageFilter, which onCreate has already
     * set because tabs are only created after the service replies.
     */
    public class ChannelTabFactory implements TabContentFactory
    {

    @Override
    public View createTabContent(String tag)
    {
      LayoutInflater inflater = LayoutInflater.from(GRNClientMessagingActivity.this);
      View view = inflater.inflate(R.layout.chat, null);
      view.findViewById(R.id.messages).setTag(tag);

      EditText tv = (EditText) view.findViewById(R.id.msgcompose);
        GRNClientMessagingActivity.attachFilter(GRNClientMessagingActivity.this, tv, GRNClientMessagingActivity.getMessageFilter(GRNClientMessagingActivity.this));
      return view;
    }
    }

    /**
     * Same layout, tagging and filter as the channel tab, used for private tabs whose tag is the
     * partner's client ID.
     */
    public class ChatTabFactory implements TabContentFactory
    {

    @Override
    public View createTabContent(String tag)
    {
      LayoutInflater inflater = LayoutInflater.from(GRNClientMessagingActivity.this);
      View view = inflater.inflate(R.layout.chat, null);
      view.findViewById(R.id.messages).setTag(tag);
      EditText tv = (EditText) view.findViewById(R.id.msgcompose);
        GRNClientMessagingActivity.attachFilter(GRNClientMessagingActivity.this, tv, GRNClientMessagingActivity.getMessageFilter(GRNClientMessagingActivity.this));
      return view;
    }
    }

    public static Messenger getServiceMessenger(GRNClientMessagingActivity messagingActivity) {
        return messagingActivity.serviceMessenger;
    }

    public static void attachFilter(GRNClientMessagingActivity messagingActivity, EditText editText, InputFilter inputFilter) {
        messagingActivity.appendFilter(editText, inputFilter);
    }

    public static CharsetEncoder getCharsetEncoder(GRNClientMessagingActivity messagingActivity) {
        return messagingActivity.enc;
    }

    public static Messenger setServiceMessenger(GRNClientMessagingActivity messagingActivity, Messenger messenger) {
        messagingActivity.serviceMessenger = messenger;
        return messagingActivity.serviceMessenger;
    }

    public static boolean setBound(GRNClientMessagingActivity messagingActivity, boolean bl) {
        messagingActivity.bound = bl;
        return messagingActivity.bound;
    }

    public static InputFilter getMessageFilter(GRNClientMessagingActivity messagingActivity) {
        return messagingActivity.messageFilter;
    }

    public static String getChannel(GRNClientMessagingActivity messagingActivity) {
        return messagingActivity.channel;
    }

    public static String  setMyOn(GRNClientMessagingActivity messagingActivity, String s) {
        messagingActivity.myON = s;
        return messagingActivity.myON;
    }

    public static String  setChannel(GRNClientMessagingActivity messagingActivity, String string) {
        messagingActivity.channel = string;
        return messagingActivity.channel;
    }

    public static HashMap  getClientsById(GRNClientMessagingActivity messagingActivity) {
        return messagingActivity.clients;
    }

    public static void openChannel(GRNClientMessagingActivity messagingActivity, String title, ArrayList messages) {
        messagingActivity.setupTabs(title, messages);
    }

    public static void postMessage(GRNClientMessagingActivity messagingActivity, FRNMap message) {
        messagingActivity.showMessage(message);
    }

    public static void triggerVibrate(GRNClientMessagingActivity messagingActivity) {
        messagingActivity.vibrate();
    }

    /**
     * Adds filter after the field's existing filters; one existing filter, for example, gives a
     * two-element array with the new filter last.
     */
    public final void appendFilter(EditText editText, InputFilter filter) {
        InputFilter[] oldFilters = editText.getFilters();
        if (oldFilters != null) {
            InputFilter[] newFilters = new InputFilter[oldFilters.length + 1];
            System.arraycopy(oldFilters, 0, newFilters, 0, oldFilters.length);
            newFilters[oldFilters.length] = filter;
            editText.setFilters(newFilters);
        } else {
            editText.setFilters(new InputFilter[] {filter});
        }
    }

    /**
     * Resets the tab host to one channel tab, replays the stored messages, and then opens a
     * private tab for a pending partner from the launching intent. It runs for each 1000 message,
     * so private tabs from before are dropped and rebuilt from the replayed history.
     */
    public final void setupTabs(String title, ArrayList<Parcelable> messages)
  {
    if (messages == null)
    {
      messages = new ArrayList<Parcelable>();
    }
    TabHost tabHost = (TabHost) findViewById(android.R.id.tabhost);
    // setup() must run before tabs are added to a TabHost found by id rather than hosted by a
    // TabActivity.
    tabHost.setup();

    tabHost.clearAllTabs();

    // The channel tab's tag is the empty string, the same chatId that showMessage uses for
    // broadcasts and that onSendClick sends as the channel target.
    TabSpec newTab = tabHost.newTabSpec("");

    newTab.setIndicator(title);
    newTab.setContent(new ChannelTabFactory());

    tabHost.addTab(newTab);

    // Each replayed entry goes through showMessage, which may create private tabs and leaves the
    // tab of the last entry selected.
    for(Parcelable message : messages)
    {
      showMessage((FRNMap) message);
    }
    if (pendingTO != null)
    {
      // An entry with empty text only opens and selects the partner's tab, because showMessage
      // draws no line for it.
      FRNMap message = new FRNMap();
      message.put("ID", pendingTO);
      message.put("MT", "private");
      message.put("TM", "");
      message.put("TS", String.valueOf(System.currentTimeMillis()));
      message.put("ON", (pendingON == null) ? "" : pendingON);
      showMessage(message);

      // Cleared so that a later 1000 message does not open the tab again.
      pendingTO = null;
      pendingON = null;
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // Reads an optional chat partner from the intent extras to and on; both are cleared when to is
    // absent, so no earlier value survives.
    if (getIntent().hasExtra("to"))
    {
      pendingTO = getIntent().getStringExtra("to");
      if (getIntent().hasExtra("on"))
      {
        pendingON = getIntent().getStringExtra("on");
      }
      else
      {
        pendingON = null;
      }
    }
    else
    {
      pendingTO = null;
      pendingON = null;
    }
      setContentView(R.layout.activity_messaging);
        // Charset name comes from the prefCharacterSet preference with cp1252 as default; an
        // unknown or unsupported name throws here and the activity fails to start.
        enc = Charset.forName(
            PreferenceManager.getDefaultSharedPreferences(this).getString("prefCharacterSet", "cp1252")
        )
            .newEncoder()
            .onMalformedInput(CodingErrorAction.REPLACE)
            .onUnmappableCharacter(CodingErrorAction.REPLACE)
        ;
        enc.replaceWith("?".getBytes());
      // Keeps typed text within what enc can encode. Characters below 32 and characters outside
      // the charset each become a question mark with a vibration, and unencodable ones also show a
      // toast about the charset setting. Null tells the editor to keep the input unchanged, so a
      // copy is returned only when something was replaced; pasting a, a tab and b gives "a?b" with
      // one vibration.
      messageFilter = new InputFilter() {
      @Override
      public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
              StringBuffer sb = new StringBuffer(end - start);
              boolean hasChanged = false;
              for (int i = start; i < end; i++) {
                  if (source.charAt(i) < 32) {
                      char c  = source.charAt(i);
                      Log.d("MessagingActivity", ">>>>>>>>>>>>>>> illegal char value " + String.valueOf((int)c) + " 0x" + Integer.toHexString((int) c));
                      sb.append('?');
                      vibrate();
                      hasChanged = true;
                  } else if (enc.canEncode(source.charAt(i))) {
                      sb.append(source.charAt(i));
                  } else {
                      runOnUiThread(new Runnable() {
                          @Override
                          public void run() {
                              Toast toastPasswordWarn = Toast.makeText(
                                      GRNClientMessagingActivity.this,
                                      GRNClientMessagingActivity.this.getResources().getString(R.string.toast_info_check_cp),
                                      Toast.LENGTH_LONG
                              );
                              toastPasswordWarn.setGravity(Gravity.CENTER, 0, 0);
                              toastPasswordWarn.show();
                          }
                      });
                      sb.append('?');
                      vibrate();
                      hasChanged = true;
                  }
              }
              return hasChanged ? sb.toString().subSequence(0, sb.length()) : null;
          }
      };
    WindowManager.LayoutParams layout = getWindow().getAttributes();
      layout.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
      getWindow().setAttributes(layout);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.activity_messaging, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    return super.onOptionsItemSelected(item);
  }

  /**
   * Click handler for the send control, whose parent view must contain both the compose field and
   * the tagged messages list. Text that is empty after trimming is cleared and not sent; otherwise
   * the body is sent untrimmed.
   */
  public void onSendClick(View view)
  {
    View ChatTab = (View) view.getParent();
    EditText tv = (EditText) ChatTab.findViewById(R.id.msgcompose);
    LinearLayout ll = (LinearLayout) ChatTab.findViewById(R.id.messages);
    String chatId = (String) ll.getTag();
    if (tv.getText().toString().trim().equals(""))
    {
      tv.setText("");
      return;
    }
    // Without a connected service the text stays in the field to be sent later.
    if (serviceMessenger == null) { return; }

    Bundle b = new Bundle();
    Message msg = Message.obtain();
    // Code 6 is the send request; to holds the tab tag, so the empty string targets the channel
    // and any other value a client ID.
    msg.what = 6;
    msg.replyTo = new Messenger(messageHandler);
    b.putString("to", chatId);
    b.putString("body", tv.getText().toString());
    msg.setData(b);
    try
    {

      serviceMessenger.send(msg);
    }
    catch (RemoteException e)
    {
      Log.e("MessagingActivity", e.getClass().getName() + ": " + e.getMessage(), e);
      // Not sent: no echo, and the text stays in the field.
      return;
    }
    // Only private messages are echoed locally, with myON as sender; for the channel tab nothing
    // is drawn here.
    if (!"".equals(chatId))
    {
      FRNMap chat = new FRNMap();
      chat.put("ID", chatId);
      chat.put("TM", tv.getText().toString());
      chat.put("MT", "private");
      chat.put("TS", String.valueOf(System.currentTimeMillis()));
      chat.put("ON", myON);
      showMessage(chat);
    }
    // Reached only after a successful send.
    tv.setText("");
  }

  @Override
  public void onBackPressed()
  {
    // Reports RESULT_OK to the caller whenever the user leaves with back.
    setResult(RESULT_OK);
    super.onBackPressed();
  }

  @Override
  public void onStart()
  {
    super.onStart();

    Intent e = new Intent(this, ClientService.class);
    // A started service keeps running after the last unbind, so onStop's unbind does not end it.
    startService(e);

    Intent i = new Intent(this, ClientService.class);
    // BIND_AUTO_CREATE creates the service if needed; the connection callback arrives later on the
    // main thread.
    bindService(i, myServiceConnection, Context.BIND_AUTO_CREATE);
  }

  @Override
  public void onStop()
  {
    super.onStop();

    // onStart always binds, so the binding is undone also before the connection arrives or
    // after the service disconnected.
    unbindService(myServiceConnection);
    bound = false;
  }

  /**
   * Sends one message map to its tab and appends it as a line. Broadcasts go to the channel tab
   * tagged with the empty string, and private ones go to the tab tagged with the ID entry, created
   * on first use with the ON name as its label. The target tab is selected every time, even for
   * entries with empty text, which draw nothing. MT must be present, since it is compared without
   * a null check.
   */
  public final void showMessage(FRNMap message)
  {
      TabHost tabHost = (TabHost) findViewById(android.R.id.tabhost);
    String chatId = message.get("ID");

    TabSpec newTab;

    LinearLayout ll;
      String client = message.get("ON");
      String msg = message.get("TM");
    if (message.get("MT").equals("broadcast"))
    {
      chatId = "";
    }
    else
    {
      if (tabHost.getTabContentView().findViewWithTag(chatId) == null)
      {
        newTab = tabHost.newTabSpec(chatId);
        newTab.setIndicator(client);
        newTab.setContent(new ChatTabFactory());
        tabHost.addTab(newTab);
      }
    }
    tabHost.setCurrentTabByTag(chatId);
    ll = (LinearLayout) tabHost.getTabContentView().findViewWithTag(chatId);
    if ( (msg != null) && !msg.isEmpty() )
    {
      TextView tv = new TextView(this);
      tv.setMovementMethod(LinkMovementMethod.getInstance());
      // Name and text are HTML-escaped before Html.fromHtml, so only the bold tag around the name
      // is interpreted; a message reading <b>x</b> shows literally.
      tv.setText(Html.fromHtml("<b>" + TextUtils.htmlEncode(client == null ? "" : client) + "</b>: " + TextUtils.htmlEncode(msg)));
      // Linkify turns web URLs in the shown text into links, and the movement method lets taps
      // open them.
      Linkify.addLinks(tv, Linkify.WEB_URLS);
      tv.setMovementMethod(LinkMovementMethod.getInstance());
      ll.addView(tv);
      // The messages list must sit directly inside a ScrollView; the scroll is posted so it runs
      // after the new line has been laid out.
      final ScrollView sv = (ScrollView) ll.getParent();
      sv.post(new Runnable()
      {
        @Override
        public void run()
        {
          sv.fullScroll(ScrollView.FOCUS_DOWN);
        }
      });
    }
  }

    /**
     * Buzzes the device if it has a vibrator: 500 ms at default strength on API 26 and later, 250
     * ms on older versions.
     */
    public final void vibrate()
    {
        Vibrator vibrator = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator == null) { return; }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(250);
        }
    }
}
