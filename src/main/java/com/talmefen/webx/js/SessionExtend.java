/*
 * Exposes a key/value store to page JavaScript as "Session". It is backed by one private
 * SharedPreferences file named by PREF, plus an in-memory map. set, get and remove use keys
 * exactly as given and report through named JavaScript callbacks via runJs. The easy* methods
 * lowercase the key first and return results directly, so the two families see different entries
 * for a mixed-case key. getDeviceID reads a network interface address from sysfs, then falls back
 * to a private ID file. The static helpers and UserSession store a JSON user record under the key
 * "UserSession", which get refreshes from MyPref before reading.
 */
package com.talmefen.webx.js;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.JavascriptInterface;

import com.googlecode.androidannotations.annotations.EBean;
import com.googlecode.androidannotations.annotations.RootContext;
import com.googlecode.androidannotations.annotations.sharedpreferences.Pref;
import com.talmefen.tvatv.mobile.HomeActivity;
import com.talmefen.tvatv.mobile.MyPref_;
import com.talmefen.util.DEBUG;
import com.talmefen.webx.BaseJsExtendObject;
import com.talmefen.webx.JsHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

@EBean
public class SessionExtend extends BaseJsExtendObject
{

	/**
	 * sharedpreferences name
	 */
	public static final String PREF = "com.talmefen.vc";

	private static final String TAG = SessionExtend.class.getSimpleName();
	/**
	 * getPref and get dereference this injected root context, so it must be set before any store
	 * call.
	 */
	@RootContext
	protected Activity context;
	@Pref
	MyPref_ myPref;

	/**
	 * Lives only as long as this object and is never written to preferences; memset and memget
	 * lowercase its keys.
	 */
	public HashMap<String, String> memsession = new HashMap<String, String>();

	private SharedPreferences pref = null;

	@JavascriptInterface
	public void set(String key, String val, String successCallback,
			String failedCallBack)
	{
		DEBUG.i(TAG, "->set");
		// commit writes synchronously, so the contains check below sees the result. A null val
		// acts as a removal in SharedPreferences, so the failure callback runs.
		SharedPreferences.Editor ed = getPref().edit();
		ed.putString(key, val);
		ed.commit();
		if (getPref().contains(key) && successCallback != null)
		{
			// The success callback receives the key, not the value, as a single-quoted string
			// after JsHelper.transferString(key, "'").
			runJs(successCallback, "'" + JsHelper.transferString(key, "'")
					+ "'");
		} else if (!getPref().contains(key) && failedCallBack != null)
		{
			runJs(failedCallBack, "");
		}
	}

	@JavascriptInterface
	String normalized(String key)
	{
		// A null key throws NullPointerException here, and so does every caller that normalizes.
		return key.toLowerCase();
	}

	/**
	 * add function to get DeviceID 
	 * in sequence:
	 * [1] MAC address
	 * [2] Private ID
	 * @return the device id
	 */
	@JavascriptInterface
	public String getDeviceID()
	{
		// [1] MAC address
		String[] niclist = { "wlan0", "wlan0", "wifi0", "wifi1", "eth0",
				"eth1", "dummy0", "dummy1", "bond0", "bond1", "p2p0", "p2p1" };
		// Interfaces are tried in array order, and the first address line of at least 15
		// characters wins. For example, "aa:bb:cc:dd:ee:ff" (17 characters) yields "aabbccddeeff".
		// Read errors move on to the next interface.
		for (int i = 0; i < niclist.length; i++)
		{
			File ifile = new File("/sys/class/net/" + niclist[i] + "/address");
			if (ifile.isFile())
			{
				try
				{
					FileInputStream in = new FileInputStream(ifile);
					BufferedReader rd = new BufferedReader(
							new InputStreamReader(in));
					String line = rd.readLine();
					rd.close();
					if (line.length() >= 15)
					{
						return line.replaceAll(":", "");
					}
				} catch (FileNotFoundException e)
				{
				} catch (IOException e)
				{
				}
			}

		}

		// [2] Private ID
		try
		{
			// Reached only when no interface gave a usable address; the first line of the file is
			// returned as is.
			FileInputStream in = new FileInputStream(
					HomeActivity.priv_id_file_path);
			BufferedReader rd = new BufferedReader(new InputStreamReader(in));
			String id = rd.readLine();
			rd.close();
			return id;
		} catch (FileNotFoundException e)
		{
		} catch (IOException e)
		{
		}

		// Returned when neither source yields an ID.
		return "000000000000";
	}

	@JavascriptInterface
	/**
	 * For named key/value store
	 */
	public boolean easyset(String k, String val)
	{
		// Lowercasing lets easyset("Foo", …) and easyget("foo") hit the same entry; the method
		// returns true without checking the commit result.
		String key = normalized(k);
		SharedPreferences.Editor ed = getPref().edit();
		ed.putString(key, val);
		ed.commit();
		return true;
	}

