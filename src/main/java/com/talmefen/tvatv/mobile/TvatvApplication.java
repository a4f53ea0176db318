/*
 * Holds app-wide state: the config map read from config.xml, the screen-capture helper, the
 * location helper, a stack of IRunCodeOnResume objects, and cached handles to three services.
 * onCreate starts the remote, Tva and upload-task services. Activities then ask for a
 * ServiceBinder and call bind and unbind on it. Each connection callback stores the received
 * binder in a field, so getRemoteService, getBookingService and getTaskManager return null until a
 * binder for that service has connected.
 */
package com.talmefen.tvatv.mobile;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.baidu.location.LocationApplication;
import com.googlecode.androidannotations.annotations.Bean;
import com.googlecode.androidannotations.annotations.EApplication;
import com.talmefen.tvatv.mobile.util.ScreencapUtil;
import com.talmefen.tvatv.remote.IRemoteClientService;
import com.talmefen.tvatv.remote.RemoteService_;
import com.talmefen.tvatv.mobile.util.ConfigParser;
import com.talmefen.util.DEBUG;

import java.util.Map;
import java.util.Stack;

@EApplication
public class TvatvApplication extends LocationApplication {
	
	@Bean LocationHelper locationHelper;
	ScreencapUtil screencap;
	
	private final static String TAG = TvatvApplication.class.getSimpleName();
	/**
	 * pop and peek on an empty java.util.Stack throw EmptyStackException, so callers should check
	 * getRunCodeOnResumeCount first.
	 */
	private Stack<IRunCodeOnResume> sRunCodeOnResume = new Stack<IRunCodeOnResume>();
	private Map<String, String> cfgMap; 
	private IReservationManager bookingService;
	IRemoteClientService remoteService = null;
	private String baseUrl = "";
	ITaskManager taskManager;

	public Stack<IRunCodeOnResume> getRunCodeOnResumeStack() {
		return sRunCodeOnResume;
	}

	public void pushRunCodeOnResume(IRunCodeOnResume activity) {
		sRunCodeOnResume.push(activity);
	}
	
	public IRunCodeOnResume popRunCodeOnResume() {
		return sRunCodeOnResume.pop();
	}

	public IRunCodeOnResume getTopRunCodeOnResume() {
		return sRunCodeOnResume.peek();
	}

	public IRunCodeOnResume getSecondTopRunCodeOnResume() {
		// With three entries this returns elementAt(1), the entry just under the top. With fewer
		// than two entries it returns null.
		int n = sRunCodeOnResume.size();
		if (n >= 2) {
			return sRunCodeOnResume.elementAt(n-2);
		}
		return null;
	}
	
	public int getRunCodeOnResumeCount() {
		return sRunCodeOnResume.size();
	}
	
	@Override
	public void onCreate() { 
		super.onCreate();
		
		ConfigParser cp = new ConfigParser(this);
		// The config is loaded before any service is started.
		this.cfgMap = cp.getConfig("config.xml");
		
		screencap = new ScreencapUtil(this);
		
		startRemotService();
		startTvaService();		
		
		// The services are started, not bound, so they keep running whether or not an activity is
		// currently bound to them.
		UploadTaskService_.intent(this).flags(Intent.FLAG_ACTIVITY_NEW_TASK).start();
	}
	
	private void startRemotService() {
		RemoteService_.intent(this).flags(Intent.FLAG_ACTIVITY_NEW_TASK).start();
	}
	
	private void startTvaService() {
		TvatvService_.intent(this).flags(Intent.FLAG_ACTIVITY_NEW_TASK).start();
	}
	
	public LocationHelper getLocationHelper() {
		return locationHelper;
	}
	
	public boolean initLocationHelper(Activity activity) {
		// Creates an instance only when release has cleared the field, then always calls init and
		// returns true.
		if (this.locationHelper == null) 
	      this.locationHelper = LocationHelper_.getInstance_(activity);
		this.locationHelper.init();
		return true;
	}

