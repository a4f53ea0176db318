/*
 * Exposes a JavaScript object named Vcplayer that lets a page read the app version, locale, Wi-Fi
 * and network state, make HTTP GET requests, and open URLs, player and remote-control screens. It
 * also lets the page push a video over the TV connection and add or remove reminders. Many methods
 * come in pairs: one form returns a value directly, and a form taking scb and fcb calls it and
 * hands the result to runJs. Screens are started with intent builders on the Activity in context,
 * while the remote and booking services come from app.
 */
package com.talmefen.webx.js;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.googlecode.androidannotations.annotations.App;
import com.googlecode.androidannotations.annotations.EBean;
import com.googlecode.androidannotations.annotations.RootContext;
import com.googlecode.androidannotations.annotations.UiThread;
import com.ralteza.homestar.mobile.R;
import com.talmefen.tvatv.mobile.IReservationManager;
import com.talmefen.tvatv.mobile.TvatvApplication;
import com.talmefen.tvatv.mobile.player.PlayerActivity_;
import com.talmefen.tvatv.remote.DevicesActivity_;
import com.talmefen.tvatv.remote.IRemoteClientService;
import com.talmefen.tvatv.remote.RemoteActivity_;
import com.talmefen.util.DEBUG;
import com.talmefen.util.NetworkUtil;
import com.talmefen.util.UrlTool;
import com.talmefen.webx.BaseJsExtendObject;
import com.talmefen.yaokong.communication.Client;
import com.talmefen.yaokong.communication.Proxy;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

@EBean
public class VcplayerExtend extends BaseJsExtendObject {
	 
	private static final String TAG = VcplayerExtend.class.getSimpleName();
	@RootContext protected Activity context;
	@App protected TvatvApplication app;

	protected VcplayerExtend() {
		super();
		jsName = "Vcplayer";
	}

	@JavascriptInterface
	public String getVersion(){
		String ret="";
		try { 
			// Looks up this app's own package; versionCode is returned as a decimal string, and
			// "0000" replaces it only when the package cannot be found.
			PackageInfo pi=context.getPackageManager().getPackageInfo(context.getPackageName(), 0);  
			ret=pi.versionCode+"";
		} catch (PackageManager.NameNotFoundException e) {  
			e.printStackTrace();  
			ret="0000";
		} 
		return ret;
	}
	
	@JavascriptInterface
	public String getMainUrl(){
		return context.getString(R.string.mainurl);
	}
	
	@JavascriptInterface
	public String getLocale(){
		// Only the country part of the current locale is returned, which is an empty string for a
		// locale that has no country.
		return context.getResources().getConfiguration().locale.getCountry();
	}
	
	/**
	 * 
	 * 功能：使用特定的HTTP请求，参数在url里，返回的结果是字符串，如果出错，是null或异常字符
	 * ，同样返回一段字符串。 
	 * 
	 */ 
	@JavascriptInterface
	public String httpget(String url){
		// The request runs on whichever thread calls this method and blocks it until UrlTool
		// returns.
		return UrlTool.getStringFromUrl(url);
	}
	 
	
	/**
	 * 功能：使用特定的HTTP请求，参数在url里，返回的结果是字符串，如果出错，是null或异常字符
	 * ，同样返回。 
	 * 
	 * 
	 * @param url
	 * @param scb
	 */
	@JavascriptInterface
	public void easyhttpget(final String url,final String scb){
		 // Each call starts its own Thread, so the JavaScript caller returns at once and scb later
		 // receives a JSON object with url and result keys.
		 Thread thr=new Thread(new Runnable(){
			 	@Override
				public void run(){
			 		String ret=UrlTool.getStringFromUrl(url); 
			 		JSONObject json=new JSONObject();
			 		try {
						json.put("url", url);
						// org.json drops a key whose value is null, so a null result leaves only
						// the url key in the JSON handed to scb.
						json.put("result", ret);
					} catch (JSONException e) {
						e.printStackTrace();
					}
			 		runJs(scb, json.toString());
			 	}
			 		
		 });
		 thr.start();
	}
	
	
	private SharedPreferences pref=null;
	public static final String PREF="com.talmefen.vc.httpcache";
	/**
	 * Opens the preferences file named by PREF on first use and reuses the same object afterwards;
	 * context must already be set.
	 */
	private SharedPreferences getPref(){
		if(pref==null){
			pref=context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
		}
		return pref;
	}

