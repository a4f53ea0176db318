package com.talmefen.yaokong.communication;

/**
 * The TV box side of the remote control: it broadcasts itself over UDP on PORT_BROADCAST and
 * takes the remote's TCP connection on PORT_RECEIVE.
 */
public class Server {
	public final static int PORT_BROADCAST = 30000;
	public final static int PORT_RECEIVE = 30001;
}
