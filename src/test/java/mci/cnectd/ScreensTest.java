/*
 * Checks that each screen can be reached and created. opens resolves an intent through the package
 * manager as startActivity would, asserts it lands on the expected class, builds that activity
 * with Robolectric and asserts a view it uses exists. everyScreenOpens gives each screen the
 * action and extras it reads, with an account from newUser for the profile screens.
 */
package mci.cnectd;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;

import com.cyvanix.android.activity.AddContactsPageActivity;
import com.cyvanix.android.activity.FBActivity;
import com.cyvanix.android.activity.SettingActivity;
import com.cyvanix.android.activity.TutorialActivity;

import mci.cnectd.ContactList.FacebookInviteList;
import mci.cnectd.ContactList.GroupContactList;
import mci.cnectd.ContactList.NotifsAndSoundsContactList;
import mci.cnectd.ContactList.SearchContactList;
import mci.cnectd.Contacts.ManageLicences;
import mci.cnectd.Profile.ProfileEditable;
import mci.cnectd.Profile.ProfileViewable;
import mci.cnectd.billing.PurchaseLicensePage;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Each screen is reached the way the code starts it, and inflates with the views it looks up. */
public class ScreensTest extends AppTestBase {
	private void opens(Intent intent, Class<? extends Activity> screen, int viewId) {
		// as startActivity does, a content URI's type comes from the provider
		if (intent.getData() != null) intent.setDataAndType(intent.getData(), intent.resolveType(context));
		// A null target means no manifest entry matches; the assert message is then the intent's
		// text.
		ComponentName target = intent.resolveActivity(context.getPackageManager());
		assertNotNull(intent.toString(), target);
		assertEquals(screen.getName(), target.getClassName());
		// Setting the component pins the resolved class, so the activity gets the intent the
		// system would deliver.
		Activity a = Robolectric.buildActivity(screen, intent.setComponent(target)).setup().get();
		assertNotNull(screen.getSimpleName(), a.findViewById(viewId));
	}

	@Test
	public void everyScreenOpens() {
		User u = newUser("Screens");
		// The same contact URI serves VIEW and EDIT; its provider type lets filters that name a
		// MIME type match, and the action tells the two profile screens apart.
		Uri contact = Uri.parse("content://mci.cnectd/contacts/0");
		opens(new Intent(context, SettingActivity.class), SettingActivity.class, R.id.setting_list);
		opens(new Intent(context, AddContactsPageActivity.class), AddContactsPageActivity.class, R.id.setting_list);
		opens(new Intent(context, FBActivity.class), FBActivity.class, R.id.buttonLoginLogout);
		opens(new Intent(context, TutorialActivity.class).putExtra("IDImageList", new int[]{R.drawable.tutorial_page1}),
				TutorialActivity.class, R.id.tutorial_flipper_view);
		opens(new Intent("mci.cyvanix.SEARCHLICENCES").putExtra("json", "[]"), ManageLicences.class, R.id.list);
		opens(new Intent("mci.cnectd.PURCHASELICENSEPAGE").putExtra("AvailableLicenses", "[]"), PurchaseLicensePage.class, R.id.purchase);
		opens(new Intent("mci.cnectd.NOTIFSANDSOUNDSCONTACTLIST"), NotifsAndSoundsContactList.class, R.id.gstogglebutton);
		opens(new Intent("mci.cnectd.SEARCHCONTACTLIST").putExtra("json", "{\"Contacts\":[]}").putExtra("SearchType", 3),
				SearchContactList.class, R.id.list);
		opens(new Intent("mci.cnectd.GROUPCONTACTLIST").putExtra("ContactIDGroup", "1g"), GroupContactList.class, R.id.list);
		opens(new Intent("mci.cnectd.LISTINVITEFACEBOOKFRIENDS"), FacebookInviteList.class, R.id.list);
		opens(new Intent(Intent.ACTION_VIEW, contact).putExtra("ContactID", u.id), ProfileViewable.class, R.id.DisplayName);
		opens(new Intent(Intent.ACTION_EDIT, contact).putExtra("ContactID", u.id), ProfileEditable.class, R.id.DisplayName);
	}
}
