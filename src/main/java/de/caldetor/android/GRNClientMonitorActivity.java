/*
 * Fetches a server and channel list for the selected system over a line-based socket protocol and
 * shows it in an expandable list, so the user can pick a channel. The system code comes from
 * preferences and can be switched from the options menu. loadServers runs LoadServersTask, whose
 * onPostExecute binds the result or marks the label with an error suffix. Picking a channel
 * returns RESULT_OK with SERVER and CHANNEL extras, and the back button returns RESULT_CANCELED.
 */
package de.caldetor.android;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import de.caldetor.tritonus.Channel;
import de.caldetor.tritonus.Server;
import de.caldetor.tritonus.ServerList;
import de.caldetor.tritonus.ServerListAdapter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public class GRNClientMonitorActivity extends AppCompatActivity
{
   
	/**
	 * Code of the selected system; the background task reads it to build the host name, and
	 * setSystemLabelText reads it to pick the label text, so it must be set before loadServers
	 * runs.
	 */
	public String system;
	public TextView systemLabel;
	public ExpandableListView listView;
	public ServerListAdapter adapter;

	/**
	 * Reads the outer activity's system field and context on the worker thread, and touches views
	 * only in onPostExecute on the UI thread.
	 */
	public class LoadServersTask extends AsyncTask<String, Void, ServerList>
	{
		@Override
		public ServerList doInBackground(String... params)
		{
			ServerList serverList = new ServerList();
			Socket                 socket  = null;
			PrintStream            out     = null;
			BufferedReader         in      = null;
    String host;
    // "RU" has its own host; any other code, including one with no label branch, is lowercased
    // into the host name.
    if (system.equals("RU"))
      host = "sysman.partnerhub.example";
    else
      host = "sysman."+system.toLowerCase()+".voicehub.example";
    // The same character set decodes replies and encodes the request, so server and channel names
    // keep their non-ASCII characters.
    String cSet=PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
               .getString("prefCharacterSet", "cp1252");
			
			try
			{
				socket = new Socket();
				// Connect and read timeouts are both 1000 ms, so any readLine that waits longer
				// throws SocketTimeoutException and the whole load fails.
				socket.connect(new InetSocketAddress(host, 10025), 1000);
				socket.setSoTimeout(1000);
				in  = new BufferedReader( new InputStreamReader(socket.getInputStream(), cSet) );
				out = new    PrintStream( socket.getOutputStream(), true, cSet );
				
				// Reply format: a server count; then for each server a name line, a channel count,
				// and for each channel a name line, an info count and that many info lines. For
				// example, "1","S","1","C","2","x","y" gives server S with channel C and info
				// count 2.
				out.println("SM");
				out.flush();
				
				String c = in.readLine();
				if (c != null)
				{
					serverList = new ServerList();
					// A non-numeric count throws NumberFormatException, which is caught below; a
					// count of zero or less skips the loop.
					int servercount = new Integer(c).intValue();
					for (int i=0; i<servercount; i++)
					{
						c = in.readLine();
						if (c != null)
						{
							// Servers whose name contains "FRN Sys" are still fully parsed, which
							// keeps the reader in step with the stream, but they are left out of
							// the list.
							boolean sysman = c.contains("FRN Sys");
							Server server = new Server();
							server.setName(c);
							c = in.readLine();
							if (c != null)
							{
								int chcount = new Integer(c).intValue();
								for (int j=0; j<chcount; j++)
								{
									c = in.readLine();
									if (c != null)
									{
										Channel channel = new Channel();
										channel.setName(c);
										c = in.readLine();
										if (c != null)
										{
											int infocount = new Integer(c).intValue();
											// Skip the info lines, only their count is kept
											for (int k=0; k<infocount; k++)
											{
												c = in.readLine();
												if (c == null)
													throw new IOException("EOS");
											}
											channel.setInfoCount(infocount);
											server.getChannels().add(channel);
										}
										else throw new IOException("EOS");
									}
									else throw new IOException("EOS");
								}
								if (!sysman)
									serverList.getServers().add(server);
							}
							else throw new IOException("EOS");
						}
						else throw new IOException("EOS");
					}
						Log.d("GRNClientMonitorDialog", serverList.toString());
				}
				else
					throw new IOException("EOS");
			}
			catch (UnknownHostException e)
			{
				Log.e("GRNClientMonitorDialog", e.toString());
				// Each failure path, including one in the middle of parsing, discards partial
				// results and returns an empty list. onPostExecute therefore cannot tell an error
				// from an empty reply.
				serverList = new ServerList();
			}
			catch (SocketTimeoutException e)
			{
				Log.e("GRNClientMonitorDialog", e.toString());
				serverList = new ServerList();
			}
			catch (IOException | NumberFormatException e)
			{
				Log.e("GRNClientMonitorDialog", e.toString());
				serverList = new ServerList();
			}
			finally
			{
				// Runs on success and failure alike; close errors are ignored because the result
				// is already decided.
				if (out != null)
					out.close();
				if (in != null)
				{
					try { in.close(); } catch (IOException e) { }
				}
				if (socket != null)
				{
					try { socket.close(); } catch (IOException e) { }
				}
			}
			
			return serverList;
		}

		@Override
		public void onPostExecute(final ServerList serverList)
		{
			// An empty list drives both the error suffix on the label and the choice between
			// binding and clearing the view.
			boolean empty = serverList.getServers().size() == 0;
			
			setSystemLabelText(empty);
			if (!empty)
			{
				// Display monitor info
				listView = (ExpandableListView)findViewById(R.id.listViewMonitor);
				adapter = new ServerListAdapter(getApplicationContext(), serverList);
				listView.setAdapter(adapter);
				
				// Group and child positions are used directly as indexes into serverList, the same
				// list passed to the adapter.
				listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener()
				{
					@Override
					public boolean onChildClick(ExpandableListView arg0, View arg1,
														int groupPosition, int childPosition, long id)
					{
						Intent mIntent = new Intent();
						mIntent.putExtra("SERVER", serverList.getServers().
														 get(groupPosition).getName());
						mIntent.putExtra("CHANNEL", serverList.getServers().
														 get(groupPosition).getChannels().
														 get(childPosition).getName());
						setResult(Activity.RESULT_OK, mIntent);
						finish();
						return false;
					}

				});
			}
			else if (listView != null)
			{
				// A failed or empty reload drops the list shown before.
				adapter = null;
				listView.setAdapter(adapter);
			}
		}
		
	}

	/**
	 * The error flag appends "   -x-" to the system name; a code other than DE, EU or RU leaves
	 * the label as it was, e.g. "...".
	 */
	public final void setSystemLabelText(boolean error)
	{
		if (system.equals("DE"))
			systemLabel.setText(getResources().getString(R.string.array_frnsystem_de)+(error ? "   -x-" : ""));
		else if (system.equals("EU"))
			systemLabel.setText(getResources().getString(R.string.array_frnsystem_eu)+(error ? "   -x-" : ""));
		else if (system.equals("RU"))
			systemLabel.setText(getResources().getString(R.string.array_frnsystem_ru)+(error ? "   -x-" : ""));
	}
	
	public void loadServers()
	{
		// The "..." label stays until the task's onPostExecute replaces it.
		systemLabel.setText("...");
		LoadServersTask task = new LoadServersTask();
		task.execute();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_monitor);

		systemLabel = (TextView)findViewById(R.id.textSystem);
		// Get systems value
		SharedPreferences prefs =
				PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Without a stored preference, the DE system is loaded.
		system = prefs.getString("prefSysmanServer", "DE");
		
		loadServers();
		
		ImageButton btnBack = (ImageButton)findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				setResult(Activity.RESULT_CANCELED, null);
				finish();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_grnclient_monitor, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Each system item stores the new code and reloads at once; other items go to the
		// superclass.
		switch (item.getItemId())
		{
		case R.id.menu_frn_de:
			system = "DE";
			loadServers();
			break;
		case R.id.menu_frn_eu:
			system = "EU";
			loadServers();
			break;		
		case R.id.menu_frn_ru:
			system = "RU";
			loadServers();
			break;		
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Reloads the current system; the view argument is not used.
	 */
	public void onRefreshClick(View v)
	{
		loadServers();
   }
}
