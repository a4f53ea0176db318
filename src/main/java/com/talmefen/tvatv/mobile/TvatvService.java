/*
 * Keeps a small set of string-keyed reservations in a map that is loaded from a JSON file in the
 * app's data directory and rewritten whenever a bound client adds or removes an entry through
 * MyBinder. A Timer runs every 30 seconds. Each tick first alerts the user about entries whose
 * deadline is within 45 seconds of now and drops them. It then drops entries whose deadline passed
 * more than 45 seconds ago. The alert is a dialog when HomeActivity reports it is running,
 * otherwise a status-bar notification. Map access in the tick, add and remove paths is
 * synchronized on the map itself.
 */
package com.talmefen.tvatv.mobile;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;
import android.view.View;

import com.googlecode.androidannotations.annotations.AfterInject;
import com.googlecode.androidannotations.annotations.Bean;
import com.googlecode.androidannotations.annotations.EService;
import com.googlecode.androidannotations.annotations.SystemService;
import com.googlecode.androidannotations.annotations.UiThread;
import com.ralteza.homestar.mobile.R;
import com.talmefen.tvatv.mobile.player.PlayerActivity_;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@EService
public class TvatvService extends Service implements IReservationManager{
	/**
	 * Shorter than the 45 s window on each side of a deadline, so while ticks keep their schedule
	 * at least one tick lands inside that 90 s span and catches the entry.
	 */
	private static final long PERIOR_CHECKING = 30*1000;//30sec
	private static final String TAG = TvatvService.class.getSimpleName();
	 /**
	  * addItem refuses new keys once the map holds this many entries.
	  */
	 static int MAX = 10;
	HashMap<String, ItemInfo> map= new HashMap<String, ItemInfo>();
	private static final long TIMER_RANGE = 45*1000; //45 sec
	Timer t;
	/**
	 * Set by both checks while they run; the timer task skips a tick while it is true.
	 */
	private boolean bChecking = false;
	@Bean
	SystemAlertDialog dlg;
	@SystemService
	NotificationManager nm;
	@AfterInject
	protected void ready(){
		// Loaded before scheduling because the first tick runs with zero delay and must see saved
		// entries.
		disserilize(map);
		Log.v(TAG, "remmeber >>>"+map.toString());
		t = new Timer();
		t.schedule(new TimerTask() {
			@Override
			public void run() {
				if(!bChecking){
					// Due entries are notified and removed first. The cleanup then only drops
					// entries that were never caught in the window, such as ones loaded from the
					// file long after their deadline.
					checkingBook();
					clearDeadBook();
				}
			}
		}, 0, PERIOR_CHECKING);
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, Service.START_STICKY, startId);
	}
	@Override
	public void onDestroy() {
		Log.v(TAG, "destroy");
		t.cancel();
		dlg.hide();
		// Saved again after the timer is cancelled, so entries the checks removed stay removed.
		serilize(map);
		super.onDestroy();
	}
	private void disserilize(HashMap<String, ItemInfo> items){
		// Only the first line is read, which works because serilize writes the whole array via
		// JSONArray.toString on a single line.
		File f = new File(getApplicationInfo().dataDir+"/yuyue/yuyue.json");
		if(!f.exists()){
			Log.v(TAG, "No yuyue file");
		}else{
			try (FileInputStream in = new FileInputStream(f)) {
				List<String> lines = IOUtils.readLines(in);
				if(lines != null && lines.size()>0){
					String jsonText = lines.get(0);
					try {
						JSONArray jsa = new JSONArray(jsonText);
						int n = jsa.length();
						for(int i=0;i<n;i++){
							JSONObject jso = jsa.getJSONObject(i);
							// optString yields an empty string for a missing field. A missing
							// delay or deadline throws JSONException, which ends the loop but
							// keeps entries already put.
							String key = jso.optString("key");
							ItemInfo info = new ItemInfo();
							info.url = jso.optString("url");
							info.title = jso.optString("title");
							info.content = jso.optString("content");
							info.type = jso.optInt("type");
							info.delay = jso.getLong("delay");
							info.deadline = jso.getLong("deadline");
							synchronized (items) {
								items.put(key, info);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}	
		}
	}
	private void serilize(HashMap<String, ItemInfo> items){
		// The whole map is written each time. i only advances when put succeeds, so a failed item
		// leaves no gap in the array.
		JSONArray jsa = new JSONArray();
		int i=0;
		Set<String> keyset = items.keySet();
		for(String key : keyset ){
			JSONObject itemJson = new JSONObject();
			try {
				// putOpt skips null values, so a null field is omitted and comes back as an empty
				// string on load.
				itemJson.putOpt("key", key);
				ItemInfo info = items.get(key);
				itemJson.putOpt("url", info.url);	
				itemJson.putOpt("content", info.content);
				itemJson.putOpt("title", info.title);
				itemJson.putOpt("type", info.type);
				itemJson.putOpt("delay", info.delay);
				itemJson.putOpt("deadline", info.deadline);
				jsa.put(i++, itemJson);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		String json = jsa.toString();
		Log.v(TAG, "To save>>>"+json);
		File dir = new File(getApplicationInfo().dataDir+"/yuyue");
		if(!dir.exists()){
			dir.mkdirs();
		}
		File f = new File(dir, "yuyue.json");
		if(!f.exists()){
			try {
				f.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// FileOutputStream truncates the existing file, so it ends up holding only the current
		// map.
		try (FileOutputStream out = new FileOutputStream(f)) {
			IOUtils.write(json, out);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new binder, but all of them forward to this one service and its map.
		return new MyBinder();
	}
	public class MyBinder extends Binder implements IReservationManager{
		@Override
		public int addItem(String key, ItemInfo info) { 
			return TvatvService.this.addItem(key, info);
		}
		@Override
		public int removeItem(String key) {
			return TvatvService.this.removeItem(key);
		}
	}
	private void checkingBook(){
		bChecking = true;
		long now = System.currentTimeMillis();
		Set<String> removekeyset = new HashSet<String>();
		synchronized (map) {
			Set<String> keyset = map.keySet();
			for(String key : keyset){
				ItemInfo info = map.get(key);
				if(info == null){continue;}
				// Example: deadline 100000, now 60000 gives |40000| < 45000, so the entry is due.
				// A deadline up to 45 s in the past also counts.
				if(Math.abs(info.deadline-now)<TIMER_RANGE){
					// due now: remember for removal and notify the user
					removekeyset.add(key);
					popBookInfo(map, key, info);
				}
			}
			// Removal happens in a second loop because removing keys while iterating keySet would
			// throw ConcurrentModificationException.
			for(String key : removekeyset ){
				map.remove(key);
			}

		}
		bChecking = false;
	}
	private void popBookInfo(HashMap<String, ItemInfo> items, String key ,ItemInfo info){
		Log.v(TAG,"pop BookInfo:"+info);
		if(HomeActivity.isRunning()){
			showPopDlg(info);
		}else{
			Log.v(">>>","key="+key+",size="+items.size());
			Intent it = HomeActivity_.intent(this).
					title(info.content).
					url(info.url).
					get();
			int icon = getApplicationInfo().icon;
			// Title and a newline come before the content unless the title is empty; title "A",
			// content "B" gives "A\nB".
			CharSequence tickerText = (info.title.equals("")?"":(info.title+"\n"))+info.content;
			long when = System.currentTimeMillis();
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, it, 0);
			Notification notice = new Notification.Builder(this).setSmallIcon(icon).setTicker(tickerText).setWhen(when)
					.setContentTitle(info.title).setContentText(info.content).setContentIntent(contentIntent).setAutoCancel(true).build();
			// The fixed id 1 means each new notification replaces the previous one in the status
			// bar.
			nm.notify(1, notice);
		}
	}
	/**
	 * Runs on the main thread, because it is called from the Timer thread and touches the dialog.
	 */
	@UiThread
	protected void showPopDlg(final ItemInfo info){
		dlg.setTitle(info.title);
		dlg.setMessage(info.content);
		// Type 2 gets the play label and opens PlayerActivity; any other type gets the open label
		// and SupperWindowsActivity.
		String ok = getString(info.type == 2?R.string.play : R.string.open);
		dlg.setButton1(ok, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(info.type==2){
					String params = String.format("{title:\"%s\",url:\"%s\"}",
							info.content,info.url);
					PlayerActivity_.intent(TvatvService.this).
					param(params).flags(Intent.FLAG_ACTIVITY_NEW_TASK).start();
				}else{
					SupperWindowsActivity_.intent(TvatvService.this)
					.title(info.title).url(info.url).flags(Intent.FLAG_ACTIVITY_NEW_TASK)
					.start();
				}
			}
		});
		String no = getString(android.R.string.cancel);
		dlg.setButton2(no, null);
		dlg.show(60*1000);
	}
	private void clearDeadBook(){
		bChecking = true;
		long now = System.currentTimeMillis();
		synchronized (map) {
			Set<String> removekeyset = new HashSet<String>();
			Set<String> keyset = map.keySet();
			for(String key : keyset){
				ItemInfo info = map.get(key);
				if(info == null){continue;}
				// Example: deadline 0, now 50000 gives 50000 > 45000, so the entry is removed. At
				// exactly 45000 it stays until the next tick.
				if((now-info.deadline)>TIMER_RANGE){
					// expired entry
					removekeyset.add(key);
				}
			}
			for(String key : removekeyset ){
				map.remove(key);
			}

		}
		bChecking = false;
	}
	@Override
	public  int addItem(String key, ItemInfo info) {
		// Returns -1 when full. Otherwise returns 1, including when the key already exists, in
		// which case the stored entry is left unchanged and nothing is saved.
		int rc = 1;
		synchronized (map) {
			if(map.size()>=MAX){
				rc = -1;
			}else{
				if(!map.containsKey(key)){
					map.put(key, info);
					Log.v(TAG, "map size="+map.size());
					if(!map.containsKey(key)){
						rc = 0;
					}
					// The file is written inside the lock, so its contents match the map at that
					// moment.
					serilize(map);
				}
			}			
		}
		return rc;
	}
	@Override
	public  int removeItem(String key) {
		// Returns -1 when the map is empty or the key is absent, and 1 after a removal, which is
		// then saved.
		int rc = -1;
		synchronized (map) {
			if(map.size()==0 ){
				rc = -1;
			}else{
				if(map.containsKey(key)){
					map.remove(key);
					Log.v(TAG,"map size="+map.size());
					rc = map.containsKey(key)?0:1;
					serilize(map);
				}
			}			
		}
		return rc;
	}
}
