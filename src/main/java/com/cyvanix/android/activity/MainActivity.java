package com.cyvanix.android.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.WazaBe.HoloEverywhere.HoloAlertDialogBuilder;
import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.cyvanix.android.fragment.ContactFragmentList;
import com.cyvanix.android.impl.OnContactItemClickListener;
import com.cyvanix.android.model.ContactItem;
import com.cyvanix.android.utils.Common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mci.cnectd.BackgroundTasks.BackgroundTask;
import mci.cnectd.BackgroundTasks.BackgroundTasks;
import mci.cnectd.BackgroundTasks.EncryptionBackgroundTask;
import mci.cnectd.BackgroundTasks.GenericPostBackgroundTask;
import mci.cnectd.BackgroundTasks.RequestProfileBackgroundTask;
import mci.cnectd.BackgroundTasks.RespondGroupSystemMessageBackgroundTask;
import mci.cnectd.BackgroundTasks.RespondSystemMessageBackgroundTask;
import mci.cnectd.PushService.PushService;
import mci.cnectd.R;
import mci.cnectd.Register.Register;
import mci.cnectd.db.CyvanixDataProvider;
import mci.cnectd.listenerInterfaces.ContactChangeListener;
import mci.cnectd.listenerInterfaces.GroupChangeListener;
import mci.cnectd.listenerInterfaces.MessageChangeListener;
import mci.cnectd.listenerInterfaces.NotificationChangeListener;
import mci.cnectd.remote.ConnectionManager;
import mci.cnectd.remote.RemoteResult;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The start screen: chats, contacts and groups as three tabs of ContactFragmentList. Without a
 * stored UserID and Password it sends the user to Register. Taps on list items open the
 * conversation, the own profile or the actions of a notification; the menu opens the screens
 * that nothing else starts. The search field in the action bar filters the shown tab.
 */
