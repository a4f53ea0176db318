/*
 * Exposes a JavaScript object named Task that reports the number of tasks and opens the task list
 * screen. init looks up the task-count observable through the application and registers this
 * object as its observer. update then runs the callback most recently given to UpdateInfo with the
 * new count, and releaseThis unregisters again. init must therefore run before counts can flow,
 * and UpdateInfo must run before update has a callback to call.
 */
package com.talmefen.webx.js;

import android.app.Activity;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import com.googlecode.androidannotations.annotations.App;
import com.googlecode.androidannotations.annotations.EBean;
import com.googlecode.androidannotations.annotations.RootContext;
import com.googlecode.androidannotations.annotations.UiThread;
import com.talmefen.tvatv.mobile.ITaskManager;
import com.talmefen.tvatv.mobile.TaskManagerActivity_;
import com.talmefen.tvatv.mobile.TvatvApplication;
import com.talmefen.util.DEBUG;
import com.talmefen.webx.BaseJsExtendObject;

import java.util.Observable;
import java.util.Observer;

@EBean
public class TaskExtend extends BaseJsExtendObject implements Observer {
	private static final String TAG=TaskExtend.class.getSimpleName();
	@RootContext 
	Activity context;
	@App 
	TvatvApplication app;
	ITaskManager.TaskCountChangedObservable taskCountChangedObservable;
	/**
	 * Starts empty and is replaced by each UpdateInfo call; update passes it to runJs with the
	 * count as a string, for example "3".
	 */
	String onCountChangedCallback="";
	
	protected TaskExtend() {
		super();
		jsName = "Task";
	}

	@JavascriptInterface
	public void UpdateInfo(String scb, String fcb){
		DEBUG.i(TAG, "->updateInfo");
		onCountChangedCallback=scb;
		if(this.taskCountChangedObservable!=null){
			int count=taskCountChangedObservable.getCount();
			this.runJs(scb, ""+count);
		}
	}
	
	@JavascriptInterface 
	public void ShowList(String scb,String fcb){
		DEBUG.i(TAG, "->showList");
		showRunningTasks();
		this.runJs(scb, "");
	}
	
	@UiThread
	protected void showRunningTasks(){
		TaskManagerActivity_.intent(context).flags(Intent.FLAG_ACTIVITY_CLEAR_TOP).start();
	}
	
	
	
	@Override
	public BaseJsExtendObject init(){
		super.init();
		// Each lookup is null-checked. Without an application, task manager or observable, the
		// object still initialises, but it never receives updates and UpdateInfo sends no count.
		if(app!=null){
			if(app.getTaskManager()!=null){
				taskCountChangedObservable=app.getTaskManager().getTaskCountChangedObservable();
				if(taskCountChangedObservable!=null)
					taskCountChangedObservable.addObserver(this);
			}
		}
		return this;
	}
	
	@Override
	public void releaseThis(){
		if(taskCountChangedObservable!=null)
			taskCountChangedObservable.deleteObserver(this);
		super.releaseThis();
	}

	@Override
	public void update(Observable observable, Object data) {
		if(observable instanceof ITaskManager.TaskCountChangedObservable){
			ITaskManager.TaskCountChangedObservable countObservable=(ITaskManager.TaskCountChangedObservable)observable;
			DEBUG.d(TAG, "onCountChangedCallback="+this.onCountChangedCallback+",count="+countObservable.getCount());
			this.runJs(onCountChangedCallback, ""+countObservable.getCount());
		}
	}
	
	
}
