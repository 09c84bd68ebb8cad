/*
 * Callbacks for a notification being created, updated or deleted, each taking its ID, JSON object
 * and an integer type code, and returning a boolean.
 */
package mci.cnectd.listenerInterfaces;

import org.json.JSONObject;

public interface NotificationChangeListener {
	public boolean newNotification(String notificationId, JSONObject notificationJSONObject, int notificationType);
	public boolean updateNotification(String notificationId, JSONObject notificationJSONObject, int notificationType);
	public boolean deleteNotification(String notificationId, JSONObject notificationJSONObject, int notificationType);
}
