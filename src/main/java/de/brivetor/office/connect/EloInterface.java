/*
 * Contract handed by EloMobileConnect to its servers and ping client; EloInterfaceImpl only logs
 * calls, while ELOofficeInterface queues uploads for a background store thread.
 */
package de.brivetor.office.connect;

import de.brivetor.office.connect.data.ClientInfo;
import de.brivetor.office.connect.data.UploadOptions;

import java.io.File;

public interface EloInterface {
	public ClientInfo getClientInfo();
	public void fileToElo(File source, UploadOptions options);
	public boolean registerDevice(String deviceGuid, String deviceName);
	public boolean ping();
	public void close();
}
