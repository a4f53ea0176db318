/*
 * Bound service that owns one Client and at most one current Connection, and turns Client status
 * errors into short toasts. Each bind returns a fresh MyBinder whose methods forward to this
 * service, so all bound callers share the same client and connection. connect ends any current
 * connection before creating and starting one for the chosen server; disconnect ends it and
 * forgets it. The client is set up in onReady and released in onDestroy.
 */
package com.talmefen.tvatv.remote;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.widget.Toast;

import com.googlecode.androidannotations.annotations.AfterInject;
import com.googlecode.androidannotations.annotations.EService;
import com.googlecode.androidannotations.annotations.UiThread;
import com.ralteza.homestar.mobile.R;
import com.talmefen.yaokong.communication.Client;
import com.talmefen.yaokong.communication.Client.ClientStatusObservable;
import com.talmefen.yaokong.communication.Client.Connection;
import com.talmefen.yaokong.communication.Proxy.ServerInfo;

import java.util.Observable;
import java.util.Observer;

/**
 * 用于和远程控制类通讯提供服务的类，本类实现了IRemoteClientService接口
 * 接入方通过MyBinder连接使用远程控制
 */
@EService
public class RemoteService extends Service implements IRemoteClientService, Observer {

	private final static String TAG = RemoteService.class.getSimpleName();
	
	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new binder, but every binder calls back into this same service
		// instance.
		return new MyBinder();
	}
	
	/**
	 * 远程通讯类，负责数据处理业务
	 */
	Client client;
	
	/**
	 * 提供给接入方的交互接口，调用转交给RemoteService
	 * @see com.talmefen.yaokong.communication.Client
	 */
	public class MyBinder extends Binder implements IRemoteClientService {

		@Override
		public Client getClient() {
			return RemoteService.this.getClient();
		}

		@Override
		public void connect(ServerInfo server) {
			RemoteService.this.connect(server);
		}

		@Override
		public void disconnect() {
			RemoteService.this.disconnect();
		}
	}
	
	/**
	 * The current connection: replaced by connect, cleared by disconnect, null when none is open.
	 */
	Connection connection;
	/**
	 * Creates the Client only if none was injected, then registers for status changes so errors
	 * become toasts. onDestroy ends the connection and removes this observer before dropping the
	 * client.
	 */
	@AfterInject
	void onReady() {
		if (client == null) {
			client = new Client(this);
		}
		client.getClientStatusObservable().addObserver(this);
	}
	
	@Override
	public void onDestroy() {
		disconnect();
		if (client != null) {
			client.getClientStatusObservable().deleteObserver(this);
			client = null;
		}
		super.onDestroy();
	}
	
	
	@Override
	public Client getClient() {
		return client;
	}

	@UiThread
	void toastError(int code) {
		String msg = null;
		// Status codes other than these four produce no message and so no toast.
		if (code == Client.ERR_UnknownHost) {
			msg = getString(R.string.err_no_rute_to_host);
		} else if (code == Client.ERR_IO) {
			msg = getString(R.string.err_io);
		} else if (code == Client.ERR_PORT_BIND) {
			msg = getString(R.string.err_address_port_already_use);
		} else if (code == Client.ERR_UNKOWN) {
			msg = getString(R.string.err_unkown);
		}
		
		if (msg != null) Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
		
	}
	
	@Override
	public void connect(ServerInfo server) {
		// Ending the previous connection first keeps only one running; if createConnect then
		// returns null, the field ends up null.
		if (connection != null) {
			connection.end();
		}
		
		if (client != null) {
			// Without a client the call only ends the old connection.
			connection = client.createConnect(server.ip);
			if (connection != null) {
				// The server's name is set before start() is called.
				connection.setTargetServerName(server.deviceName);
				connection.start();
			}
		}
		
	}

	@Override
	public void disconnect() {
		if (connection != null) {
			connection.end();
			// Clearing the field makes a second disconnect, such as the one in onDestroy, do
			// nothing.
			connection = null;
		}
	}

	/**
	 * 实现Observer，根据错误信息，进行相应提示
	 */
	@Override
	public void update(Observable observable, Object data) {
		if (observable instanceof Client.ClientStatusObservable) {
			ClientStatusObservable obs = (ClientStatusObservable) observable;
			// The status code from the observable picks the toast text in toastError.
			toastError(obs.getStat());
		}
		
	}

}