	/**
	 * .openurl(string)
	 * <p>
	 * 功能：打开一个选择窗口，该窗口允许用户选择可以打web页面的应用栈，例如：UC 等，从而打开一个webpage or url。
	 * </P>
	 * 
	 * @param urlstr
	 *          ：web或本地路径
	 */
	@JavascriptInterface
	public void openurl(String urlstr) {
		Uri uri = Uri.parse(urlstr);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		// Started from the root Activity; if no installed app can view the uri, startActivity
		// throws ActivityNotFoundException.
		context.startActivity(intent);
	}
	/**
	 * 停止播放 .stop
	 */
	@JavascriptInterface
	public void stop() {
		// The player receives the plain string "stop" as its param, not a JSON object as the play
		// methods send; CLEAR_TOP removes activities above an existing player in the task.
		PlayerActivity_.intent(context).param("stop")
				.flags(Intent.FLAG_ACTIVITY_CLEAR_TOP).start();
	}

	/**
	 * 打开一个播放窗口 .play
	 * {string}[title,m3uurl,programme_id,programme_time，programme_level，user_id，
	 * userip,trylook,trylook_time,pro_purchase_url，scb,fcb]
	 * <p>
	 * 功能：播放或试看内容
	 * </P>
	 * 
	 * @param palyerParams
	 *          ；内容播放和试看参数 [title,torrent,programme_id,programme_time，programme_level，user_id，
	 *          userip,trylook,trylook_time,pro_purchase_url]
	 *          {title:xx,torrent,programme_id:xx,programme_time：xx，programme_level：xx，user_id：xx，
	 *          userip：xx,trylook：xx,trylook_time：,pro_purchase_url:xx,from:xx}
	 *          users/14996/programmes/14730.text
	 * @param scb : javascript callback，打开播放窗口后调用scb
	 * @param fcb : javascript callback
	 */
	@JavascriptInterface
	public void play(String palyerParams, String scb, String fcb) {
		DEBUG.i(TAG, "->play@3>>>" + palyerParams);
		// palyerParams is passed to the player unchanged, and scb runs once the start has been
		// requested.
		PlayerActivity_.intent(context).param(palyerParams)
				.flags(Intent.FLAG_ACTIVITY_CLEAR_TOP).start();
		runJs(scb, "");
	}

	/**
	 * 功能：播放。
	 * 
	 * @param title
	 *          ：标题
	 * @param url
	 *          : 可以播放的网址或本地文件路径
	 * @param duration
	 * @param star
	 * @param listjson
	 * @param userId
	 *          ：请求用户的ID号
	 * @param serverAddress
	 */
	@JavascriptInterface
	public void play(String title, String url, int duration,
									 int star, String listjson, String userId, String serverAddress) {
		DEBUG.i(TAG, "->play@7");
		// Delegates with trial viewing off: isTryLook false, a trial time of 0 and an empty
		// purchase URL.
		openPlayer(title, url, duration, star, listjson,
				userId, serverAddress, false, 0, "");
	}

	/**
	 * 功能：播放或试看。
	 * 
	 * @param title
	 *          ：标题
	 * @param url
	 *          : 可以播放的网址或本地文件路径
	 * @param duration
	 * @param star
	 * @param listjson
	 * @param userId
	 *          ：请求用户的ID号
	 * @param serverAddress
	 * @param isTryLook
	 *          ：是否可以试看
	 * @param tryLookDuration
	 *          ：试看时间
	 * @param buyProUrl
	 *          ; 购买网址
	 */
	@JavascriptInterface
	public void play(String title, String url, int duration,
									 int star, String listjson, String userId, String serverAddress, boolean isTryLook, int tryLookDuration, String buyProUrl) {
		DEBUG.i(TAG, "->play@10");
		openPlayer(title, url, duration, star, listjson,
				userId, serverAddress, isTryLook, tryLookDuration, buyProUrl);

	}

