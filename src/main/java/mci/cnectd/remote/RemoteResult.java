/*
 * Carries a remote call's success flag and message; the JSON array and new-version flag are set
 * separately, staying null and false unless assigned.
 */
package mci.cnectd.remote;

import org.json.JSONArray;

public class RemoteResult {
	public boolean newVersion = false;
	
	public boolean Success;
	public String ResultMessage;
	public JSONArray ResultJSONArray;
	
	public RemoteResult(boolean Success, String ResultMessage) {
		this.Success = Success;
		this.ResultMessage = ResultMessage;
	}
}
