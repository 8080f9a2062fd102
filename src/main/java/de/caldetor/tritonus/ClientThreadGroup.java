package de.caldetor.tritonus;

/** The thread group that ClientService gives its protocol thread. */
public class ClientThreadGroup extends ThreadGroup {

	public ClientThreadGroup(String name) {
		super(name);
	}
}
