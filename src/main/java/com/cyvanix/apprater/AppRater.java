/*
 * Shows a cancelable dialog asking for a store rating. Only the Rate button does anything; "No,
 * thanks" and cancelling just close the dialog.
 */
package com.cyvanix.apprater;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.WazaBe.HoloEverywhere.HoloAlertDialogBuilder;

/**
 * Asks the user to rate the app in the store.
 */
public class AppRater {

	/**
	 * "Rate" opens the store page of this app's package, or the store's web page when no
	 * installed app handles market:// links.
	 */
	public static void showRateDialog(final Context context) {
		HoloAlertDialogBuilder builder = new HoloAlertDialogBuilder(context);
		builder.setTitle("Rate this app")
				.setMessage("If you enjoy using this app, please take a moment to rate it. Thanks for your support!")
				.setCancelable(true)
				.setPositiveButton("Rate", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String packageName = context.getPackageName();
						// The store link carries this app's own package name, so the listing
						// opened is always this app's.
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
						// resolveActivity returns null when no installed app handles the market
						// scheme. In that case the web listing for the same package is used
						// instead, so startActivity is given a target that a browser can open.
						if (intent.resolveActivity(context.getPackageManager()) == null) {
							intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
						}
						context.startActivity(intent);
					}
				})
				.setNegativeButton("No, thanks", null);
		builder.create().show();
	}
}
