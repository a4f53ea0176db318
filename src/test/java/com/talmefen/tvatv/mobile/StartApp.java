/*
 * Runs the app from its launcher with the page server up, renders each screen to a PNG under
 * target/screens and prints a text description of it. The launcher StartupActivity_ is built
 * first, and the activity it starts is used to build HomeActivity_. Home is shot twice, before and
 * after its title bar's left button is pressed. Any alert dialog that appears within six seconds
 * is printed. The server is stopped in a finally block, so it stops even when a step throws.
 */
package com.talmefen.tvatv.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ralteza.homestar.mobile.R;
import com.talmefen.webx.ComboWebView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start command (README): runs the app in Robolectric from its launcher with the server
 * stand-in, prints what each screen shows and writes target/screens/NAME.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
	@Test
	public void run() throws Exception {
		server.PageServer.start();
		try {
			AppHost.startServices();
			StartupActivity_ s = Robolectric.buildActivity(StartupActivity_.class).setup().get();
			screen("startup", s, "splash image " + s.getResources().getResourceEntryName(R.drawable.bg_body) + " (" + s.imgBk.getScaleType() + ") with the app icon");
			Intent[] next = new Intent[1];
			// The lambda stores each polled intent in next[0], so once the wait ends it holds the
			// started intent.
			AppHost.waitFor(10000, () -> (next[0] = shadowOf(s).getNextStartedActivity()) != null);
			System.out.println("startup opens " + next[0].getComponent().getShortClassName() + " " + next[0].getExtras());

			HomeActivity_ h = Robolectric.buildActivity(HomeActivity_.class, next[0]).setup().get();
			AppHost.waitFor(0, () -> true);
			screen("home", h, home(h));
			// Pressing the title bar's left button before the second shot; home() reports the
			// result through its panel line and left-menu items.
			h.titleBar2.getLeftButton().performClick();
			AppHost.waitFor(0, () -> true);
			screen("home_menu", h, home(h));
			// Prints an alert only if one appears within six seconds; otherwise it goes on
			// silently.
			if (AppHost.waitFor(6000, () -> ShadowAlertDialog.getLatestAlertDialog() != null))
				System.out.println("dialog: " + shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getMessage());
			AppHost.stopServices();
		} finally {
			server.PageServer.stop();
		}
	}

	static String home(HomeActivity h) {
		// Builds the description: the title, the nav buttons with the selected one in brackets,
		// the shown flipper page counted from 1 (such as "page 1/3") with its last loaded URL, and
		// the panel name picked by the slide index 0, 1 or 2. Menu items are added only while the
		// left menu is visible.
		StringBuilder sb = new StringBuilder("title bar: '" + h.titleBar2.getTitleText().getText() + "'\nnav buttons:");
		for (int i = 0; i < h.layNavBar.getChildCount(); i++) {
			Button b = (Button) h.layNavBar.getChildAt(i);
			sb.append(' ').append(b.isSelected() ? "[" + b.getText() + "]" : b.getText());
		}
		ComboWebView cw = (ComboWebView) h.flipper.getCurrentView();
		sb.append("\npage ").append(h.flipper.getDisplayedChild() + 1).append('/').append(h.flipper.getChildCount())
				.append(": ").append(shadowOf(cw.getWebView()).getLastLoadedUrl());
		sb.append("\npanel: ").append(new String[] { "left menu", "centre", "right remote" }[h.slide.getCurrentPageIndex()]);
		if (h.lsMenu.getVisibility() == View.VISIBLE) {
			sb.append("\nleft menu:");
			for (int i = 0; i < h.lsMenu.getAdapter().getCount(); i++)
				sb.append(" '").append(text(h.lsMenu.getAdapter().getView(i, null, h.lsMenu))).append('\'');
		}
		return sb.toString();
	}

	/**
	 * Concatenates the text of every TextView under v, depth-first, with no separators.
	 */
	static String text(View v) {
		if (v instanceof TextView)
			return ((TextView) v).getText().toString();
		StringBuilder sb = new StringBuilder();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				sb.append(text(((ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}

	static void screen(String name, Activity a, String shows) throws Exception {
		View v = a.getWindow().getDecorView();
		// With this class's qualifiers, 360 by 640 dp at xhdpi's density of 2, the size is 720 by
		// 1280 pixels.
		int w = a.getResources().getDisplayMetrics().widthPixels, hh = a.getResources().getDisplayMetrics().heightPixels;
		// The decor view is measured and laid out at the full screen size before drawing, so the
		// bitmap shows the whole screen at that size.
		v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(hh, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, w, hh);
		Bitmap bm = Bitmap.createBitmap(w, hh, Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(bm));
		File f = new File("target/screens/" + name + ".png");
		// Creates target/screens if it does not exist yet.
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== " + a.getClass().getSimpleName() + " (" + f + ")\n" + shows);
	}
}
