/*
 * Runs a user search as a background task and opens the contact list screen with the raw JSON
 * result. doAction uses the community search with CommunityID for searchType 6 and the general
 * search for any other type. onSuccess checks that the expected array exists before starting the
 * screen. Server messages are shown in a dialog, and a generic failure gets a fixed error dialog.
 */
package com.cyvanix.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.WazaBe.HoloEverywhere.HoloAlertDialogBuilder;

import mci.cnectd.BackgroundTasks.BackgroundTask;
import mci.cnectd.remote.ConnectionManager;
import mci.cnectd.remote.RemoteResult;

import org.json.JSONObject;

public class SearchUsersBackgroundTask extends BackgroundTask<RemoteResult> {

    /**
     * Used only by doAction. onSuccess and onFail build their dialogs on the activity they are
     * given.
     */
    private Activity AppContext;

    private int searchType;
    /**
     * Set only by the three-argument constructor. Otherwise it stays 0, and that is the value a
     * type 6 search would send.
     */
    private int CommunityID;

    public SearchUsersBackgroundTask(int searchType, Activity ctx) {
        this.searchType = searchType;
        this.AppContext = ctx;
    }

    public SearchUsersBackgroundTask(int searchType, Activity ctx, int CommunityID) {
        this.searchType = searchType;
        this.AppContext = ctx;
        this.CommunityID = CommunityID;
    }

    @Override
    public RemoteResult doAction() {
        RemoteResult SearchResult;
        // search type 6 searches within a community
        if(this.searchType == 6){
            SearchResult = ConnectionManager.SearchForCommunityUsers(this.AppContext, this.CommunityID, searchType);
        }else{
            SearchResult = ConnectionManager.SearchForUsers(AppContext, null, searchType);
        }
        return SearchResult;
    }

    @Override
    public boolean isCancelable() {
        // Lets the task be cancelled. onCancel does no cleanup.
        return true;
    }

    @Override
    public void onSuccess(final RemoteResult SearchResult, final Activity activity) {
        try {
            if (SearchResult.Success) {
                JSONObject json = new JSONObject(SearchResult.ResultMessage);
                // Reading the array throws when the key is missing or is not an array, and the
                // outer catch then skips starting the screen. Type 6 expects list; every other
                // type expects Contacts.
                if(this.searchType == 6)
                    json.getJSONArray("list");
                else
                    json.getJSONArray("Contacts");


                Intent SearchActivity = new Intent("mci.cnectd.SEARCHCONTACTLIST");

                // The unparsed string is passed on, together with the search type.
                SearchActivity.putExtra("json", SearchResult.ResultMessage);
                SearchActivity.putExtra("SearchType", this.searchType);
                activity.startActivity(SearchActivity);

            } else if (SearchResult.ResultMessage != null) {

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {


                        try {
                            // The dialog is built on the activity passed to onSuccess, the one
                            // shown now, since the constructor's may be finished or recreated.
                            HoloAlertDialogBuilder dialog = new HoloAlertDialogBuilder(activity);

                            dialog.setMessage(SearchResult.ResultMessage).setCancelable(true)
                                    .setTitle("Search Error");
                            final AlertDialog alert = dialog.create();

                            alert.show();
                        } catch (Exception e) {

                        }
                    }
                });

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getDisplayName() {
        return "Searching...";
    }

    @Override
    public void onFail(Activity currentActivity) {
        try {
            HoloAlertDialogBuilder dialog = new HoloAlertDialogBuilder(currentActivity);

            dialog.setMessage("There was an error completing your request.").setCancelable(true)
                    .setTitle("Error");
            final AlertDialog alert = dialog.create();

            alert.show();
        } catch (Exception e) {

        }
    }

    @Override
    public void onCancel() {

    }

    @Override
    public String getDialogMessage() {
        return "Searching. Please wait...";
    }

    @Override
    public boolean hasProgressDialog() {
        return true;
    }


}
