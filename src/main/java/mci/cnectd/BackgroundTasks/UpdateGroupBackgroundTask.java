/*
 * Reuses the contact update flow for a group. The group ID travels in the inherited ContactID
 * field, and what is set to "Group", so texts read for example "Updating Group. Please wait...".
 */
package mci.cnectd.BackgroundTasks;

import mci.cnectd.Profile.ProfileEditable;
import mci.cnectd.remote.ConnectionManager;
import mci.cnectd.remote.RemoteResult;

/**
 * Sends a group's new fields (Params[i] = Values[i]). On success the edit screen closes; on
 * failure it stays open and shows the error.
 */
public class UpdateGroupBackgroundTask extends UpdateContactBackgroundTask {
	public UpdateGroupBackgroundTask(ProfileEditable AppContext, String GroupID, String[] Params, String[] Values) {
		super(AppContext, GroupID, Params, Values);
		// Set after super returns; this is enough because the texts are read only once the task
		// runs.
		what = "Group";
	}

	@Override
	public RemoteResult doAction() {
		return ConnectionManager.UpdateGroup(AppContext, ContactID, Params, Values);
	}
}
