/*
 * Performs the first synchronisation after registration as a non-cancelable background task with a
 * progress dialog, then moves the user on. doAction makes one ConnectionManager.doSync_int call
 * with the context supplied by RegisterBackgroundTask. On failure, onSuccess shows the server's
 * error text; on success it opens the main screen, dismisses this task type's progress dialogs and
 * finishes the current activity.
 */
package mci.cnectd.Register;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;

import com.WazaBe.HoloEverywhere.HoloAlertDialogBuilder;

import mci.cnectd.BackgroundTasks.BackgroundTask;
import mci.cnectd.BackgroundTasks.BackgroundTasks;
import mci.cnectd.remote.ConnectionManager;
import mci.cnectd.remote.RemoteResult;

class SyncBackgroundTask extends BackgroundTask<RemoteResult> {
    private Context AppContext;

    public SyncBackgroundTask(Context appContext)
    {
        AppContext = appContext;
    }

    @Override
    public RemoteResult doAction() {
        return ConnectionManager.doSync_int(AppContext, true, true);
    }

    @Override
    public boolean isCancelable() {
        return false;
    }

    @Override
    public String getDialogMessage() {
        return "Synchronising for the first time. Please wait...";
    }

    @Override
    public boolean hasProgressDialog() {
        return true;
    }

    /**
     * Left empty because isCancelable returns false and this task keeps no state to reset.
     */
    @Override
    public void onCancel() {

    }

    @Override
    public void onSuccess(final RemoteResult result, final Activity activity) {
        // A failed result with a null ResultMessage shows nothing here, whereas
        // RegisterBackgroundTask falls back to a generic connection-error dialog.
        if (!result.Success) {
            //Show a user message
            if (result.ResultMessage != null) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        HoloAlertDialogBuilder builder = new HoloAlertDialogBuilder(activity);

                        // Setup the message box
                        builder.setMessage(result.ResultMessage)
                                .setCancelable(true)
                                .setTitle("Sync Error");

                        // create the dialog and display it
                        builder.create().show();
                    }
                });
            }
        }

        if (result.Success) {
            //Open the main screen
            Thread th = new Thread() {
                ProgressDialog progress;
                @Override
                public void run() {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                //Try to cancel the progress dialog if it is still running
                                if (progress != null)
                                    progress.cancel();
                            } catch (Exception ignored) {
                            }
                            Intent i = new Intent("mci.cyvanix.MAIN");
                            i.putExtra("OpenTab", 1);
                            activity.startActivity(i);
                            // Progress dialogs are dismissed before finish so none stay attached
                            // to the activity being closed, and startActivity comes first so the
                            // launch is issued while this activity is still live.
                            BackgroundTasks.DismissAllProgressDialogs(activity, TaskType);
                            activity.finish();
                        }
                    });
                }
            };
            th.start();
        }
    }

    @Override
    public void onFail(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                HoloAlertDialogBuilder builder = new HoloAlertDialogBuilder(activity);

                // Setup the message box
                builder.setMessage("Connection Error")
                        .setCancelable(true)
                        .setTitle("Login Error");

                // create the dialog and display it
                builder.create().show();
            }
        });
    }

    @Override
    public String getDisplayName() {
        return "Synchronising for the first time...";
    }
}
