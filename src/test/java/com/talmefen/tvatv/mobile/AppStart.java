package com.talmefen.tvatv.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.ralteza.homestar.mobile.R;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Test helper: starts the app from its launcher and reaches the bridges its WebViews carry. */
public final class AppStart {
	private AppStart() {
	}

	/** Launches StartupActivity_ as the launcher does and opens the home screen it starts. */
	public static ActivityController<HomeActivity_> home() throws Exception {
		AppHost.startServices();
		StartupActivity_ s = Robolectric.buildActivity(StartupActivity_.class).setup().get();
		Intent[] it = new Intent[1];
		assertTrue(AppHost.waitFor(10000, () -> (it[0] = shadowOf(s).getNextStartedActivity()) != null));
		ActivityController<HomeActivity_> c = Robolectric.buildActivity(HomeActivity_.class, it[0]).setup();
		AppHost.waitFor(0, () -> true);
		return c;
	}

	/** Opens the activity that {@code from} started last, as Android would. */
	public static <T extends Activity> ActivityController<T> next(Activity from, Class<T> cls) {
		Intent it = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), it.getComponent().getClassName());
		return Robolectric.buildActivity(cls, it).setup();
	}

	/** The page WebView on show (home's first nav page, a window's only page). */
	public static WebView web(Activity a) {
		return a.findViewById(R.id.webView1);
	}

	/** The bridge object the app registered on the page under the page's name for it. */
	@SuppressWarnings("unchecked")
	public static <T> T bridge(Activity a, String name) {
		return (T) shadowOf(web(a)).getJavascriptInterface(name);
	}

	/** Calls a bridge as a page script does, on WebView's JavaBridge thread, then runs what it handed to the UI thread. */
	public static void page(Runnable call) throws InterruptedException {
		Throwable[] err = new Throwable[1];
		Thread t = new Thread(() -> {
			try {
				call.run();
			} catch (Throwable e) {
				err[0] = e;
			}
		}, "JavaBridge");
		t.start();
		t.join(10000);
		ShadowLooper.idleMainLooper();
		if (err[0] != null)
			throw new AssertionError(err[0]);
	}

	/** The last URL (a javascript: callback included) the page was told to load. */
	public static String js(Activity a) {
		return shadowOf(web(a)).getLastLoadedUrl();
	}
}
