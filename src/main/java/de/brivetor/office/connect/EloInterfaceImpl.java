/*
 * EloInterface used by Main when its first argument is "test": it touches no archive, reports a
 * fixed office-type user named Administrator, logs uploads and device registrations at debug
 * level, and answers every ping and registration with true.
 */
package de.brivetor.office.connect;

import de.brivetor.office.connect.data.ClientInfo;
import de.brivetor.office.connect.data.UploadOptions;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Simple interface implementation for test purposes.
 * 
 */
public class EloInterfaceImpl implements EloInterface {

	private final Log log = LogFactory.getLog(EloInterfaceImpl.class);
	
	@Override
	public ClientInfo getClientInfo() {
		final ClientInfo info = new ClientInfo();
		info.setEloType(ClientInfo.ELOTYPE_OFFICE);
		info.setUserName("Administrator");
		return info;
	}

	@Override
	public void fileToElo(File source, UploadOptions options) {
		// Only logs the path; the file itself is neither read nor deleted here.
		log.debug("fileToElo: " + source.getAbsolutePath());
	}

	@Override
	public void close() {
	}

	@Override
	public boolean ping() {
		return true;
	}

	@Override
	public boolean registerDevice(String deviceGuid, String deviceName) {
		log.debug("registerDevice: " + deviceGuid + " - " + deviceName);
		return true;
	}
}
