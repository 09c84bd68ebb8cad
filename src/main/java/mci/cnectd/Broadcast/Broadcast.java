/*
 * Lists the user's contacts as a multiple-choice list whose rows match the contacts field one to
 * one, then acts on each picked ID. Text goes out in one background task that loops over the IDs.
 * An image goes through the gallery picker, then one SendMessageImageBackgroundTask per ID. A
 * group invite is one InviteToGroupBackgroundTask per ID. All these tasks share TaskType, so their
 * progress dialogs are hidden in onPause and shown again in onResume.
 */
package mci.cnectd.Broadcast;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.WazaBe.HoloEverywhere.HoloAlertDialogBuilder;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.cyvanix.android.model.ContactItem;
import com.cyvanix.android.utils.Common;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.Vector;

import mci.cnectd.R;
import mci.cnectd.BackgroundTasks.BackgroundTask;
import mci.cnectd.BackgroundTasks.BackgroundTasks;
import mci.cnectd.BackgroundTasks.InviteToGroupBackgroundTask;
import mci.cnectd.BackgroundTasks.SendMessageImageBackgroundTask;
import mci.cnectd.remote.ConnectionManager;
import mci.cnectd.remote.RemoteResult;

/**
 * Picker of the user's contacts (action mci.cnectd.BROADCAST). With the extras InviteContacts=true
 * and GroupID it invites the picked contacts to that group; otherwise it sends one text message or
 * one gallery image to each picked contact.
 */
public class Broadcast extends SherlockActivity implements View.OnClickListener {

	/**
	 * The key that groups this screen's tasks in BackgroundTasks, so their dialogs can be hidden
	 * and redisplayed together.
	 */
	static final String TaskType = "Broadcast";
	/**
	 * The server maps every MessageType other than IMAGE and LOCATION to a text message.
	 */
	private static final String TEXT_MESSAGE_TYPE = "TEXT";

