/*
 * EloInterface backed by the ELO.office COM object through JACOB. The constructor tries to connect
 * and, only on success, starts a StoreThread that reads the bounded queue; fileToElo just enqueues
 * requests carrying the current COM object, so archiving runs on that thread. ping() drops the
 * object when its COM call fails, after which uploads are ignored and getClientInfo returns no
 * user name; init runs only from the constructor, so the connection is not reopened.
 */
package de.brivetor.office.connect.elooffice;

import com.jacob.activeX.ActiveXComponent;
import com.jacob.com.Dispatch;

import de.brivetor.office.connect.EloInterface;
import de.brivetor.office.connect.data.ClientInfo;
import de.brivetor.office.connect.data.UploadOptions;

import java.io.File;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ELOofficeInterface implements EloInterface {

	private final Log log = LogFactory.getLog(ELOofficeInterface.class);
	private final BlockingQueue<StoreRequest> queue;
	private final StoreThread storeThread;
	/**
	 * Volatile so a null written by ping is seen by the threads that read it.
	 */
	private volatile ActiveXComponent elo = null;
	
	public ELOofficeInterface() {
		queue = new ArrayBlockingQueue<StoreRequest>(10);
		storeThread = new StoreThread(queue);
		init();
	}
	
	/**
	 * True once the store thread has taken every request, even while the last one taken is still
	 * being stored.
	 */
	public boolean isIdle() {
		return queue.isEmpty();
	}

	@Override
	public ClientInfo getClientInfo() {
		
		final ClientInfo info = new ClientInfo();
		info.setEloType(ClientInfo.ELOTYPE_OFFICE);
		// Read once, since ping may drop the field meanwhile.
		final ActiveXComponent elo = this.elo;
		if (elo != null) {
			int userId = Dispatch.get(elo, "ActiveUserId").getInt();
			log.debug("Query user id, result: " + userId);
				
			String userName = Dispatch.call(elo, "LoadUserName", userId).getString();		
			log.debug("Query user name, result: " + userName);
			info.setUserName(userName);
		}
		
		return info;
	}

	@Override
	public void fileToElo(File source, UploadOptions options) {
		final ActiveXComponent elo = this.elo;
		if (elo != null) {
			System.out.println("about to add StoreRequest: " + source.getName());
			log.debug("about to add StoreRequest: " + source.getName());
			final StoreRequest request = new StoreRequest(elo, source, options);
			// add rather than put: with 10 requests pending it throws IllegalStateException
			// instead of blocking the caller.
			queue.add(request);
			log.debug("StoreRequest added: " + source.getName());
		} else {
			log.warn("No ELOoffice connect available, command ignored.");
		}
	}
	
	private boolean init() {
		if (elo == null) {
			
			// The store thread starts only if this first call succeeds; else there is no connection.
			elo = new ActiveXComponent("ELO.office");
			try {
				Dispatch.call(elo, "SelectView", 0);
			} catch (Throwable tr) {
				log.warn("Cannot connect ELOoffice.", tr);
				elo = null;
				return false;
			}
			
			storeThread.start();
		}
		
		return true;
	}

	@Override
	public void close() {
		// The interrupt ends the store thread whether it waits in take() or in its dialog wait.
		storeThread.interrupt();
	}

	@Override
	public boolean ping() {
		if (elo == null) {
			return false;
		}
		
		try {
			// Any exception from the COM call counts as a lost connection and drops the object,
			// while a value of zero only returns false.
			return Dispatch.get(elo, "LoggedIn").getInt() > 0;
		} catch (Exception ex) {
			elo = null;
			return false;
		}
	}
	
	@Override
	public boolean registerDevice(String deviceGuid, String deviceName) {
		log.debug("registerDevice: " + deviceGuid + " - " + deviceName);
		return true;
	}
}
