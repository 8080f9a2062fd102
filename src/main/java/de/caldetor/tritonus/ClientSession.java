package de.caldetor.tritonus;

/** The type of the main screen's active-session field; it holds no state of its own. */
public class ClientSession {
}
