/*
 * Drives the tutorial screen under Robolectric. One test reaches it from the main screen's menu,
 * taps through its pages and checks that Up leads back to the main screen. The other starts it
 * directly with a page list that mixes a drawable and a string resource, and checks that only the
 * drawable becomes a page.
 */
package com.cyvanix.android.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.NavUtils;
import android.widget.ViewFlipper;

import mci.cnectd.AppTestBase;
import mci.cnectd.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class TutorialActivityTest extends AppTestBase {

	@Test
	public void pagesStepForwardOnTapAndUpReturnsToTheMainScreen() throws Exception {
		newUser("Tess");
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		clickMenu(main.get(), "Tutorial");
		Intent start = shadowOf(main.get()).getNextStartedActivity();
		// The main screen may start other activities first, so started intents are drained until
		// one targets the tutorial. An intent with no component compares as null and is skipped.
		while (!TutorialActivity.class.getName().equals(start.getComponent() == null ? null : start.getComponent().getClassName()))
			start = shadowOf(main.get()).getNextStartedActivity();
		TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, start).setup().get();

		ViewFlipper pages = (ViewFlipper) tutorial.findViewById(R.id.tutorial_flipper_view);
		assertEquals(3, pages.getChildCount());
		assertEquals(0, pages.getDisplayedChild());
		// Each tap advances one page and wraps around: from page 0 the index goes to 1, then 2,
		// and the third tap brings it back to 0.
		pages.performClick();
		assertEquals(1, pages.getDisplayedChild());
		pages.performClick();
		pages.performClick();
		assertEquals(0, pages.getDisplayedChild());

		// Up is handled by NavUtils, which finds the parent in the manifest (it throws without one);
		// Robolectric does not carry out Activity.navigateUpTo itself.
		assertTrue(shadowOf(tutorial).clickMenuItem(android.R.id.home));
		assertEquals(MainActivity.class.getName(), NavUtils.getParentActivityIntent(tutorial).getComponent().getClassName());
		main.pause().stop().destroy();
	}

	@Test
	public void aPageThatIsNoPictureIsLeftOut() {
		// The second id is a string, not a drawable, so of the two entries only one page is
		// expected.
		Intent start = new Intent(context, TutorialActivity.class).putExtra("IDImageList", new int[] { R.drawable.tutorial_page1, R.string.menu_tutorial });
		TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, start).setup().get();
		assertEquals(1, ((ViewFlipper) tutorial.findViewById(R.id.tutorial_flipper_view)).getChildCount());
	}
}