public class MainActivity extends SherlockFragmentActivity implements OnContactItemClickListener,
        ContactChangeListener, GroupChangeListener, NotificationChangeListener, MessageChangeListener {
    static final String TaskType = "MainActivity";
    private static MainActivity instance;
    private boolean resumed;
    private EditText search;

    public static MainActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.CustomTheme);
        super.onCreate(savedInstanceState);
        SharedPreferences settings = getSharedPreferences("cyvanix", MODE_PRIVATE);
        if (settings.getString("UserID", null) == null || settings.getString("Password", null) == null) {
            startActivity(new Intent(this, Register.class));
            finish();
            return;
        }
        instance = this;
        ActionBar bar = getSupportActionBar();
        bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        int[] titles = {R.string.tab_chats, R.string.tab_contacts, R.string.tab_groups};
        for (int i = 0; i < titles.length; i++) {
            bar.addTab(bar.newTab().setText(titles[i]).setTabListener(new TabListener(i)));
        }
        search = new EditText(this);
        search.setHint(R.string.search);
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            public void afterTextChanged(Editable s) {
                ((ContactFragmentList) getSupportFragmentManager().findFragmentByTag("tab" + getSupportActionBar()
                        .getSelectedNavigationIndex())).mContactAdapter.filterResults(s.toString());
            }
        });
        bar.setCustomView(search);
        bar.setDisplayShowCustomEnabled(true);
        Common.registerContactListeners(this);
        Common.registerGroupListeners(this);
        Common.registerNotifListeners(this);
        Common.registerMessageListener(this);
        // tab 0's add is still pending; done first, so that openTab's switch detaches it
        getSupportFragmentManager().executePendingTransactions();
        openTab(getIntent());
        ConnectionManager.doSync(getApplicationContext(), false, true);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        openTab(intent);
    }

    /** OpenTab is a tab index, or a notification id that is _NOTIF_TO_PAGE_OFFSET above one. */
    private void openTab(Intent intent) {
        int tab = intent.getIntExtra("OpenTab", Common.TYPE_CHATS);
        if (tab >= Common._NOTIF_TO_PAGE_OFFSET) tab -= Common._NOTIF_TO_PAGE_OFFSET;
        if (tab >= 0 && tab < getSupportActionBar().getTabCount())
            getSupportActionBar().setSelectedNavigationItem(tab);
    }

    private class TabListener implements ActionBar.TabListener {
        private final String tag;
        private final int kind;

        TabListener(int kind) {
            this.kind = kind;
            this.tag = "tab" + kind;
        }

        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
            Fragment f = getSupportFragmentManager().findFragmentByTag(tag);
            if (f == null) ft.add(android.R.id.content, ContactFragmentList.newInstance(kind), tag);
            else ft.attach(f);
        }

        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
            Fragment f = getSupportFragmentManager().findFragmentByTag(tag);
            if (f != null) ft.detach(f);
        }

        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    protected void onPause() {
        resumed = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        Common.deRegisterContactListeners(this);
        Common.deRegisterGroupListeners(this);
        Common.deRegisterNotifListeners(this);
        Common.deRegisterMessageListener(this);
        if (instance == this) instance = null;
        super.onDestroy();
    }

    /** The search field's text; a tab applies it each time it is shown. */
    public String searchText() {
        return search.getText().toString();
    }

    /** Reloads every tab from the database. Safe to call from any thread. */
    public void requeryAll() {
        runOnUiThread(new Runnable() {
            public void run() {
                Common.clearCache();
                reloadTabs();
            }
        });
    }

    private void reloadTabs() {
        for (int i = 0; i < 3; i++) {
            ContactFragmentList f = (ContactFragmentList) getSupportFragmentManager().findFragmentByTag("tab" + i);
            if (f != null) f.reloadData();
        }
    }

    /** Common has already changed its lists; the tabs only redraw. True while this screen shows. */
    private boolean changed() {
        runOnUiThread(new Runnable() {
            public void run() {
                reloadTabs();
            }
        });
        return resumed;
    }

    public boolean newContact(String contactId, JSONObject json) { return changed(); }
    public boolean updateContact(String contactId, JSONObject json) { return changed(); }
    public boolean deleteContact(String contactId, JSONObject json) { return changed(); }
    public boolean newGroup(String groupId, JSONObject json) { return changed(); }
    public boolean updateGroup(String groupId, JSONObject json) { return changed(); }
    public boolean deleteGroup(String groupId, JSONObject json) { return changed(); }
    public boolean newNotification(String id, JSONObject json, int type) { return changed(); }
    public boolean updateNotification(String id, JSONObject json, int type) { return changed(); }
    public boolean deleteNotification(String id, JSONObject json, int type) { return changed(); }
    // false: the message is not shown here, so Common still posts its notification
    public boolean newMessage(String id, boolean isGroup, String contactId, JSONObject json) { changed(); return false; }
    public boolean updateMessage(String id, boolean isGroup, String contactId, JSONObject json) { changed(); return false; }
    public boolean deleteMessage(String id, boolean isGroup, String contactId, JSONObject json) { changed(); return false; }

    public void onContactItemClick(String Tag, int position, ContactItem item) {
        if (ContactItem.KIND_CHATS.equals(Tag) || ContactItem.KIND_CONTACT.equals(Tag)
                || ContactItem.KIND_GROUP.equals(Tag)) {
            Intent i = new Intent(this, ConversationActivity.class);
            i.putExtra("ContactID", item.ContactID);
            startActivity(i);
        } else if (ContactItem.KIND_ME.equals(Tag)) {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("content://mci.cnectd/contacts/0"));
            i.putExtra("ContactID", item.ContactID);
            startActivity(i);
        } else if (ContactItem.KIND_NOTIF.equals(Tag) && item.json != null) {
            showNotificationActions(item);
        }
    }

    public void onContactItemLongClick(String Tag, int position, ContactItem item) {
    }

    private static final String ACCEPT = "Accept", REJECT = "Reject", VIEW_PROFILE = "View Profile",
            POST = "Post", CLEAR = "Clear Notification";

    /**
     * The actions of a notification: accept or reject a contact request (104), a join request to
     * my group (111) or a group invite (115), view the requester, an announcement's post button,
     * and clearing the notification. A notice that a contact has removed me (108 to me) removes
     * that contact here when touched.
     */
    private void showNotificationActions(final ContactItem item) {
        final JSONObject json = item.json;
        final String messageID = item.ContactID;
        final int type = json.optInt("MessageType", -1);
        final String from = json.optString("FromUser"), to = json.optString("ToContact");
        String userID = getSharedPreferences("cyvanix", MODE_PRIVATE).getString("UserID", "");
        final List<String> items = new ArrayList<String>();
        boolean incoming = !from.equals(userID);
        if (type == 108 && to.equals(userID)) {
            Common.clearConversation(this, from);
            getContentResolver().delete(CyvanixDataProvider.CONTACTS_URI, "ContactID = ?", new String[]{from});
            Common.notifyContactListeners(Common.OBJECT_DELETED, from, null, this);
            clearNotification(messageID, json);
            return;
        }
        if ((type == 104 || type == 111 || type == 115) && incoming) {
            items.add(ACCEPT);
            items.add(REJECT);
        }
        if ((type == 104 || type == 111) && incoming) items.add(VIEW_PROFILE);
        JSONObject buttons = json.optJSONObject("buttonVisibility");
        if (buttons != null && buttons.has("3") && json.has("link")) items.add(POST);
        if (buttons == null || !buttons.has("4")) items.add(CLEAR);
        final String[] itemsArr = items.toArray(new String[0]);
        HoloAlertDialogBuilder builder = new HoloAlertDialogBuilder(this);
        builder.setTitle(item.name);
        builder.setItems(itemsArr, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String selected = itemsArr[which];
                boolean accept = ACCEPT.equals(selected);
                if (accept || REJECT.equals(selected)) {
                    if (type == 111) {
                        BackgroundTasks.SubmitTask(new RespondGroupSystemMessageBackgroundTask(messageID, from, to, type, accept, getApplicationContext()) {
                            public void onSuccess(RemoteResult result, Activity activity) { responded(result, activity, MessageID); }
                            public String getDisplayName() { return "Responding..."; }
                        }, TaskType, MainActivity.this);
                    } else {
                        BackgroundTasks.SubmitTask(new RespondSystemMessageBackgroundTask(messageID, from, type, accept, getApplicationContext()) {
                            public void onSuccess(RemoteResult result, Activity activity) { responded(result, activity, MessageID); }
                            public String getDisplayName() { return "Responding..."; }
                        }, TaskType, MainActivity.this);
                    }
                } else if (VIEW_PROFILE.equals(selected)) {
                    BackgroundTasks.SubmitTask(new RequestProfileBackgroundTask(messageID, from, false, getApplicationContext()) {
                        public void onSuccess(RemoteResult result, Activity activity) {
                            if (result == null || !result.Success) {
                                onFail(activity);
                                return;
                            }
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("content://mci.cnectd/contacts/0"));
                            i.putExtra("ContactID", from);
                            i.putExtra("JSON", result.ResultMessage);
                            activity.startActivity(i);
                        }
                        public String getDisplayName() { return "Fetching profile..."; }
                    }, TaskType, MainActivity.this);
                } else if (POST.equals(selected)) {
                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    JSONArray names = json.optJSONArray("params");
                    for (int i = 0; names != null && i < names.length(); i++) {
                        params.add(new BasicNameValuePair(names.optString(i),
                                Common.getValueForMappedParam(names.optString(i), MainActivity.this)));
                    }
                    BackgroundTasks.SubmitTask(new GenericPostBackgroundTask(MainActivity.this, json.optString("link"), params, messageID) {
                        public String getDisplayName() { return "Posting..."; }
                    }, TaskType, MainActivity.this);
                } else if (CLEAR.equals(selected)) {
                    clearNotification(messageID, json);
                }
            }
        });
        builder.setCancelable(true);
        builder.create().show();
    }

    private void clearNotification(String messageID, JSONObject json) {
        getContentResolver().delete(CyvanixDataProvider.NOTIFICATIONS_URI, "MessageID = ?", new String[]{messageID});
        Common.notifyNotifListeners(Common.OBJECT_DELETED, messageID, json, this);
    }

    /** After an answer to a request: the notification goes, and the lists show the new state. */
    private void responded(final RemoteResult result, Activity activity, String messageID) {
        if (result == null || !result.Success) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(MainActivity.this, result == null ? "Request failed." : result.ResultMessage, Toast.LENGTH_LONG).show();
                }
            });
            return;
        }
        getContentResolver().delete(CyvanixDataProvider.NOTIFICATIONS_URI, "MessageID = ?", new String[]{messageID});
        requeryAll();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, R.id.menu_add_contacts, 0, R.string.menu_add_contacts);
        menu.add(0, R.id.menu_create_group, 0, R.string.menu_create_group);
        menu.add(0, R.id.menu_settings, 0, R.string.menu_settings);
        // titled in onPrepareOptionsMenu, by whether a key is stored
        menu.add(0, R.id.menu_encryption, 0, R.string.menu_encryption_on);
        menu.add(0, R.id.menu_chat_rooms, 0, R.string.menu_chat_rooms);
        menu.add(0, R.id.menu_tutorial, 0, R.string.menu_tutorial);
        menu.add(0, R.id.menu_broadcast, 0, R.string.broadcast_title);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.menu_encryption).setTitle(PushService.getEncryptKey(this) == null
                ? R.string.menu_encryption_on : R.string.menu_encryption_off);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_add_contacts:
                new Thread() {
                    public void run() {
                        Intent i = new Intent(MainActivity.this, AddContactsPageActivity.class);
                        JSONArray communities = ConnectionManager.ListCommunitesAndPermissions(getApplicationContext());
                        if (communities != null) i.putExtra("CommunitiesArr", communities.toString());
                        startActivity(i);
                    }
                }.start();
                return true;
            case R.id.menu_create_group:
                createGroup();
                return true;
            case R.id.menu_settings:
                startActivity(new Intent(this, SettingActivity.class));
                return true;
            case R.id.menu_encryption:
                BackgroundTasks.SubmitTask(new EncryptionBackgroundTask(PushService.getEncryptKey(this) != null, this),
                        TaskType, this);
                return true;
            case R.id.menu_chat_rooms:
                Intent irc = new Intent(this, IRCActivity.class);
                irc.putExtra("Server", getString(R.string.irc_server));
                irc.putExtra("Room", getString(R.string.irc_room));
                irc.putStringArrayListExtra("AvailableRooms",
                        new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.irc_rooms))));
                startActivity(irc);
                return true;
            case R.id.menu_tutorial:
                TypedArray images = getResources().obtainTypedArray(R.array.tutorial_images);
                int[] ids = new int[images.length()];
                for (int i = 0; i < ids.length; i++) ids[i] = images.getResourceId(i, 0);
                images.recycle();
                Intent tutorial = new Intent(this, TutorialActivity.class);
                tutorial.putExtra("IDImageList", ids);
                startActivity(tutorial);
                return true;
            case R.id.menu_broadcast:
                startActivity(new Intent("mci.cnectd.BROADCAST"));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Asks for the group's name and whether it is public, then creates it on the server. */
    private void createGroup() {
        final View view = getLayoutInflater().inflate(R.layout.creategroupdialog, null);
        HoloAlertDialogBuilder builder = new HoloAlertDialogBuilder(this);
        builder.setTitle(R.string.menu_create_group).setView(view).setCancelable(true);
        builder.setPositiveButton("Create", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                final String name = ((EditText) view.findViewById(R.id.group_name)).getText().toString().trim();
                final boolean isPublic = ((CheckBox) view.findViewById(R.id.group_public)).isChecked();
                if (name.length() == 0 || name.length() > 75) {
                    Toast.makeText(MainActivity.this, "A group name needs 1 to 75 characters.", Toast.LENGTH_LONG).show();
                    return;
                }
                BackgroundTasks.SubmitTask(new BackgroundTask<RemoteResult>() {
                    public RemoteResult doAction() { return ConnectionManager.CreateGroup(getApplicationContext(), name, "", isPublic); }
                    public boolean hasProgressDialog() { return true; }
                    public boolean isCancelable() { return false; }
                    public String getDialogMessage() { return "Creating group. Please wait..."; }
                    public void onSuccess(final RemoteResult result, final Activity activity) {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(activity, result.Success ? "Group created." : result.ResultMessage, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    public void onFail(Activity activity) { }
                    public void onCancel() { }
                    public String getDisplayName() { return "Creating group..."; }
                }, TaskType, MainActivity.this);
            }
        });
        builder.setNegativeButton("Cancel", null);
        builder.create().show();
    }
}
