/*
 * A plain ProgressDialog subclass that adds no behaviour; its constructor only passes the context
 * up.
 */
package mci.cnectd.BackgroundTasks;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The progress dialog BackgroundTask shows while a task runs.
 */
public class ProgressDialogCustom extends ProgressDialog {

	public ProgressDialogCustom(Context context) {
		super(context);
	}
}
