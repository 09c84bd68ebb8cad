/*
 * Walks the app once from a new install to its main tabs, capturing each step with screen, which
 * draws the decor view into a PNG and collects visible texts through the recursive texts walk. The
 * field n numbers captures in call order, so the files sort as the screens appeared. Order
 * matters: Register must finish before its MAIN intent is read, and the contact list, background
 * tasks and sync must all settle before the main screen is captured.
 */
package mci.cnectd;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.cyvanix.android.activity.MainActivity;
import com.cyvanix.android.fragment.ContactFragmentList;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import mci.cnectd.BackgroundTasks.BackgroundTasks;
import mci.cnectd.Register.Register;
import mci.cnectd.billing.PurchaseLicensePage;
import mci.cnectd.remote.ConnectionManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The start command (README): `mvn -B test -Dtest=StartApp`. Against the stub server it launches
 * the app as a user would: the main screen sends a new user to Register, where the sign-up form is
 * filled and sent; after the first sync the main screen shows its tabs. What each screen shows is
 * written to target/screens/ as NN-name.png and NN-name.txt (its visible texts). The pictures need
 * Robolectric's native graphics (-Drobolectric.graphicsMode=NATIVE), which it has for x86-64 Linux
 * but not for Arm Linux; there the PNGs stay blank and the texts tell what shows.
 */
@Config(qualifiers = "w400dp-h720dp-hdpi")
public class StartApp extends AppTestBase {
	private final File dir = new File("target/screens");
	/**
	 * Counts captures; the six calls give 01-register up to 06-licence.
	 */
	private int n;

	@Test
	public void start() throws Exception {
		dir.mkdirs();
		MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
		// With no user, the first MainActivity starts Register, which is built from that intent.
		Register reg = Robolectric.buildActivity(Register.class, shadowOf(first).getNextStartedActivity()).setup().get();
		screen(reg, "register");
		type(reg, R.id.register_full_name, "Sam Start");
		// The timestamp makes each run's address new, so the sign-up is not refused as already
		// registered.
		type(reg, R.id.register_email, "sam" + System.currentTimeMillis() + "@example.org");
		type(reg, R.id.register_password, "secret");
		screen(reg, "signup-filled");
		reg.findViewById(R.id.register_signup).performClick();
		waitFor(reg::isFinishing);
		// Skips started screens until the MAIN one; if none comes, next turns null and the loop
		// throws.
		Intent next = shadowOf(reg).getNextStartedActivity();
		while (!"mci.cyvanix.MAIN".equals(next.getAction())) next = shadowOf(reg).getNextStartedActivity();
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, next).setup();
		MainActivity main = c.get();
		waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("tab1") != null);
		ContactFragmentList contacts = (ContactFragmentList) main.getSupportFragmentManager().findFragmentByTag("tab1");
		// Waiting also for an empty task list and an ended sync lets the capture show a settled
		// screen.
		waitFor(() -> contacts.mContactAdapter.getCount() > 1 && BackgroundTasks.getBackgroundTaskList().isEmpty() && !ConnectionManager.AlreadySyncing);
		screen(main, "contacts");
		for (int tab : new int[]{0, 2}) {
			// newIntent redelivers to the same activity, switching tabs by OpenTab so captures 04
			// and 05 show chats and groups.
			c.newIntent(new Intent("mci.cnectd.MAIN").putExtra("OpenTab", tab));
			screen(main, tab == 0 ? "chats" : "groups");
		}
		// the stub server grants no licence, so the sync also opens the licence page over the tabs
		Intent licence = shadowOf(main).getNextStartedActivity();
		while (!"mci.cnectd.PURCHASELICENSEPAGE".equals(licence.getAction())) licence = shadowOf(main).getNextStartedActivity();
		screen(Robolectric.buildActivity(PurchaseLicensePage.class, licence).setup().get(), "licence");
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Draws the window into NN-name.png and writes its visible texts to NN-name.txt. */
	private void screen(Activity a, String name) throws Exception {
		waitFor(() -> true);
		View v = a.getWindow().getDecorView();
		// The qualifiers give a 400dp by 720dp screen at hdpi, 1.5 px per dp, so the bitmap is
		// about 600 by 1080 pixels.
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		// The counter is raised first, so the third capture, "contacts", becomes 03-contacts.
		String base = String.format("%02d-%s", ++n, name);
		try (FileOutputStream out = new FileOutputStream(new File(dir, base + ".png"))) {
			// compress returns false on a failed write; PNG is lossless, so the quality of 100
			// does not change it.
			assertTrue(b.compress(Bitmap.CompressFormat.PNG, 100, out));
		}
		StringBuilder t = new StringBuilder();
		texts(v, t);
		Files.writeString(new File(dir, base + ".txt").toPath(), t);
	}

	private static void texts(View v, StringBuilder t) {
		// Returning before the recursion also skips every child of a hidden or off-screen view.
		if (!v.isShown() || !v.getGlobalVisibleRect(new Rect())) return;
		if (v instanceof TextView) {
			TextView tv = (TextView) v;
			// An empty field shows its hint; otherwise the transformation is applied, so a
			// password field yields its dots rather than the typed text.
			CharSequence s = tv.getText().length() == 0 ? tv.getHint() : tv.getTransformationMethod() == null
					? tv.getText() : tv.getTransformationMethod().getTransformation(tv.getText(), tv);
			if (s != null && s.length() > 0) t.append(s).append('\n');
		}
		// Depth-first in child order, so the texts follow the layout order.
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), t);
	}
}
