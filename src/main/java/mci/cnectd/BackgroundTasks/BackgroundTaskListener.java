/*
 * Receives start and finish notices for tasks passing through BackgroundTasks.
 */
package mci.cnectd.BackgroundTasks;

public interface BackgroundTaskListener {
	public void BackgroundTaskStarted(BackgroundTask<?> task);
	public void BackgroundTaskFinished(BackgroundTask<?> task);
}
