/*
 * Supplies an Activity and logs a tagged event with string key-value parameters.
 */
package mci.cnectd.listenerInterfaces;

import android.app.Activity;

import java.util.HashMap;

public interface FlurryListenerInterface {
	public Activity getContext();
	public void logFlurryEvent(String tag, HashMap<String,String> messageHashMap);
	
}
