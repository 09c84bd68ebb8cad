/*
 * Shows one pull-to-refresh list of chats, contacts, groups or notifications, picked by an int
 * argument and backed by a CustomAdapter. A tap is handed to the hosting activity, which must
 * implement OnContactItemClickListener. A long-press stores the row's adapter index and opens a
 * contextual action bar whose items depend on the item's kind. Those actions open other screens,
 * delete local provider rows, or confirm and then submit remote delete tasks. The fragment also
 * listens for "Timestamp" setting changes to drive the refresh header, and it shows a
 * kind-specific background picture whenever the list is empty.
 */
package com.cyvanix.android.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.WazaBe.HoloEverywhere.HoloAlertDialogBuilder;
import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.cyvanix.android.activity.ConversationActivity;
import com.cyvanix.android.activity.MainActivity;
import com.cyvanix.android.adapter.CustomAdapter;
import com.cyvanix.android.impl.OnContactItemClickListener;
import com.cyvanix.android.model.ContactItem;
import com.cyvanix.android.utils.Common;
import com.markupartist.android.widget.PullToRefreshListView;

import mci.cnectd.BackgroundTasks.BackgroundTask;
import mci.cnectd.BackgroundTasks.BackgroundTasks;
import mci.cnectd.R;
import mci.cnectd.db.CyvanixDataProvider;
import mci.cnectd.listenerInterfaces.SettingChangeListener;
import mci.cnectd.remote.ConnectionManager;
import mci.cnectd.remote.RemoteResult;

import org.json.JSONObject;

/**
 * The fragment is its own action-mode callback and setting listener, so the state read by those
 * callbacks lives in its fields.
 */
