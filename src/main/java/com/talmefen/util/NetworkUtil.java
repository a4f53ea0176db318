/*
 * Reads the device's network state through Android system services and turns it into int codes or
 * MyNetworkInfo records. getCurrentNetStatus maps the active connected network to one of the int
 * constants, and getNetworkInfo switches on that code to build a record with a type name, a
 * sub-type label and a strength, asking WifiManager or TelephonyManager as needed. Mobile strength
 * comes from the static rssi field, which a one-shot listener updates later on its own schedule.
 * getLocalIp returns the WiFi address when WiFi is active, else the first site-local address found
 * on any interface.
 */
package com.talmefen.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * 获取网络相关信息的工具类
 */
public class NetworkUtil {
	/**
	 * 当前无网络
	 */
	static final public int NO_NETWORK = -1;
	/**
	 * WIFI连接
	 */
	static final public int WIFI_ON = 1;
	/**
	 * 移动网络连接
	 */
	static final public int MOBILE_ON = 3;
	/**
	 * 以太网连接
	 */
	static final public int ETH_ON = 5;
	/**
	 * WIMAX（802.16）
	 */
	static final public int WIMAX_ON = 6;
	/**
	 * 网络信息
	 */
	static public class MyNetworkInfo {
		/**
		 * 网络类型：eth 以太网，mobile 移动网络，wifi WIFI网络，off 无网络
		 */
		public String net_type = "";
		/**
		 * 附加信息，若有
		 */
		public String net_type2 = "";
		/**
		 * 网络信号强度，范围为：0-4，4最强（eth总是为5）
		 */
		public int strength = 0;

		public MyNetworkInfo(String net_type, String net_type2, int strength) {
			this.net_type = net_type;
			this.net_type2 = net_type2;
			this.strength = strength;
		}
	}

	/**
	 * The context is used for every later system service lookup.
	 */
	public NetworkUtil(Context context) {
		this.context = context;
	}

	Context context;

	/**
	 * 获取当前网络连接状态
	 * 
	 * @return {@link #NO_NETWORK}， {@link #WIFI_ON}， {@link #MOBILE_ON}，{@link #WIMAX_ON},{@link #ETH_ON}
	 */
	public int getCurrentNetStatus() {
		// NO_NETWORK is kept when there is no manager or no connected active
		// network.
		int res = NO_NETWORK;

		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			NetworkInfo ni = cm.getActiveNetworkInfo();
			if (ni != null && ni.isConnected()) {
				int t = ni.getType();
				if (t == ConnectivityManager.TYPE_MOBILE) {
					res = MOBILE_ON;
				} else if (t == ConnectivityManager.TYPE_WIFI) {
					res = WIFI_ON;
				} else if (t == ConnectivityManager.TYPE_WIMAX) {
					res = WIMAX_ON;
				} else {
					// Any other connected type, not only Ethernet (for example Bluetooth or VPN,
					// or mobile sub-types other than TYPE_MOBILE), is reported as ETH_ON.
					res = ETH_ON;
				}
			}
		}