	@JavascriptInterface
	public String easyget(String k)
	{
		String key = normalized(k);
		// A missing key reads as an empty string, which cannot be told apart from a stored empty
		// value; easyhas makes that distinction.
		return getPref().getString(key, "");
	}

	@JavascriptInterface
	public boolean easyremove(String k)
	{
		String key = normalized(k);
		// false means the key was absent, not that removal failed.
		boolean ret = true;
		if (getPref().contains(key))
		{
			SharedPreferences.Editor ed = getPref().edit();
			ed.remove(key);
			ed.commit();
		} else
		{
			ret = false;
		}
		return ret;
	}

	@JavascriptInterface
	public boolean easyhas(String key)
	{
		return getPref().contains(normalized(key));
	}

	protected SessionExtend()
	{
		jsName = "Session";
	}

	@JavascriptInterface
	public void memset(String k, String v)
	{
		memsession.put(normalized(k), v);
	}

	@JavascriptInterface
	public String memget(String k)
	{
		// Returns null when the key was never set on this instance.
		return memsession.get(normalized(k));
	}

	/**
	 * key get the value
	 * 
	 * @param key
	 * @param successCallback
	 * @param failedCallBack
	 */
	@JavascriptInterface
	public void get(String key, String successCallback, String failedCallBack)
	{
		DEBUG.i(TAG, "->get");
		// For "UserSession", the stored JSON is first merged with the current user ID, name and
		// GPS text from MyPref and written back, so the read below returns the refreshed record.
		// If no record exists yet, success gets "null" and nothing is created.
		if (key.equals("UserSession"))
		{
			String gps = myPref.gpsInfo().get();
			UserSession info = getUserSessionInfo(context);
			{
				if (info == null)
				{
					runJs(successCallback, "null");
					return;
				}
			}
			info.UserId = myPref.userId().get();
			info.UserName = myPref.userName().get();
			info.locaInfo = gps;
			updateUserSessionInfo(context, info);
		}

		// An absent key also goes to the success callback, with the JavaScript literal null rather
		// than a string; failedCallBack is not used in this method.
		if (!getPref().contains(key))
		{
			runJs(successCallback, "null");
		} else
		{
			String res = getPref().getString(key, "");
			runJs(successCallback, "'" + JsHelper.transferString(res, "'") + "'");
		}
	}

	@JavascriptInterface
	public void remove(String key, String successCallback,
			String failedCallBack)
	{
		DEBUG.i(TAG, "->remove>>>" + successCallback + ">>>>2>>>"
				+ failedCallBack);

		// The failure callback fires for a missing key and also for a key still present after
		// commit.
		if (!getPref().contains(key))
		{
			runJs(failedCallBack, "");
		} else
		{
			SharedPreferences.Editor ed = getPref().edit();
			ed.remove(key);
			ed.commit();

			if (!getPref().contains(key))
			{
				runJs(successCallback, "");
			} else if (getPref().contains(key))
			{
				runJs(failedCallBack, "");
			}

		}
	}

	private SharedPreferences getPref()
	{
		// Created on first use and cached; requires context to be injected already.
		if (pref == null)
		{
			pref = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
		}
		return pref;
	}

	public static UserSession getUserSessionInfo(Context con)
	{
		SharedPreferences pref = con.getSharedPreferences(
				SessionExtend.PREF, Context.MODE_PRIVATE);
		UserSession ret = null;
		// Returns null when no record is stored or when its JSON cannot be parsed.
		if (!pref.contains("UserSession"))
		{

		} else
		{
			String str = pref.getString("UserSession", "");
			ret = UserSession.parse(str);
		}
		return ret;
	}
	public static boolean updateUserSessionInfo(Context con, UserSession info)
	{
		SharedPreferences pref = con.getSharedPreferences(SessionExtend.PREF,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = pref.edit();
		// Overwrites the whole record and always returns true.
		ed.putString("UserSession", info.toJson());
		ed.commit();
		return true;
	}

	public static class UserSession
	{
		public String UserId = "";
		public String UserName = "";
		public String locaInfo ="";

		/**
		 * Fields serialize under their own names; a JSONException leaves the object holding
		 * whatever was put before it.
		 */
		public String toJson()
		{
			JSONObject jo = new JSONObject();
			try
			{
				jo.put("UserId", UserId);
				jo.put("UserName", UserName);
				jo.put("locaInfo", locaInfo);
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
			return jo.toString();
		}
		public static UserSession parse(String s)
		{
			try
			{
				// optString defaults turn missing fields into empty strings, so {"UserId":"7"}
				// parses with an empty name and location; malformed text returns null.
				JSONObject jo = new JSONObject(s);
				UserSession r = new UserSession();
				r.UserId = jo.optString("UserId", "");
				r.UserName= jo.optString("UserName", "");
				r.locaInfo = jo.optString("locaInfo", "");
				return r;
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
			return null;
		}
	}

}
