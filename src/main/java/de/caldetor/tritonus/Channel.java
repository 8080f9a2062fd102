/*
 * A plain mutable holder of a channel name and an info-line count, filled by setters; the server
 * list adapter shows both as "name (count)".
 */
package de.caldetor.tritonus;

/** One channel of a server in the system manager's list, with the count of its info lines. */
public class Channel {

	private String name;
	private int infoCount;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getInfoCount() {
		return infoCount;
	}

	public void setInfoCount(int infoCount) {
		this.infoCount = infoCount;
	}
}
