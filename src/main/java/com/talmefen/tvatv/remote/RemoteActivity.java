/*
 * Remote-control screen: buttons, a D-pad, volume keys and a touch pad turn input into Proxy
 * messages sent over the client's current TCP connection, while a ViewFlipper holds the control
 * pages. When the views are ready, it wires the title-bar buttons, binds to the app's remote
 * service and registers itself as an observer of connection changes, which keep the title text
 * current until onDestroy removes it. Button, D-pad and flip handlers first call
 * showDeviceWhenDisconnect, which opens the device list instead of sending when no connection
 * exists.
 */
package com.talmefen.tvatv.remote;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.googlecode.androidannotations.annotations.AfterInject;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.App;
import com.googlecode.androidannotations.annotations.Background;
import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.Extra;
import com.googlecode.androidannotations.annotations.Touch;
import com.googlecode.androidannotations.annotations.UiThread;
import com.googlecode.androidannotations.annotations.ViewById;
import com.ralteza.homestar.mobile.R;
import com.talmefen.tvatv.mobile.TvatvApplication;
import com.talmefen.tvatv.view.TitleBarView;
import com.talmefen.tvatv.view.TvaDpadView;
import com.talmefen.tvatv.view.VolUpDownView;
import com.talmefen.yaokong.communication.Client;
import com.talmefen.yaokong.communication.Proxy;

import java.util.Observable;
import java.util.Observer;

@EActivity(R.layout.remote)
public class RemoteActivity extends Activity implements Observer {
	private static final String TAG = RemoteActivity.class.getSimpleName();
	
	public static final int FUN_MAIN = 0;
	public static final int FUN_VOL = 1;
	public static final int FUN_TOUCH = 2;
	
	@App TvatvApplication app;
	IRemoteClientService remoteServ;
	Client client;
	@ViewById(R.id.flip_panel) ViewFlipper flipPanel;
	
	@ViewById(R.id.titleBar2) TitleBarView titleBar2;
	
	@ViewById(R.id.combo_vol) VolUpDownView volCtrl;
	
	@ViewById(R.id.tvaDpadView1) TvaDpadView dpad;
	
	TextView txtTitle;
	
	@Extra
	int page = FUN_MAIN;
	
	private float lastX;
	private float lastY;
	private boolean isMoving = false;
	
	boolean is_loc_init=false;
	int lmd=5;
	
	@AfterInject void onExtraDataReady() {
		Log.v(TAG, "page=" + page);
	}
	
