/*
 * Receives status text and state changes, both as plain strings.
 */
package mci.cnectd.remote;

public interface RemoteUpdateCallback {
	public void UpdateStatus(String state);
	public void SetState(String newState);
}
