/*
 * Holds a server name and its channel list; getChannels returns the live list, so callers add
 * channels to it and the adapter sees them.
 */
package de.caldetor.tritonus;

import java.util.ArrayList;
import java.util.List;

/** One FRN server of the system manager's list, with its channels. */
public class Server {

	private String name;
	private final List<Channel> channels = new ArrayList<Channel>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<Channel> getChannels() {
		return channels;
	}
}