	@AfterViews
	void onViewsReady() {
		titleBar2.getLeftButton().setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				RemoteActivity.this.finish();
			}
		});
		
		titleBar2.getRightButton().setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				RemoteActivity.this.onClickDevices();
			}
		});
		
		txtTitle = titleBar2.getTitleText();
		
		bindTalmefenRemoteMobileService();
		
		// The page extra is used directly as a child index of flipPanel, so FUN_MAIN, FUN_VOL and
		// FUN_TOUCH map to children 0, 1 and 2.
		flipPanel.setDisplayedChild(page);
		initVolControllerView();
		initDpadView();
	}

	@UiThread
	void updateCurrentConnect(Client.Connection connection) {
		if (connection != null) {
			String name = connection.getTargetServerName();
			txtTitle.setText(getString(R.string.tv_server_linked, name));
		} else {
			txtTitle.setText(R.string.no_tv_server);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-reads the connection each time the screen returns, independent of observer callbacks.
		if (client != null) {
			updateCurrentConnect(client.getTcpConnectionChangedObservable().getConnection());
		}
	}
	
	@ViewById(R.id.seek_sensitivity)
	SeekBar seekSensitivity;

	// 触摸板手势：按下和拖动转发为远程鼠标事件
	GestureDetector.OnGestureListener gdl=new GestureDetector.OnGestureListener(){

		@Override
		public void onShowPress(MotionEvent e) {
			
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			// Sends the absolute screen position of the current point, not the scroll distance.
			// lmd is the sensitivity bar's value, read on each touch.
			Proxy.MouseMoveData dt=new Proxy.MouseMoveData(e2.getRawX(), e2.getRawY(),lmd);

			sendRemoteComplexKey(dt);
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) {
			 return false;
		}

		@Override
		public boolean onDown(MotionEvent e) {
			// Each finger-down on the touch pad queues a mouse-down at the integer screen
			// position, which starts a remote press or drag.
			sendRemoteComplexKey(new Proxy.MouseDownData((int)e.getRawX(), (int)e.getRawY()));
			return true;
		}
		
	};

	/**
	 * Field initializers run in declaration order, so gdl is already set when pgd is built from
	 * it.
	 */
	GestureDetector pgd=new GestureDetector(gdl);

	@Touch({R.id.lay_touch_panel})
	boolean onTouchPanel(MotionEvent me){
		boolean ret=true;
		final int action=me.getAction();
		lmd = seekSensitivity.getProgress();
		Log.v(TAG, "onTouch");
		// The gesture listener has no callback for every lift, so ACTION_UP is handled here and
		// queues a mouse-up. All other actions go to pgd, which turns them into down and scroll
		// callbacks.
		if (action == MotionEvent.ACTION_UP){
			sendRemoteComplexKey(new Proxy.MouseUpData((int)me.getRawX(), (int)me.getRawY()));
		} else {
			ret=pgd.onTouchEvent(me);
		}
		return ret;
	}
	
	@Background void sendRemoteKey(int keyCode) {
		// The connection is looked up on each send, so keys go to whichever server is connected at
		// that moment. Without one, the key is only logged and dropped.
		Client.Connection conn = client.getTcpConnectionChangedObservable().getConnection();
		if (conn != null) {
			conn.send(Proxy.genrate(new Proxy.Data(keyCode)));
		} else {
			Log.v(TAG, "No connection");
		}
	}
	
	/**
	 * Same path as sendRemoteKey but sends the caller's prebuilt Data, which the touch pad uses
	 * for mouse down, move and up.
	 */
	@Background void sendRemoteComplexKey(Proxy.Data data) {
		Client.Connection conn = client.getTcpConnectionChangedObservable().getConnection();
		if (conn != null) {
			conn.send(Proxy.genrate(data));
		} else {
			Log.v(TAG, "No connection");
		}
	}
	
	void initVolControllerView() {
		volCtrl.setVolListener(new VolUpDownView.VolListener() {
			
			@Override
			public void onClick(int buttonId) {
				// Returns early after opening the device list when disconnected, so no volume key
				// is queued.
				if (showDeviceWhenDisconnect()) { return; }
				
				// Button IDs outside these cases send nothing.
				switch (buttonId) {
				case VolUpDownView.VOL_UP:
					sendRemoteKey(26);
					break;
				case VolUpDownView.VOL_DOWN:
					sendRemoteKey(27);
					break;
				}
			}
		});
	}
	
	void initDpadView() {
		dpad.setDpadListener(new TvaDpadView.DPadListener() {
			
			@Override
			public void onClick(int buttonId) {
				if (showDeviceWhenDisconnect()) { return; }
				
				switch (buttonId) {
				case TvaDpadView.OK:
					sendRemoteKey(21);
					break;
				case TvaDpadView.LEFT:
					sendRemoteKey(19);
					break;
				case TvaDpadView.UP:
					sendRemoteKey(17);
					break;
				case TvaDpadView.RIGHT:
					sendRemoteKey(20);
					break;
				case TvaDpadView.DOWN:
					sendRemoteKey(18);
					break;
				}
			}
		});
	}
	
	@Click({R.id.bt_back, R.id.bt_home, R.id.bt_menu, R.id.bt_remote_mute, R.id.bt_right_mouse, R.id.bt_left_mouse})
	void onClickSimpleKey(View v) {
		if (showDeviceWhenDisconnect()) { return; }
		
		// bt_back and bt_right_mouse fall through to the same case, so both send 22.
		switch (v.getId()) {
		case R.id.bt_back:
		case R.id.bt_right_mouse:
			sendRemoteKey(22);
			break;
		case R.id.bt_menu:
			sendRemoteKey(24);
			break;
		case R.id.bt_home:
			sendRemoteKey(23);
			break;
		case R.id.bt_remote_mute:
			sendRemoteKey(32);
			break;
		case R.id.bt_left_mouse:
			sendRemoteKey(74);
			break;
		}
	}
	
	/**
	 * Returns true only when a client exists but has no TCP connection. It then opens
	 * DevicesActivity with FLAG_ACTIVITY_CLEAR_TOP, clearing any activities above an existing
	 * instance in the task, and the caller drops the input. With no client at all it returns
	 * false.
	 */
	boolean showDeviceWhenDisconnect() {
		if(client == null) {
			Log.v("Test", "No remote  client object");
		} else if (client != null && client.getTcpConnectionChangedObservable().getConnection() == null) {
			DevicesActivity_.intent(this)
				.flags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
				.start();
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			return true;
		}
		return false;
	}
	
	@Click({R.id.bt_fliper1, R.id.bt_fliper2_next})
	void onFlipNextPage() {
		// Animations are set before each flip so the motion matches the direction: next slides up,
		// previous slides down.
		flipPanel.setOutAnimation(this, R.anim.push_up_out);
		flipPanel.setInAnimation(this, R.anim.push_up_in);
		flipPanel.showNext();
	}
	
	@Click({R.id.bt_fliper2_prev, R.id.bt_fliper3_prev})
	void onFlipPrevPage() {
		flipPanel.setOutAnimation(this, R.anim.push_down_out);
		flipPanel.setInAnimation(this, R.anim.push_down_in);
		flipPanel.showPrevious();
	}
	
	// 竖直方向的快速滑动用于翻页
	GestureDetector gd = new GestureDetector(new GestureDetector.OnGestureListener() {
		
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}
		
		@Override
		public void onShowPress(MotionEvent e) {
			
		}
		
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			return false;
		}
		
		@Override
		public void onLongPress(MotionEvent e) {
			
		}
		
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) {
			
			
			float vx = Math.abs(velocityX);
			float vy = Math.abs(velocityY);
			
			// Flips only on a mostly vertical fling. vx=30, vy=100 flips, and so does vx=0 with
			// vy=100; vx=30, vy=50 does not, nor does vy=20 or less. A downward fling (positive
			// velocityY) goes to the previous page.
			if (vy > vx * 2 && vy > 20) {
				if (velocityY > 0) {
					onFlipPrevPage();
				} else {
					onFlipNextPage();
				}
			}
			
			return false;
		}
		
		@Override
		public boolean onDown(MotionEvent e) {
			// Returning true for the down event lets the detector keep receiving the rest of the
			// gesture, which onFling needs.
			return true;
		}
	});
	
	@Touch(R.id.flip_panel)
	boolean onTouchFliper(MotionEvent me) {
		// When disconnected, the touch is consumed after the device list opens, so the flipper
		// gesture starts no page change.
		if (showDeviceWhenDisconnect()) { 
			return true;
		}
		
		return gd.onTouchEvent(me);
	}
	
	protected void remoteReady() {
		
	}
	
	boolean bindTalmefenRemoteMobileService() {
		remoteServ = app.getRemoteService();
			
		if (remoteServ != null) {
			client = remoteServ.getClient();
			// Registers as an observer before reading the connection once, so the title is correct
			// now and after each later change.
			client.getTcpConnectionChangedObservable().addObserver(this);
			updateCurrentConnect(client.getTcpConnectionChangedObservable().getConnection());
		}
		return remoteServ != null;
	}
	
	void unbindTalmefenRemoteMobileService() {
		if (client != null) {
			// Observable keeps a reference to each observer, so without this removal the client
			// would keep this activity and keep calling update on it.
			client.getTcpConnectionChangedObservable().deleteObserver(this);
		}
	}
	
	void onClickDevices() {
		DevicesActivity_.intent(this)
						.flags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
						.start();
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}
	
	@Override
	protected void onDestroy() {
		unbindTalmefenRemoteMobileService();
		super.onDestroy();
	}
	
	@Override
	  public void finish() {
	    super.finish();
	    overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	  }

	@Override
	public void update(Observable observable, Object data) {
		// Other observables are ignored, and the connection is read from the observable rather
		// than from the data argument.
		if (observable instanceof Client.TcpConnectionChangedObservable) {
			Client.TcpConnectionChangedObservable obs = (Client.TcpConnectionChangedObservable) observable;
			updateCurrentConnect(obs.getConnection());
		}
	}
}
