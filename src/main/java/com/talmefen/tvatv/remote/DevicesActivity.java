/*
 * Shows the remote servers known to the app's remote client and connects to the one the user taps.
 * When the views are ready, the list view is registered as an observer of the client's server-list
 * and TCP-connection observables, and onDestroy removes it. While registered it updates itself on
 * each change. With no remote service, nothing is registered and the list stays empty.
 */
package com.talmefen.tvatv.remote;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.App;
import com.googlecode.androidannotations.annotations.Background;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.Extra;
import com.googlecode.androidannotations.annotations.ItemClick;
import com.googlecode.androidannotations.annotations.ViewById;
import com.ralteza.homestar.mobile.R;
import com.talmefen.tvatv.mobile.TvatvApplication;
import com.talmefen.tvatv.view.TitleBarView;
import com.talmefen.yaokong.communication.Client;
import com.talmefen.yaokong.communication.Proxy;

@EActivity(R.layout.remote_devices_2)
public class DevicesActivity extends Activity{
	private static final String TAG = DevicesActivity.class.getSimpleName();
	@App TvatvApplication app;
	IRemoteClientService remoteServ;
	@ViewById(R.id.titleBar2) TitleBarView titleBar2;
	TextView txtTitle;
	@ViewById(R.id.ls_devices) RemoteServerListView lsDevices;
	
	@Extra
	String pushUrl = "";
	
	@Extra
	String pushJson = "";
	
	Client client;
	
	@AfterViews
	void onViewsReady() {
		titleBar2.getLeftButton().setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				DevicesActivity.this.finish();
			}
		});
		
		txtTitle = titleBar2.getTitleText();
		bindTalmefenRemoteMobileService();
		
		// Visibility is decided from the count at this point, after binding has loaded the current
		// server list.
		if (lsDevices.getDataCount() == 0) {
			lsDevices.setVisibility(View.INVISIBLE);
		} else {
			lsDevices.setVisibility(View.VISIBLE);
		}
	}
	
	@ItemClick(R.id.ls_devices) void onSelectDevice(Proxy.ServerInfo item) {
		// Highlights the tapped server by IP at once, before the background connect finishes.
		lsDevices.setSelectedData(null, item.ip);
		connectServer(item);
	}
	
	@Background void connectServer(Proxy.ServerInfo server) {
		if (remoteServ != null) {
			remoteServ.connect(server);
		}
	}
	
	boolean bindTalmefenRemoteMobileService() {
		remoteServ = app.getRemoteService();
			
		if (remoteServ != null) {
			client = remoteServ.getClient();
			client.getServerListChangedObservable().addObserver(lsDevices);
			// Seeds the list with servers already known, because an observer only hears about
			// later changes.
			lsDevices.setData(client.getServerListChangedObservable().getList());
			client.getTcpConnectionChangedObservable().addObserver(lsDevices);
			lsDevices.setSelectedData(client.getTcpConnectionChangedObservable().getTargetIp(), null);
		}
		return remoteServ != null;
	}
	
	void unbindTalmefenRemoteMobileService() {
		if (client != null) {
			client.getServerListChangedObservable().deleteObserver(lsDevices);
			client.getTcpConnectionChangedObservable().deleteObserver(lsDevices);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Re-syncs the highlight with the connection's current target IP each time the activity
		// returns to the front.
		if (client != null)
			lsDevices.setSelectedData(client.getTcpConnectionChangedObservable().getTargetIp(), null);
	}
	
	@Override
	protected void onDestroy() {
		unbindTalmefenRemoteMobileService();
		super.onDestroy();
	}
	
	@Override
	  public void finish() {
	    super.finish();
	    // Called after super.finish so the closing transition slides right, the reverse of the
	    // slide-left used when RemoteActivity opens this screen.
	    overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	  }
}