	/**
	 * 功能：播放或试看。
	 * 
	 * @param title
	 *          ：标题
	 * @param url
	 *          : 可以播放的网址或本地文件路径
	 * @param duration
	 * @param star
	 * @param listjson
	 * @param userId
	 *          ：请求用户的ID号
	 * @param serverAddress
	 * @param isTryLook
	 *          ：是否可以试看
	 * @param tryLookDuration
	 *          ：试看时间
	 * @param buyProUrl
	 *          : 购买网址
	 * @param scb
	 * @param fcb
	 */
	@JavascriptInterface
	public void play(String title, String url, int duration,
									 int star, String listjson, String userId, String serverAddress, boolean isTryLook, int tryLookDuration, String buyProUrl, String scb,
									 String fcb) {
		DEBUG.i(TAG, "->play@12");
		// Reuses the 10-argument overload, so scb is run after the player start has been
		// requested.
		play(title, url, duration, star, listjson,
				userId, serverAddress, isTryLook, tryLookDuration, buyProUrl);
		runJs(scb, "");
	}
	
	
	@JavascriptInterface
	public boolean pushToTv(String json,String userId){
		boolean ret=false;
		DEBUG.i(TAG, "->pushToTv@2");
		IRemoteClientService serv=app.getRemoteService();
		// ret stays false when there is no remote service or no current TCP connection; otherwise
		// it is whatever conn.send reports for the encoded push message.
		Client.Connection conn=serv==null?null:serv.getClient().getTcpConnectionChangedObservable().getConnection();
		if(conn!=null)
			ret=conn.send(Proxy.genrate(new Proxy.PushVideoData("", json, 0)));
		return ret;
	}
	@JavascriptInterface
	public void pushToTv(String json,String userId,String scb,String fcb){
		DEBUG.i(TAG, "->pushToTv");
		// Runs scb when the push was sent and fcb otherwise, each with an empty argument.
		runJs(pushToTv(json, userId)?scb:fcb, "");
	}
	
