package com.cyvanix.android.activity;

import static org.junit.Assert.*;

import android.content.Intent;

import com.cyvanix.android.fragment.ContactFragmentList;

import mci.cnectd.AppTestBase;
import mci.cnectd.Register.Register;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

public class MainActivityTest extends AppTestBase {
	@Test
	public void withoutLoginGoesToRegister() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent next = Shadows.shadowOf(main).getNextStartedActivity();
		assertEquals(Register.class.getName(), next.getComponent().getClassName());
		assertTrue(main.isFinishing());
	}

	@Test
	public void signedInShowsThreeTabs() throws Exception {
		User u = newUser("Tabby");
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("OpenTab", 1)).setup();
		MainActivity main = c.get();
		assertEquals(3, main.getSupportActionBar().getTabCount());
		waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("tab1") != null);
		ContactFragmentList contacts = (ContactFragmentList) main.getSupportFragmentManager().findFragmentByTag("tab1");
		waitFor(() -> contacts.mContactAdapter != null && contacts.mContactAdapter.getCount() > 1);
		assertEquals(u.id, contacts.mContactAdapter.getItem(1).ContactID);
	}
}
