/*
 * Single callback receiving a setting's name and new value, both as strings.
 */
package mci.cnectd.listenerInterfaces;

public interface SettingChangeListener {
	public boolean updateSettingValue(String settingName, String settingValue);
}