public class ContactFragmentList extends SherlockListFragment implements
        View.OnClickListener, View.OnLongClickListener, ActionMode.Callback,
        SettingChangeListener {
    /**
     * These ids are assigned in onCreateActionMode and matched in onActionItemClicked. Every item
     * uses group 0 and order 0, so only the id tells them apart.
     */
    private static final int MENU_OPEN_CONVERSATION = 0;
    private static final int MENU_DELETE_CONVERSATION = 1;
    private static final int MENU_VIEW_PROFILE = 2;
    private static final int MENU_DELETE_CONTACT = 3;
    private static final int MENU_DELETE_GROUP = 4;
    private static final int MENU_EDIT_PROFILE = 5;
    private static final int MENU_VIEW_GROUP_MEMBERS = 6;
    private static final int MENU_DELETE_NOTIF = 7;
    /**
     * This is the list kind taken from KEY_CONTACT_TYPE, and it is 0 when there are no arguments.
     * It is passed to CustomAdapter and compared with Common.TYPE_* to pick the padding, the
     * scrollbar style and the empty-list picture.
     */
    int mType = 0;
    /**
     * The host from onAttach. It is the context for dialogs, intents and the content resolver,
     * including inside background-task callbacks.
     */
    Activity mActivity;

    /**
     * The drawable id last applied as the list background. A value of 0 removes any background,
     * which is what a non-empty list gets.
     */
    private int backInt;

    /**
     * The host activity cast in onAttach. Every row tap is forwarded to it.
     */
    OnContactItemClickListener listener;

    /**
     * Created once in onActivityCreated when the list has no adapter. reloadData does nothing
     * while this is still null.
     */
    public CustomAdapter mContactAdapter;
    /**
     * Non-null only while the contextual bar is open. The long-click handler refuses to start a
     * second one, and onDestroyActionMode clears it.
     */
    protected ActionMode mCurrentActionMode;
    /**
     * The adapter index of the long-clicked row, read by both onCreateActionMode and
     * onActionItemClicked. It stays -2 until the first long-press. With one header view, list
     * position 3 becomes index 2.
     */
    protected int itemSelectedPosition = -2;
    /**
     * The kind goes into the arguments Bundle rather than a field, so it is still present when the
     * framework recreates the fragment and onCreate reads it back.
     */
    public static ContactFragmentList newInstance(int kind) {
        ContactFragmentList f = new ContactFragmentList();
        Bundle args = new Bundle();
        args.putInt(KEY_CONTACT_TYPE, kind);
        f.setArguments(args);
        return f;
    }

    public static final String KEY_CONTACT_TYPE = "contact_type";

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Casting at attach time makes a host without the interface fail at once, with its name in
        // the message, instead of at the first tap.
        try {
            listener = (OnContactItemClickListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnContactItemClickListener");
        }

        mActivity = activity;

    }

    private PullToRefreshListView pullToRefreshListView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments the kind falls back to 0, which then goes through the same
        // Common.TYPE_* checks as any other value.
        mType = getArguments() != null ? getArguments().getInt(KEY_CONTACT_TYPE) : 0;


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The list is built in code instead of inflated. Giving it the id android.R.id.list is
        // what lets the list-fragment base class find it through getListView().
        pullToRefreshListView = new PullToRefreshListView(getActivity());
        pullToRefreshListView.setId(android.R.id.list);
        return pullToRefreshListView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.e("cyvanix","Creating activity : "+mType);
        // Registration lets updateSettingValue drive the refresh header. That method unregisters
        // again once it sees "Sync Done".
        Common.registerSettingListeners(this);

        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // Register a callback to be invoked when an item is long-clicked.
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            // Called when the user long-clicks on someView
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           int position, long id) {
                // Returning false while a bar is open leaves the long-press unconsumed and keeps
                // the selected index unchanged.
                if (mCurrentActionMode != null) {
                    return false;
                }
                // Headers are subtracted because the adapter's getItem knows nothing about header
                // rows.
                itemSelectedPosition = position - getListView().getHeaderViewsCount();

                // Start showing contextual action bar
                view.setSelected(true);
                // startActionMode calls onCreateActionMode, which reads itemSelectedPosition, so
                // the index has to be stored before this call.
                mCurrentActionMode = getSherlockActivity().startActionMode(
                        ContactFragmentList.this);


                return true;
            }
        });
        // A cache color hint of 0 is transparent, so the background picture set below stays
        // visible while the list scrolls.
        getListView().setCacheColorHint(0);

        if (getListView() != null) {
            // The chat list runs edge to edge with scrollbars inside. Every other kind gets
            // eight_dip of left and right padding, with scrollbars drawn outside that padding.
            if (mType != Common.TYPE_CHATS) {
                getListView().setPadding(
                        (int) mActivity.getResources().getDimension(
                                R.dimen.eight_dip),
                        0,
                        (int) mActivity.getResources().getDimension(
                                R.dimen.eight_dip), 0);
                getListView().setScrollBarStyle(
                        View.SCROLLBARS_OUTSIDE_OVERLAY);
            } else {
                getListView().setScrollBarStyle(
                        View.SCROLLBARS_INSIDE_OVERLAY);
            }
        }

        // An adapter is created only when the list has none, so mContactAdapter is set before the
        // filter call below reads it.
        if (getListView().getAdapter() == null) {
            mContactAdapter = new CustomAdapter(mActivity, mType);

            setListAdapter(mContactAdapter);

        }
        // runs again each time the tab is shown (attach rebuilds the view), so it follows the field
        if (mActivity instanceof MainActivity)
            mContactAdapter.filterResults(((MainActivity) mActivity).searchText());


        {
            try {
                // Resetting to 0 first means a list that has entries clears any picture left over
                // from an earlier empty state.
                backInt = 0;

                // Only the chat, contact and group kinds have a picture. Any other kind stays at 0
                // even when it is empty.
                if ( mContactAdapter.hasNoEntries() )
                switch (mType) {
                    case Common.TYPE_CHATS:
                        backInt = R.drawable.emptychat;
                        break;
                    case Common.TYPE_CONTACT:
                        backInt = R.drawable.emptycontacts;
                        break;
                    case Common.TYPE_GROUPS:
                        backInt = R.drawable.emptygroups;
                        break;
                }
                getListView().setBackgroundResource(backInt);
            } catch (Exception e2) {
                // Failures here, OutOfMemoryError included, are only logged, so a picture that
                // cannot be loaded leaves the list without a background rather than ending the
                // fragment.
                e2.printStackTrace();
            } catch (OutOfMemoryError e2) {
                e2.printStackTrace();
            }
        }

    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // getItemAtPosition takes header rows into account, but the position passed on is the raw
        // list position, headers included.
        ContactItem item = (ContactItem) l.getItemAtPosition(position);
        // The item's kind goes along with it so the host can decide what a tap on a chat, contact,
        // group or notification means.
        listener.onContactItemClick(item.kind, position, item);
    }

    /**
     * This is an empty body: the fragment registers no view for plain clicks, and row taps arrive
     * through onListItemClick.
     */
    public void onClick(View v) {

    }

    /**
     * Called after the data behind the adapter changes. It redraws the rows and then repeats the
     * empty-picture choice from onActivityCreated, so the picture appears or disappears with the
     * data.
     */
    public void reloadData() {
        if (mContactAdapter != null) {
            mContactAdapter.notifyDataSetChanged();

            try {
                backInt = 0;

                if ( mContactAdapter.hasNoEntries() )
                switch (mType) {
                    case Common.TYPE_CHATS:
                        backInt = R.drawable.emptychat;
                        break;
                    case Common.TYPE_CONTACT:
                        backInt = R.drawable.emptycontacts;
                        break;
                    case Common.TYPE_GROUPS:
                        backInt = R.drawable.emptygroups;
                        break;
                }
                getListView().setBackgroundResource(backInt);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * The row comes from the index stored at long-press. Whatever action runs, the bar is then
     * finished and the selection highlight is cleared. Deleting a contact or leaving a group first
     * asks for confirmation and then does the remote work in a background task.
     */
    @Override
  /** for operations on individual record */
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

        final ContactItem contactItem = mContactAdapter.getItem(itemSelectedPosition);
        Intent conIntent;
        HoloAlertDialogBuilder builder;
        switch (item.getItemId()) {
            // use itemId
            case MENU_OPEN_CONVERSATION:
                conIntent = new Intent(mActivity, ConversationActivity.class);
                // NEW_TASK together with CLEAR_TASK starts the conversation in a task that has
                // been emptied of its earlier activities.
                conIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                conIntent.putExtra("ContactID", contactItem.ContactID);
                mActivity.startActivity(conIntent);
                break;

            // The conversation is cleared only from the Delete button. Cancel has an empty
            // listener, so the dialog simply closes.
            case MENU_DELETE_CONVERSATION:
                // 1. Instantiate an AlertDialog.Builder with its constructor


                // 2. Chain together various setter methods to set the dialog
                // characteristics
                builder = new HoloAlertDialogBuilder(mActivity);
                builder.setMessage(
                        "Are you sure you want to delete your conversation with "
                                + contactItem.name + "?")
                        .setTitle("Delete Conversation");

                // Add the buttons (Delete, Cancel)
                builder.setPositiveButton("Delete",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Common.clearConversation(mActivity,
                                        contactItem.ContactID);
                            }
                        });
                builder.setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        });

                // 3. Get the AlertDialog from create()
                builder.create().show();

                break;
            case MENU_VIEW_PROFILE:

                // The profile is opened by ACTION_VIEW on a fixed provider URI. The actual contact
                // is chosen by the "ContactID" extra, not by the URI.
                Uri profileUri = Uri.parse("content://mci.cnectd/contacts/0");
                Intent profileIntent = new Intent(Intent.ACTION_VIEW, profileUri);
                profileIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                profileIntent.putExtra("ContactID", contactItem.ContactID);
                mActivity.startActivity(profileIntent);
                break;
            case MENU_DELETE_CONTACT:
                // 1. Instantiate an AlertDialog.Builder with its constructor
                HoloAlertDialogBuilder builderDC = new HoloAlertDialogBuilder( mActivity);

                // 2. Chain together various setter methods to set the dialog
                // characteristics
                builderDC.setMessage(
                        "Are you sure you want to remove " + contactItem.name
                                + " from your contact list?")
                        .setTitle("Delete Contact");

                // Add the buttons (Delete, Cancel)
                builderDC.setPositiveButton("Delete",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // On confirm, the local conversation is cleared and a toast is
                                // shown right away, before the server reply. Removal from the
                                // server and from the contacts table follows in the background
                                // task.
                                Common.clearConversation( mActivity,
                                        contactItem.ContactID);
                                Toast toast = Toast.makeText(
                                        mActivity,
                                        "Removing Contact "
                                                + contactItem.ContactID,
                                        Toast.LENGTH_SHORT);
                                toast.show();
                                // The task is submitted with the name "DeleteContact" and the host
                                // activity. hasProgressDialog returns false, so only the toast
                                // signals that it is running.
                                BackgroundTasks.SubmitTask(
                                        new BackgroundTask<RemoteResult>() {

                                            // The id is copied into the task when it is created,
                                            // and doAction, getDisplayName and the success path
                                            // all read this copy.
                                            protected final String ContactID = contactItem.ContactID;

                                            @Override
                                            public boolean isCancelable() {
                                                return true;
                                            }

                                            @Override
                                            public RemoteResult doAction() {
                                                return ConnectionManager
                                                        .DeleteContact( mActivity,
                                                                ContactID);
                                            }

                                            @Override
                                            public String getDialogMessage() {
                                                return "Removing Contact. Please wait...";

                                            }

                                            @Override
                                            public String getDisplayName() {
                                                return "Removing " + ContactID;
                                            }

                                            @Override
                                            public boolean hasProgressDialog() {
                                                return false;
                                            }

                                            @Override
                                            public void onCancel() {
                                            }

                                            @Override
                                            public void onFail(
                                                    Activity activity) {
                                            }

                                            @Override
                                            public void onSuccess(
                                                    final RemoteResult result,
                                                    final Activity activity) {
                                                // A non-null ResultMessage is shown as an error
                                                // dialog whether or not Success is set, so the
                                                // dialog and the local delete below can both happen
                                                // for one result.
                                                if ( result.ResultMessage != null)
                                                    mActivity.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // The dialog is skipped once the callback's activity
                                                            // is finishing. The catch only swallows a failure to
                                                            // show it on a window that is gone.
                                                            if (!activity.isFinishing()) {
                                                                try {
                                                                    HoloAlertDialogBuilder builder = new HoloAlertDialogBuilder(
                                                                            mActivity);
                                                                    builder.setMessage(result.ResultMessage)
                                                                            .setCancelable(true)
                                                                            .setTitle("Remove Contact Error");
                                                                    builder.create().show();
                                                                } catch (Exception e) {
                                                                    // window still dead?
                                                                }
                                                            }
                                                        }
                                                    });
                                                // On success the local contact row is deleted by
                                                // ContactID even when the activity is finishing.
                                                // Only the listener notification depends on the
                                                // activity still being alive.
                                                if ( result.Success) {
                                                    mActivity.getContentResolver()
                                                            .delete(
                                                                    CyvanixDataProvider.CONTACTS_URI,
                                                                    "ContactID = ?",
                                                                    new String[]{ContactID});
                                                    if (!activity.isFinishing()) {
                                                        Common.notifyContactListeners(Common.OBJECT_DELETED, contactItem.ContactID, null, mActivity.getApplicationContext());
                                                    }
                                                }
                                            }

                                        }, "DeleteContact", mActivity);
                            }
                        });
                builderDC.setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        });

                // 3. Get the AlertDialog from create()
                builderDC.create().show();

                break;

            // Leaving a group goes through the same confirm-then-background-task flow as deleting
            // a contact, but it does not clear the local conversation first.
            case MENU_DELETE_GROUP:
                // 1. Instantiate an AlertDialog.Builder with its constructor
                HoloAlertDialogBuilder builderDG = new HoloAlertDialogBuilder(mActivity);

                // 2. Chain together various setter methods to set the dialog
                // characteristics
                builderDG.setMessage(
                        "Are you sure you want to leave the group "
                                + contactItem.name + "?").setTitle(
                        "Leave Group");

                // Add the buttons (Leave, Cancel)
                builderDG.setPositiveButton("Leave",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Toast toast = Toast.makeText( mActivity,
                                        "Removing Group "
                                                + contactItem.ContactID,
                                        Toast.LENGTH_SHORT);
                                toast.show();
                                BackgroundTasks.SubmitTask(
                                        new BackgroundTask<RemoteResult>() {

                                            // As in the contact task, the group id is copied in
                                            // when the task is created.
                                            protected final String ContactID = contactItem.ContactID;

                                            @Override
                                            public RemoteResult doAction() {
                                                return ConnectionManager
                                                        .DeleteGroup( mActivity,
                                                                ContactID);
                                            }

                                            @Override
                                            public boolean isCancelable() {
                                                return true;
                                            }

                                            @Override
                                            public String getDialogMessage() {
                                                return "Removing Group. Please wait...";
                                            }

                                            @Override
                                            public String getDisplayName() {
                                                return "Removing Group " + ContactID;
                                            }

                                            @Override
                                            public boolean hasProgressDialog() {
                                                return false;
                                            }

                                            @Override
                                            public void onCancel() {
                                            }

                                            @Override
                                            public void onFail(
                                                    Activity activity) {
                                            }

                                            @Override
                                            public void onSuccess(
                                                    final RemoteResult result,
                                                    final Activity activity) {
                                                // As with contacts, a server message produces an
                                                // error dialog on the UI thread, separately from the
                                                // success handling below.
                                                if (result.ResultMessage != null) {
                                                    mActivity.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            if (!activity.isFinishing()) {
                                                                try {
                                                                    HoloAlertDialogBuilder builder = new HoloAlertDialogBuilder( mActivity);
                                                                    builder.setMessage(result.ResultMessage)
                                                                            .setCancelable(true)
                                                                            .setTitle("Remove Group Error");
                                                                    builder.create().show();
                                                                } catch (Exception e) {
                                                                    // window still dead?
                                                                }
                                                            }
                                                        }
                                                    });
                                                }
                                                // After a successful leave, the group's row is
                                                // removed from the contacts table and group
                                                // listeners are notified. Unlike the contact case,
                                                // this notification does not check whether the
                                                // activity is finishing.
                                                if ( result.Success) {
                                                    mActivity.getContentResolver()
                                                            .delete(
                                                                    CyvanixDataProvider.CONTACTS_URI,
                                                                    "ContactID = ?",
                                                                    new String[]{ContactID});
                                                    Common.notifyGroupListeners(Common.OBJECT_DELETED, ContactID, null, mActivity.getApplicationContext());
                                                }
                                            }

                                        }, "DeleteGroup", mActivity);
                            }
                        });
                builderDG.setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        });

                // 3. Get the AlertDialog from create()
                builderDG.create().show();

                break;

            case MENU_EDIT_PROFILE:

                // Editing uses ACTION_EDIT on the same provider URI, again with the id as an
                // extra, and is started from the fragment without task flags.
                Uri contacturi = Uri.parse("content://mci.cnectd/contacts/0");
                Intent intent = new Intent(Intent.ACTION_EDIT, contacturi);

                intent.putExtra("ContactID", contactItem.ContactID);
                startActivity(intent);
                break;
            case MENU_VIEW_GROUP_MEMBERS:
                // The members screen is opened by a custom action string. Its "Admin" extra uses
                // the same rule as the menu label: Permission equal to ADMIN, ignoring case, or
                // Public equal to "Y". For {"Permission":"member","Public":"y"} this gives true,
                // and a missing Public counts as "N".
                Intent intentGC = new Intent("mci.cnectd.GROUPCONTACTLIST");
                intentGC.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intentGC.putExtra("ContactIDGroup", contactItem.ContactID);
                JSONObject json = Common.getContactJSON(
                        contactItem.ContactID, true,  mActivity);
                intentGC
                        .putExtra(
                                "Admin",
                                json.optString("Permission").equalsIgnoreCase(
                                        "ADMIN")
                                        || json.optString("Public", "N")
                                        .equalsIgnoreCase("Y"));
                startActivity(intentGC);

                break;
            case MENU_DELETE_NOTIF:
                // Notifications are deleted only locally. The item's ContactID is used as the
                // MessageID key, and the item's JSON goes to the listeners.
                mActivity.getContentResolver().delete(
                        CyvanixDataProvider.NOTIFICATIONS_URI,
                        "MessageID = ?",
                        new String[]{contactItem.ContactID});
                Common.notifyNotifListeners(Common.OBJECT_DELETED, contactItem.ContactID,
                        contactItem.json,  mActivity);
                break;
        }
        // Finishing the mode makes the framework call onDestroyActionMode, which clears
        // mCurrentActionMode so the next long-press can start a new bar.
        mode.finish(); // Action picked, so close the CAB

        try {
            // This clears the highlight set on the long-pressed view. Each step has its own catch,
            // so a failure in one still lets the next run.
            if (getListView().getSelectedView() != null) {
                getListView().getSelectedView().clearFocus();
                getListView().getSelectedView().setSelected(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            getListView().setSelected(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;

    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // The menu is built once for each action mode, because onPrepareActionMode reports no
        // change. Which items appear depends on the kind string; a contact or a group also offers
        // its profile. "kind_me", or any unknown kind, gets no items, but true is still returned,
        // so the bar shows with only the title.
        final ContactItem contactItem = mContactAdapter.getItem(itemSelectedPosition);

        // The bar's title is the item's name, whatever its kind.
        mode.setTitle(contactItem.name);
        // Both contacts and groups get View Profile. Each kind then adds its own delete or leave
        // item below.
        if (contactItem.kind.equals(ContactItem.KIND_CONTACT) || contactItem.kind.equals(ContactItem.KIND_GROUP))
            menu.add(0, MENU_VIEW_PROFILE, 0, "View Profile")
                    .setIcon(R.drawable.icon_social_person)
                    .setShowAsAction(
                            MenuItem.SHOW_AS_ACTION_IF_ROOM
                                    | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        if (contactItem.kind.equals(ContactItem.KIND_CHATS)) {
            menu.add(0, MENU_DELETE_CONVERSATION, 0, "Delete Conversation")
                    .setIcon(R.drawable.delete)
                    .setShowAsAction(
                            MenuItem.SHOW_AS_ACTION_IF_ROOM
                                    | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        } else if (contactItem.kind.equals(ContactItem.KIND_CONTACT)) {
            menu.add(0, MENU_DELETE_CONTACT, 0, "Delete Contact")
                    .setIcon(R.drawable.delete)
                    .setShowAsAction(
                            MenuItem.SHOW_AS_ACTION_IF_ROOM
                                    | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        } else if (contactItem.kind.equals(ContactItem.KIND_GROUP)) {
            menu.add(0, MENU_DELETE_GROUP, 0, "Leave Group")
                    .setIcon(R.drawable.delete)
                    .setShowAsAction(
                            MenuItem.SHOW_AS_ACTION_IF_ROOM
                                    | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            // The group's stored JSON decides the wording: admins and public groups get "Manage
            // Group Members" and everyone else gets "View Group Members". Both use the same id, so
            // the action does not change.
            JSONObject json = Common.getContactJSON(
                    contactItem.ContactID, true,  mActivity);
            if (json.optString("Permission").equalsIgnoreCase("ADMIN")
                    || json.optString("Public", "N").equalsIgnoreCase("Y")) {
                menu.add(
                        0,
                        MENU_VIEW_GROUP_MEMBERS,
                        0,
                        "Manage Group Members")
                        .setIcon(R.drawable.groupmembers)
                        .setShowAsAction(
                                MenuItem.SHOW_AS_ACTION_IF_ROOM
                                        | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            } else
                menu.add(
                        0,
                        MENU_VIEW_GROUP_MEMBERS,
                        0,
                        "View Group Members")
                        .setIcon(R.drawable.groupmembers)
                        .setShowAsAction(
                                MenuItem.SHOW_AS_ACTION_IF_ROOM
                                        | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        } else if (contactItem.kind.equals(ContactItem.KIND_ME)) {
            // no actions for the own profile entry
        } else if (contactItem.kind.equals(ContactItem.KIND_NOTIF)) {
            // A notification whose buttonVisibility object contains the key "4" gets no Delete
            // Notification item. Any other notification gets one.
            if (contactItem.json.has("buttonVisibility")
                    && contactItem.json.optJSONObject("buttonVisibility").has(
                    "4")) {

            } else
                menu.add(0, MENU_DELETE_NOTIF, 0, "Delete Notification")
                        .setIcon(R.drawable.delete)
                        .setShowAsAction(
                                MenuItem.SHOW_AS_ACTION_IF_ROOM
                                        | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Cleared here, not in onActionItemClicked, so that dismissing the bar without choosing an
        // action also allows a new long-press.
        mCurrentActionMode = null;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false tells the mode that the menu built in onCreateActionMode is unchanged.
        return false;
    }

    @Override
    public boolean onLongClick(View v) {

        // Returning false leaves view long-clicks unconsumed. Row long-presses are handled by the
        // item listener in onActivityCreated.
        return false;
    }

    @Override
    public boolean updateSettingValue(final String name, final String value) {
        // Only "Timestamp" changes are handled, and only after onCreateView has built the list.
        // Every other setting is ignored.
        if (name.equals("Timestamp") && pullToRefreshListView != null)
            if (value.equals("Sync Done")) {
                // The work is posted with runOnUiThread, so the view is touched on the UI thread
                // whichever thread reports the setting.
                mActivity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        try {
                            pullToRefreshListView.onRefreshComplete();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                Common.deRegisterSettingListeners(this);
            } else {
                // Any other timestamp value is shown as the refresh header's text.
                mActivity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            pullToRefreshListView.setHeader(value);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

        // The result is false on every path, handled or not.
        return false;
    }

}
