/*
 * A plain holder whose public fields have no locking of their own; reads and writes rely on the
 * monitor protocol in the class comment.
 */
package mci.cnectd;

import android.location.Location;

/**
 * A location fix being gathered. Waiters hold its monitor and wait while GettingLocation is
 * true; the writer sets the result, clears GettingLocation and calls notifyAll.
 */
public class LocationResult {
	public boolean GettingLocation = true;
	public boolean Success;
	public Location TheLocation;
}
