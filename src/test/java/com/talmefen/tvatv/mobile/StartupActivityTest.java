/*
 * Checks application start and the launcher. At start the application loads its config and starts
 * three services in order. The launcher opens home on the local page copy and finishes. It copies
 * the bundled pages again only when the stored version file differs, and writes "1" into it after
 * copying.
 */
package com.talmefen.tvatv.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartupActivityTest {
	/** Runs the launcher StartupActivity_ until it opens home; returns the intent it started. */
	static Intent startup() throws Exception {
		StartupActivity_ a = Robolectric.buildActivity(StartupActivity_.class).setup().get();
		Intent[] next = new Intent[1];
		// Waits up to ten seconds for the launcher to start its next activity, and requires the
		// launcher to finish itself.
		assertTrue(AppHost.waitFor(10000, () -> (next[0] = shadowOf(a).getNextStartedActivity()) != null));
		assertTrue(a.isFinishing());
		return next[0];
	}

	@After
	public void tearDown() {
		AppHost.stopServices();
	}

	@Test
	public void startLoadsConfigStartsServicesAndCopiesPagesOncePerVersion() throws Exception {
		TvatvApplication app = (TvatvApplication) RuntimeEnvironment.getApplication();
		assertEquals("nav.xml", app.getCfgMap().get("xml_cfg_nav"));
		List<String> started = new ArrayList<>();
		for (Intent it : shadowOf(app).getAllStartedServices())
			started.add(it.getComponent().getShortClassName());
		// The order matters here, because the whole list is compared as one string.
		assertEquals("[com.talmefen.tvatv.remote.RemoteService_, com.talmefen.tvatv.mobile.TvatvService_, "
				+ "com.talmefen.tvatv.mobile.UploadTaskService_]", started.toString());
		AppHost.startServices();

		// The pages are copied into the app's data directory under android_asset, and home is
		// given that copy's html folder as its base.
		String local = app.getApplicationInfo().dataDir + "/android_asset/";
		File version = new File(local + "version"), more = new File(local + "html/more.html");
		// With both files deleted, the next start must copy again and recreate them.
		version.delete();
		more.delete();
		Intent home = startup();
		assertEquals(HomeActivity_.class.getName(), home.getComponent().getClassName());
		assertEquals("file://" + local + "html/", home.getStringExtra("baseUrl"));
		assertEquals("index.html", home.getStringExtra("indexPath"));
		assertEquals("file://" + local + "html/", app.getBaseUrl());
		assertTrue(new File(local + "html/nav.xml").isFile() && new File(local + "html/img/menu.png").isFile());
		assertEquals("1", read(version));

		// The edit survives this start because the version file still reads "1".
		Files.write(more.toPath(), "edited".getBytes(StandardCharsets.UTF_8));
		assertEquals("file://" + local + "html/", startup().getStringExtra("baseUrl"));
		assertEquals("edited", read(more));

		// A version of "0" no longer matches, so this start copies again, overwrites the edit with
		// the bundled page and writes "1" again.
		Files.write(version.toPath(), "0".getBytes(StandardCharsets.UTF_8));
		startup();
		assertTrue(read(more).contains("<html"));
		assertEquals("1", read(version));
	}

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}
}
