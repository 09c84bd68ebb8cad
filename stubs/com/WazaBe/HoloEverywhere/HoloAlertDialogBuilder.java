// Stands in for HoloEverywhere 1.x's HoloAlertDialogBuilder (com.WazaBe.HoloEverywhere), which no registry
// serves: an AlertDialog.Builder; every method the app calls is inherited.
package com.WazaBe.HoloEverywhere;

import android.app.AlertDialog;
import android.content.Context;

public class HoloAlertDialogBuilder extends AlertDialog.Builder {
	public HoloAlertDialogBuilder(Context context) {
		super(context);
	}
}
