/*
 * Adapts a shared list of client maps to rows of the main screen's client list. getView reuses a
 * recycled row or inflates client_row. It fills five text fields from the map keys ID, ON, S, BC
 * and CT, then sets the mute toggle from M and the background from T. The static isAdmin flag is
 * read on every bind, so rows bound after it changes pick up the new enabled state.
 */
package de.caldetor.tritonus;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import de.caldetor.android.R;
import de.caldetor.android.misc.FRNMap;

/**
 * The main screen's client list: one row per client of the server's list. A talking client
 * (T = 1) is marked by the TX colour; the mute toggle, a server-side mute, is checked while
 * the client is not muted (M = 1) and may be used by admins only.
 */
public class AdminAccess extends BaseAdapter {

	/** Set on login when the server grants ADMIN, NETOWNER or OWNER access. */
	public static boolean isAdmin = false;

	private final Context context;
	/**
	 * Held by reference, not copied, so the count and the rows always follow the list's current
	 * contents.
	 */
	private final ArrayList<FRNMap> clients;

	public AdminAccess(Context context, ArrayList<FRNMap> clients) {
		this.context = context;
		this.clients = clients;
	}

	@Override
	public int getCount() {
		return clients.size();
	}

	@Override
	public FRNMap getItem(int position) {
		return clients.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an id moves with its row when the list changes order.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row still shows its old values, so every field below is set on each bind,
		// including the background reset.
		if (convertView == null)
			convertView = LayoutInflater.from(context).inflate(R.layout.client_row, parent, false);
		FRNMap client = clients.get(position);

		((TextView) convertView.findViewById(R.id.userId)).setText(client.get("ID"));
		((TextView) convertView.findViewById(R.id.userOperatorName)).setText(client.get("ON"));
		((TextView) convertView.findViewById(R.id.userStatus)).setText(statusText(client.get("S")));
		((TextView) convertView.findViewById(R.id.userBandChannel)).setText(client.get("BC"));
		((TextView) convertView.findViewById(R.id.userCity)).setText(client.get("CT"));

		ToggleButton muteBtn = (ToggleButton) convertView.findViewById(R.id.muteBtn);
		// Any M other than the exact string "1", including a missing key, shows the toggle
		// checked, meaning not muted.
		muteBtn.setChecked(!"1".equals(client.get("M")));
		muteBtn.setEnabled(isAdmin);

		// Only the exact string "1" counts as talking; otherwise the colour is cleared so a
		// recycled talking row does not keep it.
		if ("1".equals(client.get("T")))
			convertView.setBackgroundColor(ContextCompat.getColor(context, R.color.ntf_color_tx));
		else
			convertView.setBackgroundColor(Color.TRANSPARENT);
		return convertView;
	}

	/** Statuses 0 and 5 are available, 1 and 6 not available, any other absent. */
	private String statusText(String status) {
		// A null status passes both checks, since equals on a literal never throws, and reads as
		// absent.
		if ("0".equals(status) || "5".equals(status))
			return context.getString(R.string.array_client_statuses_available);
		if ("1".equals(status) || "6".equals(status))
			return context.getString(R.string.array_client_statuses_not_available);
		return context.getString(R.string.array_client_statuses_absent);
	}
}
