package com.talmefen.tvatv.mobile;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.SystemClock;

import com.talmefen.tvatv.remote.IRemoteClientService;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

/**
 * Test helper playing the part of Android that Robolectric leaves out: each service the app has
 * started is created and its binder is handed to later bindService calls.
 */
public final class AppHost {
	private static final List<ServiceController<? extends Service>> services = new ArrayList<>();

	private AppHost() {
	}

	/** Creates every service the app has started so far and serves its binder. */
	public static void startServices() throws ClassNotFoundException {
		Application app = RuntimeEnvironment.getApplication();
		ShadowApplication sa = Shadows.shadowOf(app);
		Intent it;
		while ((it = sa.getNextStartedService()) != null) {
			Class<? extends Service> cls = Class.forName(it.getComponent().getClassName()).asSubclass(Service.class);
			ServiceController<? extends Service> c = Robolectric.buildService(cls, it).create().startCommand(0, 1);
			sa.setComponentNameAndServiceForBindServiceForIntent(it, it.getComponent(), c.get().onBind(it));
			services.add(c);
		}
	}

	/** Destroys the services created by startServices. */
	public static void stopServices() {
		for (ServiceController<? extends Service> c : services) {
			if (c.get() instanceof IRemoteClientService)
				((IRemoteClientService) c.get()).getClient().endListenServer();
			c.destroy();
		}
		services.clear();
	}

	/** Idles the main looper until the condition holds; false after the timeout. */
	public static boolean waitFor(long timeoutMs, BooleanSupplier condition) throws InterruptedException {
		long end = SystemClock.uptimeMillis() + timeoutMs;
		long wallEnd = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < wallEnd) {
			ShadowLooper.idleMainLooper();
			if (condition.getAsBoolean())
				return true;
			Thread.sleep(20);
		}
		ShadowLooper.idleMainLooper();
		return condition.getAsBoolean();
	}
}
