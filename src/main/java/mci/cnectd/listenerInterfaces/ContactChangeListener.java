/*
 * Callbacks for a contact being created, updated or deleted, each taking its ID and JSON object
 * and returning a boolean.
 */
package mci.cnectd.listenerInterfaces;

import org.json.JSONObject;

public interface ContactChangeListener { 
	public boolean newContact(String contactId, JSONObject contactJSONObject);
	public boolean updateContact(String contactId, JSONObject contactJSONObject);
	public boolean deleteContact(String contactId, JSONObject contactJSONObject);
}