	public void releaseLocationHelper() {
		if (this.locationHelper != null)
			this.locationHelper.destroy();
		// Clearing the field makes the next initLocationHelper obtain a fresh instance.
		this.locationHelper = null;
	}
	
	public IReservationManager getBookingService() {
		return bookingService;
	}
	
	public IRemoteClientService getRemoteService() {
		return remoteService;
	}

	public Map<String, String> getCfgMap() {
		return cfgMap;
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}
	
	public ScreencapUtil getScreencap(){
		return screencap;
	}

	public interface OnServiceBindListener {
		void onGetTarget(Object target);
	}

	/**
	 * Binds one service to one activity through one connection. bBinded stops bind from calling
	 * bindService twice, and unbind calls unbindService only after bind has run.
	 */
	public class ServiceBinder {
		Activity activity;
		ServiceConnection conn;
		Intent intent;
		boolean bBinded = false;

		public ServiceBinder(Activity activity, ServiceConnection conn, Intent intent) {
			this.activity = activity;
			this.conn = conn;
			this.intent = intent;
		}
		
		public void bind() {
			if (!bBinded) {
				try {
					Log.w("TALMEFEN", "bind services : " + intent);
					activity.bindService(intent, conn, Context.BIND_AUTO_CREATE);
				} catch (Exception e) {
					Log.w("TALMEFEN", "meet a bind services error : " + e.getLocalizedMessage());
				}
				bBinded = true;
			}
		}
		public void unbind() {
			if (bBinded)	activity.unbindService(conn);
		}
	}

	public ServiceBinder getRemoteServiceBinder(Activity activity, final OnServiceBindListener getter){
		ServiceConnection conn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				DEBUG.i(TAG, "Remote Service Disconnected");
				if (getter != null) {
					getter.onGetTarget(null);
				}
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				DEBUG.i(TAG, "Remote Service Connected");
				// The cast only succeeds if the returned binder implements the interface, which
				// means an in-process service.
				// Cached on connect. A disconnect tells the listener null but keeps this field.
				remoteService = (IRemoteClientService) service;
				if (getter != null) {
					getter.onGetTarget(remoteService);
				}
			}
		};
		Intent it = RemoteService_.intent(activity).flags(Intent.FLAG_ACTIVITY_NEW_TASK).get();
		return new ServiceBinder(activity, conn, it);
	}

	public ServiceBinder getTvaServiceBinder(Activity activity, final OnServiceBindListener getter){
		ServiceConnection conn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				DEBUG.i(TAG, "Tva Service Disconnected");
				if (getter != null) {
					getter.onGetTarget(null);
				}
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				DEBUG.i(TAG, "Tva Service Connected");
				// Cached like remoteService. A disconnect passes null to the listener but leaves
				// this field set.
				bookingService = (IReservationManager) service;
				if (getter != null) {
					getter.onGetTarget(bookingService);
				}
			}
		};
		// The intent is built from the application context, while the bind itself goes through the
		// activity.
		Intent it = TvatvService_.intent(this).get();
		return new ServiceBinder(activity, conn, it);
	}

	public ITaskManager getTaskManager() {
		return taskManager;
	}

	public ServiceBinder getTaskServiceBinder(Activity activity, final OnServiceBindListener getter) {
		ServiceConnection conn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				DEBUG.i(TAG, "TaskManager  Disconnected");
				if (getter != null) {
					getter.onGetTarget(null);
				}
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				DEBUG.i(TAG, "TaskManager  Connected");
				taskManager = ((ITaskManager) service);
				// clearIdles is called on every connect, before the listener receives the manager.
				taskManager.clearIdles();
				if (getter != null) {
					getter.onGetTarget(taskManager);
				}
			}
		};
		
		Intent it = UploadTaskService_.intent(this).get();
		return new ServiceBinder(activity, conn, it);
	}
}
