/*
 * Base class for work run on its own thread with an optional progress dialog.
 * BackgroundTasks.SubmitTask calls ShowDialog, which records the activity weakly and posts the
 * dialog to the UI thread, and then starts the thread. run calls doAction and passes the result to
 * onSuccess, or calls onFail if an exception is thrown. Both callbacks run on this worker thread,
 * not the UI thread. When run ends, the task removes itself from the registry and dismisses its
 * dialogs.
 */
package mci.cnectd.BackgroundTasks;

import android.app.Activity;
import android.app.Dialog;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public abstract class BackgroundTask<T> extends Thread {
	
	public String TaskType;
	
	public void setTaskType(String TaskType) {
		this.TaskType = TaskType;
	}
	
	/**
	 * The actual call to be made in the background thread
	 */
	public abstract T doAction();
	
	public abstract boolean hasProgressDialog();
	
	public abstract boolean isCancelable();
	
	public abstract String getDialogMessage();
	
	public abstract void onSuccess(T doActionReturnValue, final Activity activity);
	
	public abstract void onFail(final Activity activity);
	
	public abstract void onCancel();
	
	public abstract String getDisplayName();
	
	/**
	 * Dialogs are held weakly so that a finished task does not keep them or their activities
	 * alive.
	 */
	public List<WeakReference<Dialog>> myDialogs = new ArrayList<WeakReference<Dialog>>();
	
	private static final int progressdID = 50123;
	
	WeakReference<Activity> activeActivity;
	protected ProgressDialogCustom pd;
	
	@Override
	public void run() {
		T doActionReturnValue;		
		try {
			doActionReturnValue = doAction();
			// If ShowDialog was never called, the result is dropped and no callback runs.
			if (activeActivity == null)
				return;
			
			Activity act = activeActivity.get();
			if (act != null) 
				onSuccess(doActionReturnValue, act);

		} 
		catch (Exception ex) {
			ex.printStackTrace();			
			if (activeActivity == null)
				return;
			
			Activity act = activeActivity.get();
			if (act != null) 
				onFail(act);
		}
		finally {

			// The task leaves the registry first, so a later redisplay cannot show a dialog for it
			// again.
			BackgroundTasks.TaskFinished(this);
			
			//now free the dialog refs
			for (WeakReference<Dialog> myDialog : myDialogs) {
				if (myDialog != null) {
					Dialog d = myDialog.get();
					if (d != null 
						&& !d.getOwnerActivity().isFinishing())
					{
						try {
							d.dismiss();
						} catch (Exception e) {
							Log.e("cyvanix", e.toString() + "|" + e.getMessage());
						}						
					}
				}
			}
			
			myDialogs.clear();
		}
	}
	
	public void ShowDialog(Activity activity) {
		  // Each call rebinds the task to the given activity, so callbacks reach the newest
		  // activity passed in.
		  activeActivity = new WeakReference<Activity>(activity);

		  if (hasProgressDialog() && !activity.isFinishing())
		  {
			  activity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						if (!activity.isFinishing())
						{
							try
							{
								// pd is assigned only inside this posted runnable, so
								// updateProgress does nothing until the runnable has run.
								pd = new ProgressDialogCustom(activity);
								pd.setTitle("");
					            pd.setMessage(getDialogMessage());
					            pd.setIndeterminate(true);
					            pd.setOwnerActivity(activity);
					            pd.setCancelable(isCancelable());
					            pd.show();
					            myDialogs.add(new WeakReference<Dialog>(pd));
							} catch (Exception ex) {}
				            
						}
						
					}
				});

		  }
	}
	
	  public void DismissDialogs() {
		  	for (WeakReference<Dialog> myDialog : myDialogs) {
				if (myDialog != null) {
					Dialog d = myDialog.get();
					if (d != null
						&& !d.getOwnerActivity().isFinishing())
					{
						try {
							d.dismiss();
						} catch (Exception e) {
							Log.e("cyvanix", e.toString() + "|" + e.getMessage());
						}						
					}
				}
			}
			
			myDialogs.clear();
	  }
	  

	  /**
	   * This method always returns false; the message is refreshed only when a dialog and an
	   * activity both exist.
	   */
	  public boolean updateProgress() {
		  	if (pd != null 
		  			&& activeActivity != null)
		  	{
		  		try {
		  		activeActivity.get().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						if (!activeActivity.get().isFinishing())
							try {
								pd.setMessage(getDialogMessage());
							} catch (Exception e) {e.printStackTrace();}
					}
				});
		  		} catch (Exception e) {e.printStackTrace();}
		  	}
		  	
		  	return false;
	  }
	
}
