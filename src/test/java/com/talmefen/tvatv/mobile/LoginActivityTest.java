/*
 * Covers the LoginWindow bridge and LoginActivity against PageServer, which is started before and
 * stopped after each test along with the services. The first test runs checkLogin with no user
 * stored, which opens the login screen with the post URL and parameters taken from home's cfgMap.
 * A good login stores alice as user 1001 in MyPref_ and the session, the welcome script runs on
 * resume, and a repeat checkLogin calls the logged-in script instead. The second test uses show,
 * and checks that a wrong password or an unknown user clears the stored id, while an empty field
 * is refused at once.
 */
package com.talmefen.tvatv.mobile;

import static com.talmefen.tvatv.mobile.AppStart.bridge;
import static com.talmefen.tvatv.mobile.AppStart.js;
import static com.talmefen.tvatv.mobile.AppStart.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.ralteza.homestar.mobile.R;
import com.talmefen.webx.js.LoginWindowExtend;
import com.talmefen.webx.js.SessionExtend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import server.PageServer;

/** Job 4: a page asks LoginWindow for a login, which LoginActivity posts to the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
	/**
	 * A function expression, so the app calls it with null, as the assertions on
	 * "(function(){in()})(null)" show.
	 */
	static final String IN = "function(){in()}";

	@Before
	public void setUp() throws Exception {
		PageServer.start();
	}

	@After
	public void tearDown() {
		AppHost.stopServices();
		PageServer.stop();
	}

	/**
	 * Fills both fields and presses login. Callers wait for the outcome with AppHost.waitFor
	 * because it arrives later.
	 */
	static void login(LoginActivity a, String name, String pwd) {
		a.edName.setText(name);
		a.edPwd.setText(pwd);
		a.findViewById(R.id.bt_login).performClick();
	}

	@Test
	public void checkLoginOpensConfiguredLoginAndKnownUserLogsIn() throws Exception {
		ActivityController<HomeActivity_> hc = AppStart.home();
		HomeActivity_ home = hc.get();
		LoginWindowExtend lw = bridge(home, "LoginWindow");
		// No user is stored yet, so checkLogin opens the login screen rather than running IN.
		page(() -> lw.checkLogin("welcome()", IN, null));
		ActivityController<LoginActivity_> lc = AppStart.next(home, LoginActivity_.class);
		Intent it = lc.getIntent();
		assertEquals("http://127.0.0.1:8089/login", it.getStringExtra("postUrl"));
		assertEquals(home.cfgMap.get("default_login_post_param"), it.getStringExtra("postPara"));
		assertEquals(home.cfgMap.get("default_login_reg_action"), it.getStringExtra("regAct"));
		// Home is paused while the login screen is in front, and the welcome() script is only
		// checked after resume.
		hc.pause();

		LoginActivity_ l = lc.get();
		login(l, "alice", "secret");
		assertTrue(AppHost.waitFor(10000, l::isFinishing));
		MyPref_ pref = new MyPref_(home);
		assertEquals("alice", pref.userName().get());
		assertEquals("1001", pref.userId().get());
		assertEquals("1001", SessionExtend.getUserSessionInfo(home).UserId);
		hc.resume();
		assertEquals("javascript:welcome()", js(home));

		// With a user stored, checkLogin calls the second script with null and opens no login
		// screen.
		page(() -> lw.checkLogin("welcome()", IN, null));
		assertEquals("javascript:(function(){in()})(null)", js(home));
		SessionExtend session = bridge(home, "Session");
		page(() -> session.get("UserSession", "function(s){got(s)}", null));
		// The actual script is passed as the message, so a failure prints what the page received.
		assertTrue(js(home), js(home).contains("\"UserId\":\"1001\",\"UserName\":\"alice\""));
	}

	@Test
	public void showPostsAndRefusalsClearTheUser() throws Exception {
		HomeActivity_ home = AppStart.home().get();
		LoginWindowExtend lw = bridge(home, "LoginWindow");
		// show runs IN straight away and also opens the login screen.
		page(() -> lw.show("http://127.0.0.1:8089/login", "[{\"key\":\"client\",\"value\":\"android\"}]", "", "done()", IN, null));
		assertEquals("javascript:(function(){in()})(null)", js(home));
		LoginActivity_ l = AppStart.next(home, LoginActivity_.class).get();
		MyPref_ pref = new MyPref_(home);
		// An id stored beforehand shows that a refused login empties it rather than merely leaving
		// it unset.
		pref.userId().put("1002");

		login(l, "alice", "wrong");
		String noMatch = home.getString(R.string.login_fail_pwd_not_match);
		assertTrue(AppHost.waitFor(10000, () -> noMatch.equals(ShadowToast.getTextOfLatestToast())));
		assertEquals("", pref.userId().get());
		assertEquals("", SessionExtend.getUserSessionInfo(home).UserId);

		login(l, "carol", "secret");
		String noUser = home.getString(R.string.login_fail_no_such_user);
		assertTrue(AppHost.waitFor(10000, () -> noUser.equals(ShadowToast.getTextOfLatestToast())));

		// An empty password must add exactly one toast and leave the progress bar hidden.
		int toasts = ShadowToast.shownToastCount();
		login(l, "alice", "");
		assertEquals(home.getString(R.string.input_is_empty), ShadowToast.getTextOfLatestToast());
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		assertNotEquals(View.VISIBLE, l.pbUploading.getVisibility());
	}
}
