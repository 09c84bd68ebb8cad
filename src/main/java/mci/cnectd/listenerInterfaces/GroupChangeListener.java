/*
 * Callbacks for a group being created, updated or deleted, each taking its ID and JSON object and
 * returning a boolean.
 */
package mci.cnectd.listenerInterfaces;

import org.json.JSONObject;

public interface GroupChangeListener { 
	public boolean newGroup(String groupId, JSONObject groupJSONObject);
	public boolean updateGroup(String groupId, JSONObject groupJSONObject);
	public boolean deleteGroup(String groupId, JSONObject groupJSONObject);
}
