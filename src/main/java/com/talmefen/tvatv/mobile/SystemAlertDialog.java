/*
 * Shows a custom alert layout as a system-alert window through the WindowManager, with a title, a
 * message and two buttons. Setters only store values; show copies them into the views, attaches
 * the view if needed, and starts a timer that hides it after a timeout. Either button runs its
 * optional listener and then hides. The alertAttached flag keeps each addView paired with one
 * removeView.
 */
package com.talmefen.tvatv.mobile;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.googlecode.androidannotations.annotations.AfterInject;
import com.googlecode.androidannotations.annotations.EBean;
import com.googlecode.androidannotations.annotations.RootContext;
import com.googlecode.androidannotations.annotations.SystemService;
import com.googlecode.androidannotations.annotations.UiThread;
import com.ralteza.homestar.mobile.R;

import java.util.Timer;
import java.util.TimerTask;

@EBean
public class SystemAlertDialog {
	
	@SystemService WindowManager wm;
	
	@RootContext Context context;
	
	View alert;
	TextView t_title;
	TextView t_content;
	Button btOk;
	Button btNo;
	
	/**
	 * Built once in onReady and reused on every attach.
	 */
	WindowManager.LayoutParams wmParams;
	

	
	String title="";
	String message="";
	String button1Text="";
	String button2Text="";
	
	/**
	 * Optional; when null, a button only hides the alert.
	 */
	View.OnClickListener button1Listener;
	View.OnClickListener button2Listener;
	
	
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getButton1Text() {
		return button1Text;
	}

	public void setButton1Text(String button1Text) {
		this.button1Text = button1Text;
	}

	public String getButton2Text() {
		return button2Text;
	}

	public void setButton2Text(String button2Text) {
		this.button2Text = button2Text;
	}
	

	/**
	 * Takes effect on the next show, which copies the stored text into the views.
	 */
	public void setButton1(String text,View.OnClickListener click){
		button1Text=text;
		button1Listener=click;
	}

	public void setButton2(String text,View.OnClickListener click){
		button2Text=text;
		button2Listener=click;
	}

	boolean alertAttached=false;
	/**
	 * Latest auto-hide timer; cancelled when show is called again.
	 */
	Timer timer;
	
	@AfterInject
	void onReady(){
		alert=View.inflate(context, R.layout.dlg_alert, null);
		t_title=(TextView)alert.findViewById(R.id.txt_title);
		t_content=(TextView)alert.findViewById(R.id.txt_content);
		btOk=(Button)alert.findViewById(R.id.bt_ok);
		btNo=(Button)alert.findViewById(R.id.bt_no);
		t_title.setText(title);
		t_content.setText(message);
		btOk.setText(button1Text);
		btNo.setText(button2Text);
		// Each button runs its listener before hiding, so the listener sees the alert still
		// attached.
		btOk.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(button1Listener!=null){
					button1Listener.onClick(v);
				}
				hide();
			}
		});
		btNo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(button2Listener!=null){
					button2Listener.onClick(v);
				}
				hide();
			}
		});
		//the parameters of system window
		wmParams = new WindowManager.LayoutParams();
		// A system-alert window draws over other apps and needs the SYSTEM_ALERT_WINDOW
		// permission.
		wmParams.type=WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
		wmParams.format=PixelFormat.RGBA_8888;
		wmParams.flags=WindowManager.LayoutParams.FLAG_FULLSCREEN;
		// Margins are fractions of the display size, 0.2 on each axis.
		wmParams.horizontalMargin=0.2f;
		wmParams.verticalMargin=0.2f;
	}
	
	void show(){
		// The default timeout is 10000 ms, i.e. 10 seconds.
		show(10000);
	}
	
	@UiThread
	void show(int timeout){
		t_title.setText(title);
		t_content.setText(message);
		btOk.setText(button1Text);
		btNo.setText(button2Text);
		// Attached only once; a repeated show only refreshes the text and restarts the timer.
		if(!alertAttached&&alert!=null){
			wm.addView(alert, wmParams);
			alertAttached=true;
		}
		// Cancelling the old timer stops an earlier timeout from hiding a newly shown alert early.
		if(timer!=null){
			timer.cancel();
		}
		Timer t=new Timer();
		timer=t;
		t.schedule(new TimerTask() {
			
			@Override
			public void run() {
				// Runs on the timer's thread; hide is routed to the UI thread, and cancelling ends
				// the timer thread.
				hide();
				t.cancel();
			}
		}, timeout);
	}
	
	@UiThread
	void hide(){
		// Hiding twice, e.g. by a button and then the timer, is a no-op the second time.
		if(alertAttached&&alert!=null){
			wm.removeView(alert);
			alertAttached=false;
		}
	}
}
