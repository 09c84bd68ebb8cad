// Stands in for jerklib.listeners.IRCEventListener of the jerklib IRC library (served by no
// registry).
package jerklib.listeners;

import jerklib.events.IRCEvent;

public interface IRCEventListener {

	void receiveEvent(IRCEvent e);
}
