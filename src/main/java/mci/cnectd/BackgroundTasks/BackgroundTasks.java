/*
 * Keeps a static registry of running tasks, grouped by a task-type string. SubmitTask registers a
 * task, shows its dialog and starts it. The task calls TaskFinished from its own thread when it
 * ends, which removes the entry. Activities use the type to show the dialogs again or dismiss
 * them. One weakly held listener is told of each start and finish.
 */
package mci.cnectd.BackgroundTasks;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BackgroundTasks {
	/**
	 * The map and each per-type list are synchronized; multi-step work locks the map as a whole.
	 */
	private static Map<String, List<BackgroundTask>> BackgroundTaskMap = Collections.synchronizedMap(new HashMap<String, List<BackgroundTask>>());
	
	/**
	 * Held weakly, so the registry never keeps the listener alive; it starts out empty.
	 */
	private static WeakReference<BackgroundTaskListener> listener = new WeakReference<BackgroundTaskListener>(null);
	
	public static void SetListener(BackgroundTaskListener l) {
		listener = new WeakReference<BackgroundTaskListener>(l);
	}
	
	public static List<BackgroundTask> getBackgroundTaskList() {
		// Returns a copy of every task, taken under the map lock, so callers can iterate without
		// locking.
		List<BackgroundTask> list = new ArrayList<BackgroundTask>();
		
		synchronized (BackgroundTaskMap) {
			for(List<BackgroundTask> tasklist : BackgroundTaskMap.values())
			{
				BackgroundTask<?> task;
				
				Iterator<BackgroundTask> iterator = tasklist.iterator(); 
				while (iterator.hasNext())  {
				  task = iterator.next();
				  list.add(task);
				}		
			}
		}
		
		return list;
	}
	
	public synchronized static void SubmitTask(BackgroundTask<?> task, String TaskType, Activity startingActivity) {

		synchronized (BackgroundTaskMap) {
			List<BackgroundTask> tasklist = BackgroundTaskMap.get(TaskType);
			
			if (tasklist == null)
			{
				tasklist = Collections.synchronizedList(new ArrayList<BackgroundTask>());				
				BackgroundTaskMap.put(TaskType, tasklist);
			}
			
			// The list entry and the type are both set before start, because TaskFinished looks
			// the task up by its type.
			tasklist.add(task);			
			task.setTaskType(TaskType);
			// the task reports to the activity ShowDialog records, so that comes before the task can end
			task.ShowDialog(startingActivity);
			task.start();
		}
		
		// The listener is called after the lock is released.
		BackgroundTaskListener l = listener.get();
		if (l != null)
			l.BackgroundTaskStarted(task);
		
	}
	
	public static void TaskFinished(BackgroundTask<?> task) {
		
		synchronized (BackgroundTaskMap) {
		List<BackgroundTask> tasklist = BackgroundTaskMap.get(task.TaskType);
		
		// An unknown type means the task was never registered, and then the listener is not told.
		if (tasklist == null)
			return;
		
		tasklist.remove(task);
		}
		
		BackgroundTaskListener l = listener.get();
		if (l != null)
			l.BackgroundTaskFinished(task);
	}
	
	/**
	 * Returns the live list, or null for an unknown type; iterating it needs a lock on the list
	 * itself.
	 */
	public static List<BackgroundTask> GetBackgroundTasksForType(String TaskType) {
		synchronized (BackgroundTaskMap) {
			List<BackgroundTask> tasklist = BackgroundTaskMap.get(TaskType);			
			return tasklist;			
		}
	}
	
	public static void RedisplayAllProgressDialogs(Activity activity, String TaskType) {
		synchronized (BackgroundTaskMap) {
			List<BackgroundTask> tasklist = BackgroundTaskMap.get(TaskType);
			
			if (tasklist == null)
				return;
			
			BackgroundTask<?> task;
			
			Iterator<BackgroundTask> iterator = tasklist.iterator(); 
			while (iterator.hasNext())  {
			  task = iterator.next();
			  // Rebinds each task to the new activity and creates a fresh progress dialog for it.
			  task.ShowDialog(activity);
			}		
		}
	}
	
	public static void DismissAllProgressDialogs(Activity activity, String TaskType) {
		synchronized (BackgroundTaskMap) {
			List<BackgroundTask> tasklist = BackgroundTaskMap.get(TaskType);
			
			if (tasklist == null)
				return;
			
			BackgroundTask<?> task;
			
			Iterator<BackgroundTask> iterator = tasklist.iterator(); 
			while (iterator.hasNext())  {
			  task = iterator.next();
			  task.DismissDialogs();
			}		
		}
	}

}
