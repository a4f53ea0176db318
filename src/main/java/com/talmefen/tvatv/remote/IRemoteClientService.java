package com.talmefen.tvatv.remote;

import com.talmefen.yaokong.communication.Client;
import com.talmefen.yaokong.communication.Proxy.ServerInfo;

/**
 * The remote-control service as its users see it: the shared Client and one connection to a TV.
 */
public interface IRemoteClientService {
	Client getClient();

	void connect(ServerInfo server);

	void disconnect();
}
