/*
 * Drives a Facebook login for one action chosen through an intent extra. Depending on that action,
 * it then returns credentials to the caller, sends the friend list to a search task or an invite
 * screen, or just offers Login/Logout. onCreate picks or creates the active Session and starts the
 * read-permission request. SessionStatusCallback and updateView then react to each state change
 * and dispatch on FBAction. Friend actions may first link the account through a background task
 * and ask for publish permission. They set pendingPublishReauthorization so the callback can
 * resume the action when the updated token arrives. Progress text and error dialogs are posted to
 * the UI thread, so any thread may call them.
 */
package com.cyvanix.android.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.WazaBe.HoloEverywhere.HoloAlertDialogBuilder;
import com.cyvanix.android.utils.Common;
import com.facebook.FacebookException;
import com.facebook.GraphUser;
import com.facebook.HttpMethod;
import com.facebook.LoggingBehaviors;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.Settings;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import mci.cnectd.BackgroundTasks.BackgroundTasks;
import mci.cnectd.BackgroundTasks.LinkToFacebookBackgroundTask;
import mci.cnectd.BackgroundTasks.SearchFacebookBackgroundTask;
import mci.cnectd.R;
import mci.cnectd.constants.Constants;
import mci.cnectd.facebook.FacebookWallPostParameters;
import mci.cnectd.remote.RemoteResult;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Opens or reuses the Facebook session, then acts on the FBAction extra: LINK_TO_FACEBOOK only
 * shows the Login/Logout button, FRIEND_SEARCH and FRIEND_INVITE load friends, and LOGIN_REGISTER
 * returns the access token and Facebook id to the caller.
 */
public class FBActivity extends Activity {
    protected static final String TAG = "cyvanix";
    /**
     * Values for the FBActionLabel extra. They are compared in every switch on FBAction.
     */
    public static final int LINK_TO_FACEBOOK = 0;
    public static final int FRIEND_SEARCH = 1;
    public static final int LOGIN_REGISTER = 2;
    public static final int FRIEND_INVITE = 3;
    /**
     * Intent extra key read in onCreate. It is static but not final, so assigning it changes the
     * key for every later launch.
     */
    public static String FBActionLabel = "FBAction";
    /**
     * Result extra keys set by handleReg: FBAC carries the session access token and FBID the
     * Facebook user id.
     */
    public static final String FBACLabel = "FBAC";
    public static final String FBIDLabel = "FBID";

    /**
     * Set once in onCreate from the intent and read by every dispatch switch.
     */
    protected int FBAction;

    Button buttonLoginLogout;
    TextView textInstructionsOrLink;

    /**
     * Only updateView assigns this field, so handleReg and getFriends work on whichever session
     * updateView last stored. onCreate and several other methods use a local of the same name
     * instead.
     */
    private Session session;
    /**
     * A single instance, so onStart and onStop add and remove the same object on the active
     * session.
     */
    Session.StatusCallback statusCallback = new SessionStatusCallback();

    static final String URL_PREFIX_FRIENDS = "https://graph.facebook.com/me/friends?access_token=";

    /**
     * Set by doInitialPostRequest before it asks for publish permission, and cleared by
     * SessionStatusCallback when OPENED_TOKEN_UPDATED arrives. It is written to the saved state
     * under PENDING_PUBLISH_KEY.
     */
    private boolean pendingPublishReauthorization = false;
    private static final String PENDING_PUBLISH_KEY =
            "pendingPublishReauthorization";

    protected String fbid;

