/*
 * Exercises the licence screens reached from Settings. clickRow taps a Settings row by its title
 * resource, nextStarted waits for whatever screen the application starts next, and
 * openPurchasePage joins them to build PurchaseLicensePage from that intent. The tests check the
 * licence choices, an unpaid market purchase, a refused key and a purchase response the server
 * refuses. Before each test the page's static instance is cleared, so a page from an earlier test
 * plays no part.
 */
package mci.cnectd.billing;

import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.cyvanix.android.activity.SettingActivity;
import com.cyvanix.android.model.SettingItem;

import mci.cnectd.AppTestBase;
import mci.cnectd.R;
import mci.cnectd.Contacts.ManageLicences;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

public class PurchaseLicensePageTest extends AppTestBase {
	/**
	 * A field because the wait condition is a lambda, which cannot assign a local variable.
	 */
	private Intent started;

	@Before
	public void noPurchasePageShowing() {
		PurchaseLicensePage.setThisInstance(null);
	}

	/** Clicks the Settings row with this title, as a user taps it. */
	private static void clickRow(SettingActivity settings, int title) {
		ListView rows = (ListView) settings.findViewById(R.id.setting_list);
		// Only enabled rows are compared by title resource; every match is clicked, and with none
		// nothing starts and nextStarted keeps waiting.
		for (int i = 0; i < rows.getCount(); i++)
			if (rows.getAdapter().isEnabled(i) && ((SettingItem) rows.getItemAtPosition(i)).title == title)
				rows.performItemClick(null, i, i);
	}

	/** Waits for the next screen the app starts (from any context or thread). */
	private Intent nextStarted() throws Exception {
		waitFor(() -> (started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		return started;
	}

	private PurchaseLicensePage openPurchasePage(int row) throws Exception {
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		clickRow(settings, row);
		Intent page = nextStarted();
		// Each row tested reaches the purchase page through this action.
		assertEquals("mci.cnectd.PURCHASELICENSEPAGE", page.getAction());
		return Robolectric.buildActivity(PurchaseLicensePage.class, page).setup().get();
	}

	@Test
	public void manageLicencesListsNoneFromTheServer() throws Exception {
		newUser("Lee");
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		clickRow(settings, R.string.label_account_manager);
		ManageLicences licences = Robolectric.buildActivity(ManageLicences.class, nextStarted()).setup().get();
		// the header row only
		assertEquals(1, ((ListView) licences.findViewById(R.id.list)).getCount());
	}

	@Test
	public void purchaseThroughTheMarketEndsUnpaid() throws Exception {
		newUser("Pat");
		PurchaseLicensePage page = openPurchasePage(R.string.label_account_purchase);
		RadioGroup types = (RadioGroup) page.findViewById(R.id.licenseChoice);
		// The page offers exactly the one-year and one-month choices, in that order.
		assertEquals(2, types.getChildCount());
		assertEquals("One year", ((RadioButton) types.getChildAt(0)).getText().toString());
		assertEquals("One month", ((RadioButton) types.getChildAt(1)).getText().toString());
		page.findViewById(R.id.purchase).performClick();
		// Runs the work the click posted before checking that the page stays and no LicenseKey is
		// stored.
		ShadowLooper.idleMainLooper();
		assertFalse(page.isFinishing());
		assertNull(prefs().getString("LicenseKey", null));
	}

	@Test
	public void syncWithoutLicenceOpensThePurchasePage() throws Exception {
		newUser("Sam");
		PurchaseLicensePage page = openPurchasePage(R.string.label_sync);
		// The default of true means only an explicit false passes.
		assertFalse(page.getIntent().getBooleanExtra("Expired", true));
		assertEquals(2, ((RadioGroup) page.findViewById(R.id.licenseChoice)).getChildCount());
	}

	@Test
	public void redeemShowsTheServersRefusal() throws Exception {
		newUser("Rae");
		PurchaseLicensePage page = openPurchasePage(R.string.label_account_purchase);
		((EditText) page.findViewById(R.id.licensecode)).setText("KEY-1");
		page.findViewById(R.id.redeem).performClick();
		// The refusal comes back in an alert dialog, so the test waits until one exists.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("The License Key you have entered does not exist!", Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(page.isFinishing());
	}

	@Test
	public void aPurchaseTheServerRefusesGivesNoLicence() throws Exception {
		newUser("Max");
		PurchaseLicensePage page = openPurchasePage(R.string.label_account_purchase);
		// Reports a purchased one-month licence as the billing response would; the server refuses
		// it, so an alert shows and an e-mail chooser opens.
		ResponseHandler.purchaseResponse(Consts.PurchaseState.PURCHASED, "licence_month", 1, System.currentTimeMillis(), "payload");
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("Could not get a new license! Please send the following email to Vellum support.", Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The chooser starts the e-mail the alert asks the user to send.
		assertEquals(Intent.ACTION_CHOOSER, nextStarted().getAction());
		assertFalse(page.isFinishing());
	}
}