		return res;
	}

	/**
	 * 获取WIFI信号强度，范围为：0-4，4最强
	 * 
	 * @return 信号强度
	 */
	public int getWifiStrength() {
		WifiManager wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifiManager.getConnectionInfo();
		int strength = 0;
		if (info.getBSSID() != null) {
			// calculateSignalLevel with 5 levels maps the dBm RSSI onto 0 to 4. A null BSSID means
			// no access point, which leaves 0.
			strength = WifiManager.calculateSignalLevel(info.getRssi(), 5);
		}
		return strength;
	}

	/**
	 * 获取网络接口信息
	 * 
	 * @return {@link MyNetworkInfo}
	 */
	public MyNetworkInfo getNetworkInfo() {
		int ns = getCurrentNetStatus();
		MyNetworkInfo networkinfo = null;
		// WIMAX_ON and NO_NETWORK both fall to the "off" entry.
		switch (ns) {
		case WIFI_ON:
			networkinfo = getWifiInfo();
			break;
		case MOBILE_ON:
			networkinfo = getMobileInfo();
			break;
		case ETH_ON:
			// Ethernet gets strength 5, one above the highest WiFi or mobile level.
			networkinfo = new MyNetworkInfo("eth", "", 5);
			break;
		default:
			networkinfo = new MyNetworkInfo("off", "", 0);
			break;
		}

		return networkinfo;
	}

	public MyNetworkInfo getMobileInfo() {
		int strength = 0;
		String t2 = "";

		final TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// 仅在数据连接已建立时读取信号强度和网络类型
		int tdata = tm.getDataState();
		if (tdata == TelephonyManager.DATA_CONNECTED) {
			tm.getNeighboringCellInfo();
			// The listener stores the next asu in rssi and then unregisters itself. The strength
			// below uses whatever rssi holds at this moment, as dBm (2 * asu - 113).
			tm.listen(new PhoneStateListener() {
				@Override
				public void onSignalStrengthsChanged(SignalStrength signalStrength) {
					super.onSignalStrengthsChanged(signalStrength);
					// getGsmSignalStrength gives asu in 0 to 31, or 99 when unknown.
					rssi = signalStrength.getGsmSignalStrength();
					tm.listen(this, PhoneStateListener.LISTEN_NONE);
				}
			}, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
			// Example: asu 20 gives 2*20-113 = -73 dBm before mapping to a level; while rssi is
			// still 0 it gives -113 dBm, the weakest value.
			strength = WifiManager.calculateSignalLevel(2 * rssi - 113, 5);
			int nt = tm.getNetworkType();
			// 根据网络类型区分4G、3G与2G
			if (nt == TelephonyManager.NETWORK_TYPE_EVDO_0
					|| nt == TelephonyManager.NETWORK_TYPE_UMTS
					|| nt == TelephonyManager.NETWORK_TYPE_EVDO_A
					|| nt == TelephonyManager.NETWORK_TYPE_HSDPA
					|| nt == TelephonyManager.NETWORK_TYPE_HSUPA
					|| nt == TelephonyManager.NETWORK_TYPE_HSPA) {
				t2 = "3G";
			} else if (nt == TelephonyManager.NETWORK_TYPE_LTE) {
				t2 = "4G";
			} else {
				// Any type not listed above, including an unknown type, is labelled 2G.
				t2 = "2G";
			}
		}

		// When data is not connected, strength stays 0 and the label stays empty.
		return new MyNetworkInfo("mobile", t2, strength);
	}

	/**
	 * 移动网络信号强度(asu), the latest one any NetworkUtil was told
	 */
	static int rssi = 0;

	public MyNetworkInfo getWifiInfo() {
		int strength = 0;

		WifiManager wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifiManager.getConnectionInfo();
		// Same strength rule as getWifiStrength: 0 to 4, or 0 without an access point.
		if (info.getBSSID() != null) {
			strength = WifiManager.calculateSignalLevel(info.getRssi(), 5);
		}
		return new MyNetworkInfo("wifi", "", strength);
	}

	/**
	 * 获取本地IP
	 * 
	 * @return
	 */
	public String getLocalIp() {
		String res = null;
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing manager is treated like having no active network, which sends the lookup to
		// the interface scan.
		NetworkInfo ni = cm != null ? cm.getActiveNetworkInfo() : null;
		if (ni != null && ni.getType() == ConnectivityManager.TYPE_WIFI) {
			WifiManager wifi = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wifi.getConnectionInfo();
			// getIpAddress packs IPv4 with the first octet in the lowest byte, so the bytes are
			// read from low to high. Example: 0x0101A8C0 gives 192.168.1.1.
			int ip = info.getIpAddress();
			res = (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "."
					+ ((ip >> 16) & 0xFF) + "." + (ip >> 24 & 0xFF);
		} else {
			// 否则返回第一个非回环的局域网地址
			try {
				// Interfaces and their addresses are walked in the order the platform returns
				// them, and the first match wins. Site-local covers the private IPv4 ranges 10.x,
				// 172.16-31.x and 192.168.x, so public addresses are passed over.
				for (Enumeration<NetworkInterface> en = NetworkInterface
						.getNetworkInterfaces(); en.hasMoreElements();) {
					NetworkInterface intf = en.nextElement();
					for (Enumeration<InetAddress> enumIpAddr = intf
							.getInetAddresses(); enumIpAddr.hasMoreElements();) {
						InetAddress inetAddress = enumIpAddr.nextElement();
						if (!inetAddress.isLoopbackAddress()
								&& inetAddress.isSiteLocalAddress()) {
							return inetAddress.getHostAddress();
						}
					}
				}
			} catch (SocketException ex) {
				ex.printStackTrace();
			}
		}
		// null when no site-local address was found or the interface scan threw.
		return res;
	}

}
