/*
 * Presents a ServerList in an expandable list view using the platform's built-in row layouts.
 * Groups and children are looked up through the live lists on every call, so counts and rows
 * follow the current contents. Rows are recycled, and a reused row only has its text replaced.
 */
package de.caldetor.tritonus;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

/** The server monitor's list: each server a group, its channels the children. */
public class ServerListAdapter extends BaseExpandableListAdapter {

	private final LayoutInflater inflater;
	private final ServerList serverList;

	public ServerListAdapter(Context context, ServerList serverList) {
		this.inflater = LayoutInflater.from(context);
		this.serverList = serverList;
	}

	@Override
	public int getGroupCount() {
		return serverList.getServers().size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return getGroup(groupPosition).getChannels().size();
	}

	@Override
	public Server getGroup(int groupPosition) {
		return serverList.getServers().get(groupPosition);
	}

	@Override
	public Channel getChild(int groupPosition, int childPosition) {
		return getGroup(groupPosition).getChannels().get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Child ids repeat across groups and follow positions, which is why hasStableIds reports
		// false.
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = inflater.inflate(android.R.layout.simple_expandable_list_item_1, parent, false);
		((TextView) convertView.findViewById(android.R.id.text1)).setText(getGroup(groupPosition).getName());
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
		Channel channel = getChild(groupPosition, childPosition);
		((TextView) convertView.findViewById(android.R.id.text1)).setText(channel.getName() + " (" + channel.getInfoCount() + ")");
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Every channel row can be selected, so child clicks reach the list's listener.
		return true;
	}
}