	@JavascriptInterface
	public void openRemoteControler(){
		DEBUG.i(TAG, "->openRemoteControler@0");
		// SINGLE_TOP keeps a remote control screen already on top from being launched a second
		// time.
		RemoteActivity_.intent(context).flags(Intent.FLAG_ACTIVITY_SINGLE_TOP).start();
	}
	@JavascriptInterface
	public void openRemoteControler(String scb,String fcb){
		DEBUG.i(TAG, "->openRemoteControler");
		openRemoteControler();
		runJs(scb, "");
	}
	@JavascriptInterface
	public void openRemoteConnectionSelection(){
		DEBUG.i(TAG, "->openRemoteConnectionSelection@0");
		DevicesActivity_.intent(context).flags(Intent.FLAG_ACTIVITY_CLEAR_TOP).start();
	}
	@JavascriptInterface
	public void openRemoteConnectionSelection(String scb,String fcb){
		DEBUG.i(TAG, "->openRemoteConnectionSelection");
		openRemoteConnectionSelection();
		runJs(scb, "");
	}
	
	
	/**
	 * 
	 * 
	 * 获取Wifi信号强度
	 * <p>
	 * 功能：获取Wifi信号强度。失败则返回0
	 * </P>
	 * 
	 *          返回值: 0-4
	 */
	@JavascriptInterface
	public int getWifiStrength(){
 
		DEBUG.i(TAG, "->getWifiStrength@0");
		WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		int ret=0;
		// A null BSSID means no access point is joined, so 0 is kept; otherwise the RSSI is mapped
		// to 5 levels, giving 0 to 4.
		if(wifiInfo.getBSSID()!=null)
			ret=WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 5);
		return ret;
	}
	@JavascriptInterface
	public void getWifiStrength(String scb,String fcb){
		DEBUG.i(TAG, "->getWifiStrength");
		int ret=getWifiStrength();
		if(scb!=null)
			this.runJs(scb, "" + ret);
	}
	
	
	@JavascriptInterface
	public String getNetworkInfo(){
		DEBUG.i(TAG, "->getNetworkInfo@0");
		String ret="";
		NetworkUtil ns=new NetworkUtil(context);
		NetworkUtil.MyNetworkInfo minfo=ns.getNetworkInfo();
		// Built by hand with unquoted keys, for example {net_type:"a",strength:3,net_type2:"b"},
		// so it is a JavaScript object literal rather than strict JSON.
		ret=String.format("{net_type:\"%s\",strength:%d,net_type2:\"%s\"}",minfo.net_type,minfo.strength,minfo.net_type2);
		Log.v(TAG,ret);
		return ret;
	}
	@JavascriptInterface
	public  void getNetworkInfo(String scb,String fcb){
		DEBUG.i(TAG, "->getNetworkInfo"); 
		String ret=this.getNetworkInfo();
		if(scb!=null)
			this.runJs(scb, ret);
	}
	
	
	
	/** 功能：发布一条提醒
	 * 
	 * @param title :标题
	 * @param content : 内容
	 * @param url : 链接
	 * @param delay : 多少秒之后提醒
	 * @param time : 日期格式，如：2013-01-01 08:08:08
	 * */
	@JavascriptInterface
	public int publishNotice(String title,String content,String url, String delay,String time){
		DEBUG.i(TAG, "->publishNotice@5");
		long dateSec=0;
		// Hyphens are turned into slashes before Date.parse; a null or unparsable time is ignored
		// and leaves dateSec at 0.
		try{
			//string转成date类型
			dateSec=Date.parse(time.replace("-", "/"));
		}catch(Exception e){}
		Date date=new Date(dateSec);
		Log.v(TAG,"play time="+date.toLocaleString());
		IReservationManager.ItemInfo info=new IReservationManager.ItemInfo();
		info.title=title;
		info.content=content;
		// Resolved against the WebView's current URL, so a relative link is stored as a full URL.
		info.url=UrlTool.relative2Absolute(webview.getUrl(), url);
		// delay is in seconds and throws NumberFormatException if it is not a number; for example
		// "60" becomes 60000 ms.
		info.delay=Long.parseLong(delay)*1000;
		long nowTime=System.currentTimeMillis();
		// deadline comes from delay alone: current time plus 60000 ms for a delay of "60".
		info.deadline=nowTime+info.delay;
		// Local file URLs get type 1 and every other URL gets type 2.
		info.type=isPlayUrl(info.url)?2:1;
		Log.v(TAG, info.toString());
		IReservationManager serv=app.getBookingService();
		// Without a booking service nothing is stored and 0 is returned.
		if(serv==null){
			Log.v(TAG, "No IBookingService");
			return 0;
		}
		// The resolved URL is the key, which is why removeNotice resolves its argument the same
		// way before removing.
		return serv.addItem(info.url,info);
	}
	@JavascriptInterface
	public void publishNotice(String title,String content,String url, String delay,String time,String scb,String fcb){
		DEBUG.i(TAG, "->publishNotice"); 
		int ret=this.publishNotice(title, content, url, delay, time);
		if(scb!=null)
			this.runJs(scb, "'"+ret+"'");
	}
	@JavascriptInterface
	public int removeNotice(String url){
		DEBUG.i(TAG, "->removeNotice@1");  
	    // Must match the resolution in publishNotice so that a relative URL finds the item stored
	    // under its full form.
	    url=UrlTool.relative2Absolute(webview.getUrl(), url); 
		IReservationManager serv=app.getBookingService();
		if(serv==null){
			Log.v(TAG, "No IBookingService");
			return 0;
		}
		return serv.removeItem(url);
	}
	@JavascriptInterface
	public void removeNotice(String url,String scb,String fcb){
		DEBUG.i(TAG, "->removeNotice");
		int ret=this.removeNotice(url);
		if(scb!=null)
			this.runJs(scb, "'"+ret+"'");
	}
	
	
	// ****************************************private and protected***************************
	//是否是play url
	private boolean isPlayUrl(String url){
		return !url.startsWith("file://"); 
	}
	
	@UiThread
	protected  void showAlert(String str){
		AlertDialog.Builder adb=new AlertDialog.Builder(context);
		adb.setMessage(str);
		adb.setPositiveButton(android.R.string.ok, null);
		// Not cancelable, so only the OK button, whose listener is null, can dismiss the dialog.
		adb.setCancelable(false);
		adb.show();
	}
	
	 
	private void openPlayer(String title, String url, int duration,
			int star, String listjson, String userId, String serverAddress,
			boolean isTryLook, int tryLookDuration, String buyProUrl) {
		Log.v(TAG, "Player open url=" + url);
		JSONObject param = new JSONObject();
		try {
			// The player param carries only title, url, trylook and trylook_time; if a put fails,
			// the keys added before it are still sent.
			param.put("title", title).put("url", url).put("trylook", isTryLook).put("trylook_time", tryLookDuration);
		} catch (JSONException e) {
		}
		PlayerActivity_.intent(context).param(param.toString())
				.flags(Intent.FLAG_ACTIVITY_CLEAR_TOP).start();
	}

}
