/*
 * Shows the discovered remote servers as a list and marks which one is connected and which one is
 * being connected. Server lists and connection targets come in through setData and
 * setSelectedData, or, as an Observer, from Client's ServerListChangedObservable and
 * TcpConnectionChangedObservable. Every route ends in updateServerList or updateConnectServer,
 * which copy the values into the inner DeviceAdapter and ask it to redraw. The adapter is created
 * in the constructor, so it exists before any update arrives. Each row's state comes from
 * comparing that server's ip with the connected and connecting addresses in getView.
 */
package com.talmefen.tvatv.remote;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.googlecode.androidannotations.annotations.EViewGroup;
import com.googlecode.androidannotations.annotations.UiThread;
import com.ralteza.homestar.mobile.R;
import com.talmefen.yaokong.communication.Client;
import com.talmefen.yaokong.communication.Client.ServerListChangedObservable;
import com.talmefen.yaokong.communication.Client.TcpConnectionChangedObservable;
import com.talmefen.yaokong.communication.Proxy.ServerInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * 必须在UI线程中使用
 */
@EViewGroup
public class RemoteServerListView extends ListView implements Observer {
	
	/**
	 * 初始化
	 * @param context
	 */
	public RemoteServerListView(Context context) {
		// Delegates with null attributes so both constructors reach the adapter setup in the
		// two-argument one.
		this(context, null);
	}

	/**
	 * 初始化
	 * @param context
	 */
	public RemoteServerListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Installs the adapter right after super, so the update methods always find adpt set.
		initThis();
	}
	
	/**
	 * Applied only when a row view is first inflated; rows already created keep their old colour,
	 * so set this before the list fills.
	 */
	int textColor = Color.BLACK;
	public void setTextColor(int color) {
		this.textColor = color;
	}
	
	/**
	 * Adapter over the copied server list; selectIp and connectingIp decide, for each row, which
	 * of the two state icons is visible.
	 */
	class DeviceAdapter extends BaseAdapter {
		
		String selectIp = null;             //已经连接上的设备地址
		String connectingIp = null;         //正在连接的服务地址
		
		@Override
		public int getCount() {
			// An adapter with no list yet reports zero rows instead of failing.
			return (data == null) ? 0 : data.size();
		}

		@Override
		public ServerInfo getItem(int position) {
			return (data == null) ? null : data.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so ids cannot tell rows apart.
			return 0;
		}
		
		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			Hold hold = null;
		
			// Recycled rows carry their Hold in the tag, so the findViewById lookups run only once
			// per inflated row.
			if (convertView == null) {
				
				convertView = View.inflate(getContext(), R.layout.remote_device_item, null);
				hold = new Hold();
				hold.title = (TextView) convertView.findViewById(R.id.txt_title);
				hold.title.setTextColor(textColor);
				hold.linked = (ImageView) convertView.findViewById(R.id.ck_linked);
				hold.connecting = (ProgressBar) convertView.findViewById(R.id.pp_connecting);
				convertView.setTag(hold);
				
			} else {
				hold = (Hold) convertView.getTag();
			}
			
			ServerInfo item = getItem(pos);
			// When the name is missing, the title text is left as the reused row had it.
			if (item != null && item.deviceName != null) {
				hold.title.setText(item.deviceName);
			}
			
			// The connected address wins over the connecting one: if both equal this ip, the check
			// mark shows and the spinner hides. Matching the connected ip also clears
			// connectingIp, so once the target is reached the spinner stays off on later redraws.
			if (item.ip.equals(selectIp)) {
				hold.linked.setVisibility(View.VISIBLE);
				hold.connecting.setVisibility(View.INVISIBLE);
				connectingIp = null;
			} else if (item.ip.equals(connectingIp)) {
				hold.linked.setVisibility(View.INVISIBLE);
				hold.connecting.setVisibility(View.VISIBLE);
			} else {
				hold.linked.setVisibility(View.INVISIBLE);
				hold.connecting.setVisibility(View.INVISIBLE);
			}
			
			return convertView;
		}
		
		/**
		 * Replaced as a whole by updateServerList; getCount and getItem treat null as empty.
		 */
		List<ServerInfo> data = null;
		
		class Hold {
			TextView title;
			ImageView linked;
			ProgressBar connecting;
		}
		
	}
	
	DeviceAdapter adpt;
	void initThis() {
		adpt = new DeviceAdapter();
		setAdapter(adpt);
	}
	
	/**
	 * 获取数据列表的数量
	 * @return
	 */
	public int getDataCount() {
		// Gives 0 when the adapter is missing or holds no list yet.
		return (adpt != null) ? adpt.getCount() : 0;
	}
	
	/**
	 * 设置数据集合
	 * @param list
	 */
	public void setData(Collection<ServerInfo> list) {
		updateServerList(list);
	}

	/**
	 * 选定连接点
	 * @param select 已经连接上的点
	 * @param wantSelect 正在连接中的点
	 */
	public void setSelectedData(String select, String wantSelect) {
		// Passing null for either address hides the matching icon on every row, because
		// equals(null) is false.
		updateConnectServer(select, wantSelect);
	}
	
	/** 
	 * 观察者模式，通过Client.ServerListChangedObservable和Client.TcpConnectionChangedObservable更新ListView
	 */
	@Override
	public void update(Observable observable, Object data) {
		// A server list change replaces the rows; a connection change marks its target as
		// connected and clears any connecting mark, because wantSelect is passed as null.
		if (observable instanceof Client.ServerListChangedObservable) {
			ServerListChangedObservable obs = (ServerListChangedObservable) observable;
			updateServerList(obs.getList());
		} else if (observable instanceof Client.TcpConnectionChangedObservable) {
			TcpConnectionChangedObservable obs = (TcpConnectionChangedObservable) observable;
			updateConnectServer(obs.getTargetIp(), null);
		}
	}
	
	@UiThread
	void updateConnectServer (String selected, String wantSelect) {
		if (adpt != null) {
			adpt.selectIp = selected;
			adpt.connectingIp = wantSelect;
			// notifyDataSetChanged makes the list call getView again, so the new addresses take
			// effect on the visible rows.
			adpt.notifyDataSetChanged();
		}
	}
	
	@UiThread
	void updateServerList(Collection<ServerInfo> list) {
		if (adpt != null) {
			// Copies the elements into a new list, so later changes to the caller's collection do
			// not change the rows until the next update.
			ArrayList<ServerInfo> ls = new ArrayList<ServerInfo>();
			for (ServerInfo one : list) {
				ls.add(one);
			}
			adpt.data = ls;
			adpt.notifyDataSetChanged();
			// An empty list hides the whole view.
			if (ls.size() > 0) {
				setVisibility(View.VISIBLE);
			} else {
				setVisibility(View.INVISIBLE);
			}
		}
	}
	
}
