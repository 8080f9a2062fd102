/*
 * Wraps one mutable server list, returned live so callers fill it in place.
 */
package de.caldetor.tritonus;

import java.util.ArrayList;
import java.util.List;

/** The servers the system manager lists. */
public class ServerList {

	private final List<Server> servers = new ArrayList<Server>();

	public List<Server> getServers() {
		return servers;
	}
}
