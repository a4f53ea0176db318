/*
 * Starts the Browser and Test activities by class name under Robolectric and fails if either
 * begins finishing during setup.
 */
package com.talmefen.tvatv.mobile;

import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TrivialScreensTest {
	@Test
	public void browserAndTestOpen() throws Exception {
		for (String cls : new String[] { "com.talmefen.tvatv.mobile.Browser", "com.talmefen.test.Test" }) {
			Intent it = new Intent().setClassName(RuntimeEnvironment.getApplication(), cls);
			// asSubclass throws ClassCastException for a name that is not an Activity, and setup()
			// takes the activity through create, start and resume before the check.
			Activity a = Robolectric.buildActivity(Class.forName(cls).asSubclass(Activity.class), it).setup().get();
			assertFalse(cls, a.isFinishing());
		}
	}
}
