/*
 * A base for tasks that never show a progress dialog and do nothing when cancelled.
 */
package mci.cnectd.BackgroundTasks;

public abstract class BackgroundTaskWithoutProgressDialog<T> extends BackgroundTask<T> {

	@Override
	public boolean hasProgressDialog() {
		return false;
	}

	@Override
	public String getDialogMessage() {
		return null;
	}

	@Override
	public void onCancel() {
	}

}
