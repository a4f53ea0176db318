/*
 * Finds remote servers by UDP broadcast, keeps a live server list, and manages one TCP control
 * connection, reporting everything through three Observables. startListenServer starts two timers.
 * One runs searchServerRun, which binds the broadcast port and stores each version-2 announcement
 * in mapServers keyed by sender IP. The other runs clearDeadItem, which drops entries not
 * refreshed for DEF_SERVER_LOSS ms. createConnect opens a socket to Server.PORT_RECEIVE.
 * Connection.start publishes the connection, starts a reader thread and a heartbeat. Failures
 * reach observers of clientStatusObservable as negative codes via sendClientStat.
 */
package com.talmefen.yaokong.communication;

import android.content.Context;
import android.util.Log;

import com.talmefen.util.NetworkUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Observable;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class Client {
	private final static String TAG = "Remoter Client";

	public final static int LISTEN_OK = 1;
	public final static int ERR_PORT_BIND = -1;
	public final static int ERR_UNKOWN = -2;
	
	public final static int ERR_UnknownHost = -10;
	public final static int ERR_IO  = -11; 
	
	private final static int LISTEN_PORT = Server.PORT_BROADCAST;
	private final static int PORT_SEND = Server.PORT_RECEIVE;
	/**
	 * Heartbeat period in milliseconds for an open Connection.
	 */
	public final static int DEF_TCP_CONNECT_HEART_BEAT = 5000;
	/**
	 * Used both as the period of both timers and as the age in milliseconds after which a server
	 * counts as lost.
	 */
	public final static int DEF_SERVER_LOSS = 10000;
	/**
	 * Last status passed to observers; starts at 0, which matches no status constant.
	 */
	private int lastStat = 0;
	private Timer tListenServer = null;
	private Timer tClear = null;
	private HashMap<String, Proxy.ServerInfo> mapServers = new HashMap<String, Proxy.ServerInfo>();
	private final static int PORT_SEND_VER_1=30002;
	
	/**
	 * Keeps a second run of searchServerRun from opening another socket while a listen loop is
	 * still active.
	 */
	private boolean bsearchRunning = false;
	/**
	 * Volatile because endListenServer clears it from another thread while the listen loop reads
	 * it.
	 */
	private volatile boolean listenThreadRunning = true;

	
	Set<String> serverKeys;
	private Context context;
	
	public Client(Context context) {
		this.context = context;
	}

	@Override
	protected void finalize() throws Throwable {
		endListenServer();
		super.finalize();
	};

	/**
	 * create a net connection
	 */
	public Connection createConnect(String ip) {
		// Returns null on failure after the error code has been published, so callers must check
		// for null.
		Socket s = null;
		try {
			s = new Socket(InetAddress.getByName(ip), PORT_SEND);
		} catch (UnknownHostException e) {
			e.printStackTrace();
			sendClientStat(ERR_UnknownHost);
		} catch (IOException e) {
			e.printStackTrace();
			sendClientStat(ERR_IO );
		}
		return s!=null?new Connection(s):null;
	}

	/**
	 * send a message via udp
	 */
	public boolean sendUdpMsg(String ip, String msg) {
		// Binds local port PORT_SEND_VER_1 and sends to the same port on the target. If that local
		// port is taken, the SocketException makes the call return false. The socket is closed in
		// every case.
		boolean bSuc = true;
		DatagramSocket sock = null;
		try {
			sock = new DatagramSocket(PORT_SEND_VER_1);
			byte[] data = msg.getBytes();
			InetAddress inet = InetAddress.getByName(ip);
			DatagramPacket p = new DatagramPacket(data, data.length, inet,
					PORT_SEND_VER_1);
			sock.send(p);
		} catch (SocketException e) {
			e.printStackTrace();
			bSuc = false;
		} catch (UnknownHostException e) {
			e.printStackTrace();
			bSuc = false;
		} catch (IOException e) {
			e.printStackTrace();
			bSuc = false;
		} finally {
			if (sock != null)
				sock.close();
		}
		
		return bSuc;
	}

	// ////////////////////server listen util/////////////////////
	private void sendClientStat(int s) {
		// The condition is false only when both lastStat and s equal LISTEN_OK. A repeated
		// LISTEN_OK is therefore dropped, but a repeated error is sent again each time, for
		// example two ERR_PORT_BIND in a row notify twice.
		if(lastStat != s || lastStat != Client.LISTEN_OK) {
			lastStat = s;			
			clientStatusObservable.stat = s;
			clientStatusObservable.notifyChanged();
		}
	}
	
	/**
	 * start listen server
	 */
	public void startListenServer() {
		// The flag is reset first so that a restart after endListenServer lets a new listen loop
		// run.
		listenThreadRunning = true;
		if (tListenServer == null) {		
			tListenServer = new Timer();
			// Timer runs its tasks on one thread. While the listen loop runs it holds that thread,
			// so the next run starts only after the loop exits. After a bind failure, for example,
			// the bind is retried about 10 s later.
			tListenServer.schedule(new TimerTask() {
				@Override
				public void run() {				
					searchServerRun.run();		
				}
			}, 0, DEF_SERVER_LOSS);
		}
		
		if(tClear == null) {
			tClear = new Timer();
			tClear.schedule(new TimerTask() {				
				@Override
				public void run() {
					clearDeadItem();					
				}
			}, 0, DEF_SERVER_LOSS);
		}
		
	}

	/**
	 * end listen server
	 */
	public void endListenServer() {
		if (tListenServer != null) {
			// The flag is checked after each receive returns, at the latest when it times out, so
			// the socket is closed within a second.
			listenThreadRunning = false;
			tListenServer.cancel();
			tListenServer = null;
		}
		if(tClear != null) {
			tClear.cancel();
			tClear = null;			
		}
	}

	/**
	 * Observers get a copy of the values, so the listener thread's puts cannot race their reads.
	 */
	private Collection<Proxy.ServerInfo> getServersList() {
		synchronized(mapServers) {
			return new ArrayList<Proxy.ServerInfo>(mapServers.values());
		}
	}

	// 删除死掉的项
	private void clearDeadItem() {
		// Dead IPs are collected first and removed after the iteration, because removing from the
		// map while iterating its values would throw ConcurrentModificationException.
		HashSet<String> need_clear = new HashSet<String>();
		long now = System.currentTimeMillis();
		synchronized(mapServers) {
			for (Proxy.ServerInfo one : mapServers.values()) {
				// The absolute difference also expires entries when the clock moves backwards.
				// Example: an entry stamped 20000 is removed at now = 31000, since 11000 > 10000.
				if (Math.abs(now - one.time) > DEF_SERVER_LOSS) {
					need_clear.add(one.ip);
					Log.v(TAG, "clearDeadItem@" + one.ip);
				}
			}
			for (String one : need_clear) {
				mapServers.remove(one);
			}
		}

		// Runs after every sweep, even if nothing was removed, so observers get a fresh copy of
		// the list every 10 s.
		notifyServerListChange();
	}

	/**
	 * hashServer check
	 */
	public boolean hasServerIp(String ip) {
		return mapServers.containsKey(ip);
	}

	/**
	 * get local ip
	 */
	public String getLocalIp() {
		// A new NetworkUtil is built on each call from the stored Context.
		return new NetworkUtil(this.context).getLocalIp();
	}

	private Runnable searchServerRun = new Runnable() {			
		@Override
		public void run() {
			if (false == bsearchRunning) {		
				bsearchRunning = true;
				DatagramSocket sock = null;
				try {
					sock = new DatagramSocket(LISTEN_PORT);
					// The 1 s timeout makes receive throw SocketTimeoutException, an IOException
					// caught inside the loop. This is what lets the loop re-check
					// listenThreadRunning.
					sock.setSoTimeout(1000);
					Log.v(TAG, "Start udp listen thread");
					sendClientStat(LISTEN_OK);
					notifyServerListChange();
					while (listenThreadRunning) {
						try {						
							// Datagrams longer than 256 bytes are truncated to the buffer length.
							byte[] buffer = new byte[256];
							DatagramPacket p = new DatagramPacket(buffer,
									buffer.length);
							sock.receive(p);
							String data = new String(p.getData(), 0, p
									.getLength());
							String ip = p.getAddress().getHostAddress();
		
							Proxy.ServerInfo info = Proxy.parseBroadcastMsg(data);												
							if (info != null) {
								// Only version-2 announcements are kept. The stored ip is the
								// packet's sender address, whatever the message said, and each new
								// broadcast refreshes time so the entry survives clearDeadItem.
								if (info.version == 2) {
									info.ip = ip;
									info.time = System.currentTimeMillis();				
									synchronized(mapServers) {
										mapServers.put(info.ip, info);
									}
								
									notifyServerListChange();
								}
							}
						} catch (IOException e) {
		
						}
		
					}
				} catch (SocketException e) {
					e.printStackTrace();
					// BindException means the broadcast port is already in use; any other socket
					// error is reported as ERR_UNKOWN.
					if (e instanceof BindException) {
						sendClientStat(ERR_PORT_BIND);
					} else
						sendClientStat(ERR_UNKOWN);
				} finally {
					if (sock != null)
						sock.close();				
				}
				Log.v(TAG, "udp listen finished");
				// Cleared only after the socket is closed, so the next timer run can bind the port
				// again.
				bsearchRunning = false;
		}}
	};

	/**
	 * One TCP link to a server: start opens the streams, publishes the connection and begins the
	 * reader and heartbeat; send writes newline-terminated lines; end stops it all.
	 */
	public class Connection implements Runnable {
		Socket socket;
		private InputStream is;
	
		private OutputStream os;
		
		String targetServerName = "";
		private boolean bStarted = false;
		
		boolean running=false;
		Timer heartBeat=null;
	
		public Connection(Socket socket) {
			this.socket = socket;
		}
	
		public String getTargetServerName() {
			return targetServerName;
		}
	
		public void setTargetServerName(String targetServerName) {
			this.targetServerName = targetServerName;
		}
	
		public String getServerIp() {
			return socket.getInetAddress().getHostAddress();
		}
		
		@Override
		public void run() {
			// is is set only by start, so a Connection run before start returns at once.
			if (is != null) {
				Log.v(TAG, "connect started");
				
				// 读取直到连接断开
				try {
					while(running && is.read() != -1);				
				} catch (IOException e) {
		
					e.printStackTrace();
				}
				running = false;
				
				Log.v(TAG, "connect ended");
				synchronized (tcpConnectedObservable) {
					// A connection replaced by a newer one leaves the newer one published.
					if (tcpConnectedObservable.connection == Connection.this) {
						tcpConnectedObservable.targetIp = null;
						tcpConnectedObservable.connection = null;
						tcpConnectedObservable.notifyChanged();
					}
				}
			}
		}
	
		// 发送心跳
		public void start() {
			
			// bStarted makes repeated start calls no-ops. A failure getting the streams leaves it
			// false and reports ERR_IO.
			if (bStarted == false) {
				running = true;
				try {
					os = socket.getOutputStream();
					is = socket.getInputStream();
					// Published before start() returns, so its caller finds the new connection.
					synchronized (tcpConnectedObservable) {
						tcpConnectedObservable.targetIp = socket.getInetAddress().getHostAddress();
						tcpConnectedObservable.connection = Connection.this;
						tcpConnectedObservable.notifyChanged();
					}
					new Thread(this).start();
				} catch (IOException e) {
					running = false;
					e.printStackTrace();
					sendClientStat(ERR_IO);
					return;
				}
					
				heartBeat = new Timer();
				// Starts at once and then repeats every 5000 ms. It locks os like send does, so a
				// heartbeat line and a message line are never interleaved.
				heartBeat.schedule(new TimerTask() {						
					@Override
					public void run() {					
						if(os!=null&&running) {	
							synchronized(os) {
								try {	
									os.write("1\n".getBytes());
									os.flush();
								} catch (IOException e) {
		
									e.printStackTrace();
								}
							}	
						}				
					}
				}, 0,Client.DEF_TCP_CONNECT_HEART_BEAT);	
				bStarted = true;
			}	
		}
	
		/**
		 * Closing the socket makes the reader's blocked read end, and its run then clears the
		 * published connection if it is still this one.
		 */
		public void end() {
			running = false;
			if (bStarted) {
				try {
					heartBeat.cancel();
					os.close();
					socket.close();
				} catch (IOException e) {
		
					e.printStackTrace();
				}
				bStarted = false;
			}
		}
	
		/**
		 * Returns false without writing when the connection is not started or not running, and
		 * also when the write throws.
		 */
		public boolean send(String message) {
			boolean sent=false;
			if (bStarted && os != null&&running) {
				synchronized(os) {
					try {
						os.write((message + "\n").getBytes());
						os.flush();
						Log.d(TAG, "Client send >>>>" + message);		
					} catch (IOException e) {
						e.printStackTrace();							
						return sent;
					}
					sent = true;
				}
			} 
			return sent;
		}	
	};
	
	public class TcpConnectionChangedObservable extends Observable {
		Connection connection;
		String targetIp;
		
		public Connection getConnection() {
			return connection;
		}
	
		public String getTargetIp() {
			return targetIp;
		}	
		
		/**
		 * setChanged is required, because notifyObservers does nothing unless the changed flag is
		 * set.
		 */
		public void notifyChanged() {
			setChanged();
			notifyObservers();
		}
	}

	public class ServerListChangedObservable extends Observable {
		Collection<Proxy.ServerInfo> list;

		public Collection<Proxy.ServerInfo> getList() {
			return list;
		}

		public void notifyChanged() {
			setChanged();
			notifyObservers();
		}
	}
				
	/**
	 * the server list listener
	 */
	private ServerListChangedObservable serverListChangedObservable = new ServerListChangedObservable();
		
	/**
	 * The list field is replaced with a fresh copy before notifying, so observers never see the
	 * live map.
	 */
	protected void notifyServerListChange() {		
		serverListChangedObservable.list = this.getServersList();
		serverListChangedObservable.notifyChanged();
	}
	
	public ServerListChangedObservable getServerListChangedObservable() {
		return serverListChangedObservable;
	}
	
	public class ClientStatusObservable extends Observable {
		int stat;

		public int getStat() {
			return stat;
		}

		public void notifyChanged() {
			setChanged();
			notifyObservers();
		}
	}
	
	private ClientStatusObservable clientStatusObservable = new ClientStatusObservable();
	public ClientStatusObservable getClientStatusObservable() {
		return clientStatusObservable;
	}

	private TcpConnectionChangedObservable tcpConnectedObservable = new TcpConnectionChangedObservable();
	public TcpConnectionChangedObservable getTcpConnectionChangedObservable() {
		return tcpConnectedObservable;
	}
}
