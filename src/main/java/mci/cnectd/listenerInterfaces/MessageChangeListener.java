/*
 * Callbacks for a message being created, updated or deleted; the boolean flag tells whether the
 * third argument is a group ID or a contact ID.
 */
package mci.cnectd.listenerInterfaces;

import org.json.JSONObject;

public interface MessageChangeListener {
	public boolean newMessage(String messageId, boolean isGroup, String groupOrContactId, JSONObject messageJSONobject);
	public boolean updateMessage(String messageId, boolean isGroup, String groupOrContactId, JSONObject messageJSONobject);
	public boolean deleteMessage(String messageId, boolean isGroup, String groupOrContactId, JSONObject messageJSONobject);
	
}
