/*
 * Exposes a single getter for an IRemoteClientService instance.
 */
package com.talmefen.tvatv.remote;

public interface IRemoteHolder {
	IRemoteClientService getRemoteServ();
}