	/**
	 * Kept in the same order as the list rows, so the check state of row i selects
	 * contacts.get(i).
	 */
	private final ArrayList<ContactItem> contacts = new ArrayList<ContactItem>();
	private ListView mListView;
	private EditText mMessageEdit;
	/**
	 * Set only when inviting to a group.
	 */
	private String GroupID;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.setTheme(R.style.CustomTheme);
		super.onCreate(savedInstanceState);
		// GroupID is read only when InviteContacts is true; a GroupID extra on its own leaves the
		// screen in sending mode.
		if (getIntent().getBooleanExtra("InviteContacts", false)) GroupID = getIntent().getStringExtra("GroupID");

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// The title, like the buttons further down, is chosen once here from whether GroupID was
		// set.
		getSupportActionBar().setTitle(GroupID != null ? R.string.broadcast_invite_title : R.string.broadcast_title);
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_black));
		setContentView(R.layout.activity_broadcast);

		ArrayList<String> names = new ArrayList<String>();
		Vector<ContactItem> all = Common.getContactsList(this);
		// Holding the Vector's monitor blocks its synchronized mutators while the list is copied,
		// so other threads using them cannot invalidate the iterator.
		synchronized (all) {
			for (ContactItem item : all) {
				// Only entries of kind KIND_CONTACT are listed; any other kind never gets a row or
				// an index.
				if (ContactItem.KIND_CONTACT.equals(item.kind)) {
					contacts.add(item);
					names.add(item.name);
				}
			}
		}
		mListView = (ListView) findViewById(R.id.broadcast_list);
		mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		mListView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, names));

		mMessageEdit = (EditText) findViewById(R.id.broadcast_message);
		Button send = (Button) findViewById(R.id.broadcast_send);
		Button image = (Button) findViewById(R.id.broadcast_image);
		send.setOnClickListener(this);
		image.setOnClickListener(this);
		// Invite mode hides the text field and the image button, so only the send button,
		// relabelled, stays active.
		if (GroupID != null) {
			mMessageEdit.setVisibility(View.GONE);
			image.setVisibility(View.GONE);
			send.setText(R.string.broadcast_invite);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		BackgroundTasks.RedisplayAllProgressDialogs(this, TaskType);
	}

	@Override
	protected void onPause() {
		super.onPause();
		BackgroundTasks.DismissAllProgressDialogs(this, TaskType);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) finish();
		return super.onOptionsItemSelected(item);
	}

	private List<String> getPickedContactIDs() {
		List<String> ids = new ArrayList<String>();
		SparseBooleanArray checked = mListView.getCheckedItemPositions();
		// Loops over contacts.size() and calls get(i), because the SparseBooleanArray returns
		// false for positions it never stored and can also hold unticked rows as false.
		for (int i = 0; i < contacts.size(); i++) {
			if (checked.get(i)) ids.add(contacts.get(i).ContactID);
		}
		return ids;
	}

	@Override
	public void onClick(View v) {
		final List<String> ids = getPickedContactIDs();
		// Checked first, so the gallery is not opened when nobody is picked.
		if (ids.isEmpty()) {
			Toast.makeText(this, R.string.broadcast_pick_contacts, Toast.LENGTH_SHORT).show();
			return;
		}
		if (v.getId() == R.id.broadcast_image) {
			Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
			photoPickerIntent.setType("image/*");
			// ids is not kept: onActivityResult reads the picked rows again when the image comes
			// back, so request code 1 must match there.
			startActivityForResult(photoPickerIntent, 1);
		} else if (GroupID != null) {
			// One task per contact, so each invite succeeds or fails on its own.
			for (String id : ids) {
				BackgroundTasks.SubmitTask(new InviteToGroupBackgroundTask(id, GroupID, getApplicationContext()), TaskType, this);
			}
			// The ticks are cleared and the rows redrawn right after submitting, and the screen
			// stays open for more invites.
			mListView.clearChoices();
			((ArrayAdapter<?>) mListView.getAdapter()).notifyDataSetChanged();
		} else {
			final String message = mMessageEdit.getText().toString();
			// Whitespace-only text is refused, but the untrimmed text is what gets sent.
			if (message.trim().length() == 0) {
				Toast.makeText(this, "Please input message!", Toast.LENGTH_SHORT).show();
				return;
			}
			BackgroundTasks.SubmitTask(new BackgroundTask<RemoteResult>() {
				@Override
				public RemoteResult doAction() {
					// The last failure is reported; the other contacts are still sent to.
					RemoteResult result = new RemoteResult(true, null);
					for (String id : ids) {
						// Each contact's copy gets a fresh random UUID, so the copies count as
						// separate messages.
						RemoteResult sent = ConnectionManager.SendMessage(Broadcast.this, id, message, TEXT_MESSAGE_TYPE, false,
								UUID.randomUUID().toString());
						// With three IDs where only the second send fails, the second result is
						// returned. If every send succeeds, the initial success with a null
						// message is returned and the screen closes.
						if (!sent.Success) result = sent;
					}
					return result;
				}

				@Override
				public boolean hasProgressDialog() {
					return true;
				}

				@Override
				public boolean isCancelable() {
					return false;
				}

				@Override
				public String getDialogMessage() {
					return "Sending Broadcast. Please wait...";
				}

				@Override
				public void onSuccess(final RemoteResult result, final Activity activity) {
					// Both outcomes touch the activity's windows, so they are posted to the UI
					// thread.
					activity.runOnUiThread(new Runnable() {
						public void run() {
							if (result.Success) {
								activity.finish();
								return;
							}
							HoloAlertDialogBuilder builder = new HoloAlertDialogBuilder(activity);
							// The dialog shows only the server's message from the failed send that
							// was kept.
							builder.setMessage(result.ResultMessage).setCancelable(true).setTitle("Send Message Error");
							Dialog alert = builder.create();
							alert.show();
						}
					});
				}

				// This path shows nothing to the user.
				@Override
				public void onFail(Activity activity) {
				}

				@Override
				public void onCancel() {
				}

				@Override
				public String getDisplayName() {
					return "Sending Broadcast...";
				}
			}, TaskType, this);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled picks and results without a URI do nothing. GroupID plays no part here because
		// the image button is hidden in invite mode.
		if (requestCode == 1 && resultCode == RESULT_OK && data != null && data.getData() != null) {
			// SendMessageImageBackgroundTask shows its progress dialog for a Broadcast and finishes
			// it after a successful send.
			for (String id : getPickedContactIDs()) {
				// One upload per picked contact, each with its own UUID and the same image URI.
				BackgroundTasks.SubmitTask(new SendMessageImageBackgroundTask(this, id, true, false, UUID.randomUUID().toString(),
						data.getData()), TaskType, this);
			}
		}
	}
}
