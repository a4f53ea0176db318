package com.talmefen.tvatv.mobile;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
	@After
	public void tearDown() {
		AppHost.stopServices();
	}

	@Test
	public void startupOpensHome() throws Exception {
		AppHost.startServices();
		StartupActivity_ a = Robolectric.buildActivity(StartupActivity_.class).setup().get();
		final Intent[] next = new Intent[1];
		assertTrue(AppHost.waitFor(10000, () -> (next[0] = Shadows.shadowOf(a).getNextStartedActivity()) != null));
		System.out.println("NEXT: " + next[0] + " " + next[0].getExtras());
	}
}