    /**
     * Request code for the publish reauthorization. The result returns through onActivityResult,
     * which hands it to the session.
     */
    private static final int REAUTH_ACTIVITY_CODE = 100;
    /**
     * Permissions needed before posting to the feed. doInitialPostRequest checks them with
     * isSubsetOf.
     */
    private static final List<String> PERMISSIONS =
            Arrays.asList("publish_actions");


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fb);

        Intent i = getIntent();
        // A missing extra reads as 0, which is LINK_TO_FACEBOOK.
        FBAction = i.getIntExtra(FBActionLabel, 0);

        buttonLoginLogout = (Button) findViewById(R.id.buttonLoginLogout);
        textInstructionsOrLink = (TextView) findViewById(R.id.instructionsOrLink);

        // Static setting, so request logging stays on for the whole process, not just this
        // activity.
        Settings.addLoggingBehavior(LoggingBehaviors.REQUESTS);

        setTitle("Facebook Management");
        // This local shadows the session field, which stays null until updateView runs.
        Session session = Session.getActiveSession();
        if (session == null) {
            // Reuses the session stored by onSaveInstanceState when one exists. A new Session is
            // built only when nothing is active and nothing can be restored.
            if (savedInstanceState != null) {
                session = Session.restoreSession(this, null,
                                                statusCallback, savedInstanceState);
            }
            if (session == null) {
                session = new Session(this);
            }
            Session.setActiveSession(session);
        }
        // LINK_TO_FACEBOOK leaves the button and text visible and opens the session through
        // updateView. Both friend actions hide both views. LOGIN_REGISTER hides only the button.
        switch(FBAction) {
            case(LINK_TO_FACEBOOK):
                updateView();
                break;
            case(FRIEND_INVITE):
            case(FRIEND_SEARCH):
                buttonLoginLogout.setVisibility(View.GONE);
                textInstructionsOrLink.setVisibility(View.GONE);
                updateProgressBar("Authorizing...", 50);
                try {
                    // An open session asks for the read permissions again instead of opening a
                    // second time. When no publish request is pending, the status callback then
                    // continues in updateView.
                    if (session.isOpened()) {
                        session.reauthorizeForRead(new Session.ReauthorizeRequest(this,
                                Arrays.asList(Constants._FACEBOOK_PERMISSIONS_ARRAY_READ)).setCallback(statusCallback));
                    } else {
                        session.openForRead(new Session.OpenRequest(this).setPermissions(Arrays.asList(
                                Constants._FACEBOOK_PERMISSIONS_ARRAY_READ)).setCallback(statusCallback));
                    }
                } catch (Exception e) {
                    // On any exception the token is cleared and login starts over. After
                    // onClickLogout the session is closed, so onClickLogin takes its
                    // openActiveSession branch.
                    e.printStackTrace();
                    onClickLogout();
                    onClickLogin();
                }
                break;
             case(LOGIN_REGISTER):
                buttonLoginLogout.setVisibility(View.GONE);
                updateProgressBar("Authorizing...", 50);
                try {
                    if (session.isOpened()) {
                        session.reauthorizeForRead(new Session.ReauthorizeRequest(this,
                                Arrays.asList(Constants._FACEBOOK_PERMISSIONS_ARRAY_READ)).setCallback(statusCallback));
                    } else {
                        session.openForRead(new Session.OpenRequest(this).setPermissions(Arrays.asList(
                                Constants._FACEBOOK_PERMISSIONS_ARRAY_READ)).setCallback(statusCallback));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    onClickLogout();
                    onClickLogin();
                }
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        // The active session is never null here, because onCreate always sets one. Between onStop
        // and the next onStart, state changes do not reach this callback.
        Session.getActiveSession().addCallback(statusCallback);
    }

    @Override
    public void onStop() {
        super.onStop();
        Session.getActiveSession().removeCallback(statusCallback);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards login and reauthorization results, including REAUTH_ACTIVITY_CODE, so the
        // session can complete and fire its callbacks.
        Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(PENDING_PUBLISH_KEY, pendingPublishReauthorization);
        super.onSaveInstanceState(outState);

        Session session = Session.getActiveSession();
        // Stores the session in the bundle so onCreate can restore it with restoreSession after
        // recreation.
        Session.saveSession(session, outState);
    }
    /**
     * When a publish reauthorization is pending and the token was updated, the action that
     * requested it is resumed. Every other opened state refreshes the view, a closed one turns the
     * button back to Login, and one still opening changes nothing. Errors show a dialog that
     * finishes with RESULT_CANCELED.
     */
    private class SessionStatusCallback implements Session.StatusCallback {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            if (exception == null) {
                if (pendingPublishReauthorization &&
                      state.equals(SessionState.OPENED_TOKEN_UPDATED)) {
                      pendingPublishReauthorization = false;
                      // LINK_TO_FACEBOOK has no resume step here.
                      switch(FBAction) {
                      case LINK_TO_FACEBOOK:
                          break;
                      case FRIEND_INVITE:
                      case FRIEND_SEARCH:
                          // With an active session this returns false. It then either asks for
                          // publish permission again or shows the wall-post dialog, and that
                          // dialog's follow-up is what calls getFriends.
                          if (doInitialPostRequest()) {
                              getFriends();
                          }
                          break;
                      case LOGIN_REGISTER:
                          handleReg();
                          break;
                      }

                } else if (session.isOpened()) {
                    updateView();
                } else if (session.isClosed()) {
                    // After Logout the button logs in again. No new session is opened here.
                    buttonLoginLogout.setText(R.string.login);
                    buttonLoginLogout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            onClickLogin();
                        }
                    });
                }
            } else {
                exception.printStackTrace();
                // A null message is allowed; parseMessage turns it into Unknown Error.
                String msg = exception.getMessage();
                showErrorDialog(msg);
            }
        }
    }
    /**
     * If the active session is open, sets the button to Logout and continues the FBAction.
     * Otherwise it makes a fresh Session active and opens or reauthorizes it. A private callback
     * re-enters this method once the state reaches OPENED or OPENED_TOKEN_UPDATED.
     */
    private void updateView() {
        // UserID is null when no id is stored. It serves as the contact key and as part of the
        // background task name.
        final String UserID = getSharedPreferences("cyvanix", MODE_PRIVATE).getString("UserID", null);
        session = Session.getActiveSession();
        if (session.isOpened()) {

            buttonLoginLogout.setText("Logout");
            buttonLoginLogout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onClickLogout();
                }
            });
            switch(FBAction) {

            case LINK_TO_FACEBOOK:
                break;
            case FRIEND_INVITE:
            case FRIEND_SEARCH:
                if (session != null &&
                        session.isOpened()) {
                    final JSONObject ContactJSON = Common.getContactJSON(UserID, false, this);
                    // Links the account on the server first unless the stored contact's
                    // FacebookStatus equals Connected, ignoring case. A missing status counts as
                    // NO, so linking happens. A null contact skips linking and goes straight to
                    // getFriends.
                    if(ContactJSON != null && ! ContactJSON.optString("FacebookStatus", "NO").equalsIgnoreCase("Connected")) {
                        Request request = Request.newMeRequest(session,
                                new Request.GraphUserCallback() {
                                    // callback after Graph API response with user object
                                    @Override
                                    public void onCompleted(GraphUser user, Response response) {
                                        // Drops the reply if the active session changed while the
                                        // request ran, or if no user came back.
                                        if (session == Session.getActiveSession() && user != null) {
                                            // The server link gets the Facebook id and current
                                            // token. On success, publish permission or the
                                            // wall-post question comes before friends are loaded.
                                            LinkToFacebookBackgroundTask fbBGT = new LinkToFacebookBackgroundTask(FBActivity.this, user.getId(), session.getAccessToken(), true, null) {
                                                @Override
                                                public void onSuccess(RemoteResult AddResult, Activity activity) {
                                                    // If the response is successful

                                                    if (doInitialPostRequest()) {
                                                        getFriends();
                                                    }

                                                }
                                            };
                                            // The task name includes the user id, so user 42 gives
                                            // LinkFacebook42.
                                            BackgroundTasks.SubmitTask(fbBGT, "LinkFacebook" + UserID, FBActivity.this);
                                        }
                                    }
                                });
                        Request.executeBatchAsync(request);


                        break;
                    }else{
                        getFriends();
                        break;
                    }
                }
                break;
            case LOGIN_REGISTER:
                updateProgressBar("Querying Facebook Details", 30);
                if (session != null &&
                        session.isOpened()) {
                    handleReg();
                    break;
                }
                break;
            }
        } else {
           try{
               // The old session is not reused. A new one becomes active before any open or
               // reauthorize call.
               session = new Session(this);

               Session.setActiveSession(session);
              if(session.isOpened()){
                  session.reauthorizeForRead(new Session.ReauthorizeRequest(this,
                          Arrays.asList(Constants._FACEBOOK_PERMISSIONS_ARRAY_READ))
                          .setCallback(new Session.StatusCallback() {
                              @Override
                              public void call(Session session, SessionState state, Exception exception) {
                                  // Each state change makes the delivered session active again,
                                  // and only an opened state re-enters updateView. The exception
                                  // argument is not passed to showErrorDialog here.
                                  Session.setActiveSession(session);
                                  if (state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED) {
                                      updateView();
                                  }
                              }
                          }));
              }else{
                  session.openForRead(new Session.OpenRequest(this).setPermissions(Arrays.asList(Constants._FACEBOOK_PERMISSIONS_ARRAY_READ))
                          .setCallback(new Session.StatusCallback() {
                              @Override
                              public void call(Session session, SessionState state, Exception exception) {
                                  Session.setActiveSession(session);
                                  if (state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED) {
                                      updateView();
                                  }
                              }
                          }));
              }

           }catch(Exception e){
               // Same recovery as in onCreate: clear the token, then log in again.
               e.printStackTrace();
               onClickLogout();
               onClickLogin();
           }
        }
    }
    /**
     * Fetches the user with a me request on the session field. On success it returns the access
     * token under FBAC and the id under FBID with RESULT_OK, then finishes. A null user together
     * with a response error shows the error dialog instead.
     */
    public void handleReg(){
        Request request = Request.newMeRequest(session,
                new Request.GraphUserCallback() {
                    // callback after Graph API response with user object
                    @Override
                    public void onCompleted(GraphUser user, Response response) {
                        if(user == null && response.getError() != null){
                            showErrorDialog(response.getError().getMessage());
                        }else{
                        updateProgressBar("Communicating with Cyvanix Servers", 50);
                        fbid = user.getId();
                        Intent data = new Intent();
                        data.putExtra(FBACLabel, session.getAccessToken());
                        data.putExtra(FBIDLabel, fbid);
                        setResult(Activity.RESULT_OK, data);
                        finish();
                        }
                    }
                });
        Request.executeBatchAsync(request);
    }
    /**
     * Loads the friend list on the session field, asking only for id, name, installed and picture.
     * By FBAction, it hands the list to SearchFacebookBackgroundTask, or stores it through
     * Common.setFacebookUsers and opens the invite list, finishing this activity.
     */
    public void getFriends(){
        Request requestFriends = Request.newMyFriendsRequest(session, new Request.GraphUserListCallback(){
            @Override
            public void onCompleted(List<GraphUser> users, Response response) {
            // && binds tighter than ||, so this proceeds when the list is non-empty, or when there
            // is no error even if the list is null or empty. Only an error with no friends reaches
            // showErrorDialog.
            if(users != null && !users.isEmpty() || response.getError() == null){
                updateProgressBar("Searching for contacts...", 70);
                switch(FBAction){
                    case(FRIEND_SEARCH):
                        SearchFacebookBackgroundTask searchFBBGT = new SearchFacebookBackgroundTask(FBActivity.this, users);
                        BackgroundTasks.SubmitTask(searchFBBGT, "FBFriendSearch", FBActivity.this);

                        break;
                    case(FRIEND_INVITE):
                        // The list reaches the next screen through shared Common state, not
                        // through the intent.
                        Common.setFacebookUsers(users, session);
                        startActivity(new Intent("mci.cnectd.LISTINVITEFACEBOOKFRIENDS"));
                        finish();
                        break;
                }
            }else{
                showErrorDialog(response.getError().getMessage());
            }

        }});

        // The fields are set on the built request before it executes. Without them the Graph API
        // returns its default field set.
        Bundle params = new Bundle();
        params.putString("fields", "id,name,installed,picture");
        requestFriends.setParameters(params);
        Request.executeBatchAsync(requestFriends);
    }
    /**
     * A session that is neither opened nor closed can still be opened in place. A closed one
     * cannot, so openActiveSession creates a new active session, with the login UI allowed.
     */
    private void onClickLogin() {
        Session session = Session.getActiveSession();
        if (!session.isOpened() && !session.isClosed()) {
            session.openForRead(new Session.OpenRequest(this).setPermissions(Arrays.asList(
                    Constants._FACEBOOK_PERMISSIONS_ARRAY_READ)).setCallback(statusCallback));
        } else {
            Session.openActiveSession(this, true, statusCallback);
        }
    }

    private void onClickLogout() {
        Session session = Session.getActiveSession();
        if (!session.isClosed()) {
            // Also clears the cached token, so the next login cannot reuse it. The resulting
            // closed state makes SessionStatusCallback turn the button back to Login.
            session.closeAndClearTokenInformation();
        }
    }
    /**
     * Returns true only when there is no active session. Otherwise it returns false after one of
     * two steps: if publish_actions is missing, it starts a publish reauthorization and marks it
     * pending; if it is present, it calls postInitialWallPost.
     */
    private boolean doInitialPostRequest() {
        boolean success = false;
        Session session = Session.getActiveSession();
        if (session != null) {
            final String UserID = getSharedPreferences("cyvanix", MODE_PRIVATE).getString("UserID", null);
            // Check for publish permissions
            List<String> permissions = session.getPermissions();
            if (!isSubsetOf(PERMISSIONS, permissions)) {
                pendingPublishReauthorization = true;
                Session.ReauthorizeRequest reauthRequest = new Session
                        .ReauthorizeRequest(this, PERMISSIONS).setRequestCode(REAUTH_ACTIVITY_CODE);
                session.reauthorizeForPublish(reauthRequest);
            } else {
                postInitialWallPost(session, UserID);
            }
        } else {
            success = true;
        }
        return success;
    }

    /**
     * Asks whether to post the initial message, then runs the FBAction follow-up. A null UserID
     * asks nothing and runs the follow-up at once, and so does "No".
     */
    public void postInitialWallPost(final Session session, final String UserID) {
        if (UserID != null) {
            HoloAlertDialogBuilder builder = new HoloAlertDialogBuilder(this);

            builder.setMessage(Constants._FACEBOOK_WALL_POST_INITIAL_QUERY)
                    .setCancelable(true)
                    .setTitle("Post to wall")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Builds the post parameters on a new thread, but runOnUiThread
                            // executes the RequestAsyncTask from the UI thread.
                            new Thread() {
                                public void run() {
                                    super.run();
                                    Bundle params = new Bundle();
                                    FacebookWallPostParameters wallPostParams = new FacebookWallPostParameters();
                                    wallPostParams.setToInitialWallPost();
                                    // The user id is appended directly to the message text.
                                    params.putString("message", wallPostParams.message + UserID);
                                    params.putString("link", wallPostParams.linkUrl);
                                    params.putString("picture", wallPostParams.pictureURL);
                                    params.putString("name", wallPostParams.linkName);
                                    params.putString("caption", wallPostParams.linkCaption);
                                    params.putString("description", wallPostParams.linkDescription);
                                    params.putString("source", wallPostParams.sourceURL);
                                    Request.Callback callback = new Request.Callback() {
                                        public void onCompleted(Response response) {
                                            // A null response, or one without a graph object,
                                            // still runs the follow-up. A response carrying an
                                            // error shows a toast and does not run the follow-up.
                                            if (response != null && response.getGraphObject() != null) {
                                                JSONObject graphResponse = response.getGraphObject().getInnerJSONObject();
                                                try {
                                                    // The returned post id is read only so that a
                                                    // missing id gets logged. The value is not kept.
                                                    graphResponse.getString("id");
                                                } catch (JSONException e) {
                                                    Log.i("cyvanix", "JSON error " + e.getMessage());
                                                }
                                                FacebookException error = response.getError();
                                                if (error != null) {
                                                    Toast
                                                            .makeText(getApplicationContext(),
                                                                    error.getMessage(),
                                                                    Toast.LENGTH_LONG)
                                                            .show();
                                                } else {
                                                   wallPostFollowUp();
                                                }
                                            } else {
                                               wallPostFollowUp();
                                            }
                                        }
                                    };

                                    Request request = new Request(session, "me/feed", params, HttpMethod.POST, callback);

                                    final RequestAsyncTask task = new RequestAsyncTask(request);
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            task.execute();
                                            return;
                                        }
                                    });


                                }
                            }.start();
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            wallPostFollowUp();
                        }
                    });

            final Dialog alert = builder.create();
            alert.setOwnerActivity(this);
            alert.show();
        } else {
            wallPostFollowUp();
        }
    }

    /** The FBAction follow-up once the wall post is made or declined. */
    private void wallPostFollowUp() {
        // LINK_TO_FACEBOOK has no case, so nothing follows the wall post for it.
        switch(FBAction){
        case FRIEND_INVITE:
        case FRIEND_SEARCH:
            getFriends();
            break;
        case LOGIN_REGISTER:
            handleReg();
        }
    }

    /**
     * True when every entry of subset is in superset, and true for an empty subset. superset is
     * dereferenced whenever subset has entries, so it must not be null.
     */
    private boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
        for (String string : subset) {
            if (!superset.contains(string)) {
                return false;
            }
        }
        return true;
    }
    /**
     * Runs on the UI thread. The first call switches the bar from indeterminate to a 0 to 100
     * scale and shows the text view that friend actions hid in onCreate. Later calls only set
     * progress and message, for example 50 while authorizing and then 70 while searching contacts.
     */
    private void updateProgressBar(final String message, final int progress){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                ProgressBar pb = (ProgressBar) findViewById(R.id.fbprogress);
                if(pb.isIndeterminate()){
                    pb.setIndeterminate(false);
                    pb.setMax(100);
                    textInstructionsOrLink.setVisibility(View.VISIBLE);
                }

                pb.setProgress(progress);
                textInstructionsOrLink.setText(message);

            }
        });
    }
    /**
     * Cancelling the dialog sets RESULT_CANCELED and finishes the activity. If building or showing
     * the dialog throws, the activity finishes with RESULT_CANCELED at once.
     */
    public void showErrorDialog(final String errorMessage) {
        // show a dialog
        runOnUiThread(new Runnable() {
            @Override
            public void run() {


                try {
                    HoloAlertDialogBuilder builder = new HoloAlertDialogBuilder(FBActivity.this);
                    builder.setMessage("An error occurred while communicating with facebook, The error was: "
                            + parseMessage(errorMessage))
                            .setCancelable(true)
                            .setTitle("Facebook Error");
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            setResult(Activity.RESULT_CANCELED);
                            finish();
                        }
                    });
                    final Dialog alert = builder.create();
                    alert.show();
                } catch (Exception e) {
                    try {
                        setResult(Activity.RESULT_CANCELED);
                        finish();
                    } catch (Exception x) {
                        x.printStackTrace();
                    }
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Maps null to Unknown Error, and any message containing JSONEXCEPTION in any letter case,
     * such as "org.json.JSONException: bad value", to a fixed server-response text. Every other
     * message passes through unchanged.
     */
    protected String parseMessage(String errorMessage) {
        String DisplayMessage;
        if (errorMessage == null) {
            DisplayMessage = "Unknown Error";
        } else if (errorMessage.toUpperCase().contains("JSONEXCEPTION")) {
            DisplayMessage = "Invalid response from Facebook Servers";
        } else {
            DisplayMessage = errorMessage;
        }
        return DisplayMessage;
    }


}
