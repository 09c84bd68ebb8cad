/*
 * Runs account registration off the UI thread as a non-cancelable background task with a progress
 * dialog, then reacts to the outcome on the given activity. The constructor captures the form
 * values, doAction sends them through ConnectionManager, and onSuccess either shows the server's
 * error text or stores the returned user ID and password and chains a SyncBackgroundTask. The
 * regCancelled flag on the Register screen links attempts: onCancel sets it, and a later doAction
 * then treats an already-registered reply as a cue to log in instead.
 */
package mci.cnectd.Register;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;

import com.WazaBe.HoloEverywhere.HoloAlertDialogBuilder;

import mci.cnectd.BackgroundTasks.BackgroundTask;
import mci.cnectd.BackgroundTasks.BackgroundTasks;
import mci.cnectd.remote.ConnectionManager;
import mci.cnectd.remote.RemoteResult;

class RegisterBackgroundTask extends BackgroundTask<RemoteResult> {
    /**
     * The Register screen serves as the Android context for network and preference calls and holds
     * the regCancelled flag that doAction reads and onCancel writes.
     */
    private Register AppContext;
    private String DisplayName;
    private String FullName;
    private String DateOfBirth;
    private String Gender;
    private String Password;
    private String Email;
    private String Mobile;
    private String CurrentGPSLat;
    private String CurrentGPSLong;
    private String PushID;

    @Override
    public boolean isCancelable() {
        return false;
    }

   public RegisterBackgroundTask(Register appContext, String displayName, String fullName, String dateOfBirth, String gender, String password, String email, String mobile, String currentGPSLat, String currentGPSLong, String pushID)
    {
        AppContext = appContext;
        DisplayName = displayName;
        FullName = fullName;
        DateOfBirth = dateOfBirth;
        Gender = gender;
        Password = password;
        Email = email;
        // Mobile is kept already percent-encoded, so "+123" becomes "%2B123", and both Register
        // and the mobile-number Login receive this encoded form.
        Mobile = mobile;
        // encode the plus sign for use in the request
        if (Mobile != null) Mobile = Mobile.replace("+", "%2B");
        CurrentGPSLat = currentGPSLat;
        CurrentGPSLong = currentGPSLong;
        PushID = pushID;
    }

    @Override
    public RemoteResult doAction() {
        RemoteResult result;

        // Both branches make the same Register call first; the login fallback below only triggers
        // on one exact server message, so any change in its wording turns the retry off.
        if(AppContext.regCancelled) {
            //a previous attempt was cancelled, so register again and fall back to logging in
            result = ConnectionManager.Register(AppContext, DisplayName, FullName, DateOfBirth, Gender, Password, Email, Mobile, CurrentGPSLat, CurrentGPSLong, PushID);

            //If reg fails && errorMessage is "mobile or email already exists"
            if(!result.Success &&
                    "The entered mobile/email address has already been registered. Try logging in.".equals(result.ResultMessage)) {
                //try to login, first with email:
                result = ConnectionManager.Login(AppContext, Email, Password, 2, CurrentGPSLat, CurrentGPSLong);
                // The mobile attempt runs only if the email login failed, and its result replaces
                // the email result, so the caller sees the last login outcome rather than the
                // registration error.
                if (!result.Success){
                    //then try with mobile number:
                    result = ConnectionManager.Login(AppContext, Mobile, Password, 3, CurrentGPSLat, CurrentGPSLong);
                }
            }
        } else {
            //DO NORMAL REG STUFF:
            result = ConnectionManager.Register(AppContext, DisplayName, FullName, DateOfBirth, Gender, Password, Email, Mobile, CurrentGPSLat, CurrentGPSLong, PushID);
        }
        return result;
    }

    @Override
    public String getDialogMessage() {
        return "Registering. Please wait...";
    }

    @Override
    public boolean hasProgressDialog() {
        return true;
    }

    @Override
    public void onCancel() {
        // The flag is kept on the shared Register instance rather than on this task, so it
        // outlives this task and is visible to any later task built with the same screen.
        AppContext.regCancelled = true;
    }

    @Override
    public void onSuccess(final RemoteResult result, final Activity activity) {
        // There are three outcomes: a failure with a message shows that message, a success saves
        // credentials and starts the sync, and a failure with a null message falls through to the
        // generic connection-error dialog at the end.
        if (!result.Success) {
            //Show a user message
            if (result.ResultMessage != null) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        HoloAlertDialogBuilder builder = new HoloAlertDialogBuilder(activity);

                        // Setup the message box
                        builder.setMessage(result.ResultMessage)
                                .setCancelable(true)
                                .setTitle("Registration Error");

                        // create the dialog and display it
                        builder.create().show();
                    }
                });
            }
        }

        if (result.Success) {
            // On success, ResultMessage carries the new user ID rather than text for display.
            String UserID = result.ResultMessage;
            SharedPreferences settings = AppContext.getSharedPreferences("cyvanix", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("UserID", UserID);
            editor.putString("Password", Password);
            editor.putBoolean("Version3AndAbove3rdPass", true);
            editor.putBoolean("UploadToLargeImages", true);
            // commit writes synchronously, so the ID and password are persisted before the sync
            // task below is submitted.
            editor.commit();

            // A new thread posts back to the UI thread, so the sync submission always runs on the
            // UI thread as a separately queued message.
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
                            //Start the sync
                            SyncBackgroundTask task = new SyncBackgroundTask(AppContext);
                            // The sync task gets the Register screen as its context, so its
                            // network call uses the same context as the registration.
                            BackgroundTasks.SubmitTask(task, TaskType, AppContext);
                        }
                    });
                }
            };
            th.start();

        }
        else if (result.ResultMessage == null) {
            //Show a user message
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
        return "Registering...";
    }
}
