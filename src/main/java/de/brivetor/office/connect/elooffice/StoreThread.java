/*
 * Single consumer of the store queue. Each request first waits until ELOoffice reports no open
 * edit dialog, is then stored either in the inbox or, next to the entry selected in the archive,
 * and finally has its temp file deleted. A runtime failure in one request is logged and the loop
 * continues, while an interrupt during take() or the dialog wait ends the thread.
 */
package de.brivetor.office.connect.elooffice;

import com.jacob.activeX.ActiveXComponent;
import com.jacob.com.Dispatch;

import de.brivetor.office.connect.data.UploadOptions;

import java.io.File;
import java.util.concurrent.BlockingQueue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StoreThread extends Thread {
	
	private final Log log = LogFactory.getLog(StoreThread.class);
	private final BlockingQueue<StoreRequest> dataSource;
	
	public StoreThread(BlockingQueue<StoreRequest> dataSource) {
		this.dataSource = dataSource;
		setName("ELO Mobile Connect Store");
	}
	
	@Override
	public void run() {
		try {
			while (!this.isInterrupted()) {
				
				StoreRequest request = dataSource.take();
				try {
					fileToElo(request);
				} catch (RuntimeException ex) {
					// The temp file is kept, and the next request is stored.
					log.error("Store failed: " + request.getSource().getName(), ex);
				}
			}
		} catch (InterruptedException ex) {
			log.info("StoreThread stopped.");
		}
	}
	
	private void fileToElo(StoreRequest request) {
		
		final ActiveXComponent elo = request.getELO();
		final File source = request.getSource();
		final UploadOptions options = request.getOptions();
		
		log.debug("fileToElo: " + source.getName());
		
		// Returns false only on interrupt: the request is dropped with its file kept, and run
		// stops at its next check.
		if (!waitActive(elo)) {
			log.warn("Store aborted, nothing written.");
			return;
		}
		
		switch(options.getTarget()) {
		case CURRENT_FOLDER:
			fileToArchive(elo, source);
			break;
		case INBOX:
			fileToInbox(elo, source, true);
			break;
		default:
			throw new IllegalArgumentException("Unknown archiving mode.");
		}
		
		// Reached only when every COM call returned normally; a failed delete is only logged.
		boolean deleted = source.delete();
		log.debug("fileToElo done, temp file deleted: " + deleted);
	}
	
	
	private void fileToInbox(ActiveXComponent elo, File source, boolean withUpdate) {
		
		// Read for each upload, so a changed option applies from the next file on.
		final int maskNo = getMaskNo(elo);
		
		final int docType = Dispatch.call(elo, "LookupDocType", source.getName(), 255).getInt();
		Dispatch.call(elo, "PrepareObjectEx", 0, docType, maskNo);		
		Dispatch.put(elo, "ObjShort", nameWithoutExt(source));
		// When withUpdate is false, the caller moves the new entry on to the archive instead of
		// refreshing the inbox.
		Dispatch.call(elo, "AddPostboxFile", source.getPath());
		if (withUpdate) {
			Dispatch.call(elo, "UpdatePostbox");
		}
	}
	
	private void fileToArchive(ActiveXComponent elo, File source) {
		
		Dispatch.call(elo, "SelectView", 1);
		// An entry id of 1 or below takes the else branch, which stores into the inbox instead.
		int parentId = Dispatch.call(elo, "GetEntryId", -1).getInt();
		
		if (parentId > 1) {
			Dispatch.call(elo, "PrepareObjectEx", parentId, 0, 0);
			int parentType = Dispatch.get(elo, "ObjTypeEx").getInt();
			
			if (parentType > 254) {
				// For types above 254 the id is replaced by ObjMainParent before the move.
				parentId = Dispatch.get(elo, "ObjMainParent").getInt();
			}
			
			fileToInbox(elo, source, false);
			// The target is passed as "#" plus the id, e.g. "#42".
			Dispatch.call(elo, "MoveToArchive", "#" + parentId);
			gotoNewItem(elo);
		
		} else {
			Dispatch.call(elo, "SelectView", 3);
			fileToInbox(elo, source, true);
		}
	}
	
	private void gotoNewItem(ActiveXComponent elo) {
		// Skipped while more requests wait, so the view only jumps after the last queued upload.
		if (dataSource.isEmpty()) {
			int newItem = Dispatch.call(elo, "GetEntryId", -2).getInt();
			if (newItem > 1) {
				Dispatch.call(elo, "GotoId", newItem);
			}
		}
	}
	
	private String nameWithoutExt(File file) {
		String name = file.getName();
		
		int lastDot = name.lastIndexOf('.');
		// Cuts an extension only when the dot is not the first character and at most eight
		// characters follow it, e.g. "scan.pdf" gives "scan", while ".profile" stays whole.
		if (lastDot > 0 && lastDot > name.length() - 10 && lastDot < name.length()) {
			name = name.substring(0, lastDot);
		}
		
		// Everything from the last pilcrow on is then removed, e.g. "report¶1.pdf" becomes
		// "report¶1" and then "report".
		int lastPilcrow = name.lastIndexOf('¶');
		if (lastPilcrow > 0) {
			name = name.substring(0, lastPilcrow);
		}
		
		return name;
	}
	
	private boolean waitActive(ActiveXComponent elo) {
		
		for (;;) {
			// Polls once a second for as long as the value is 1; any other value lets the store go
			// ahead.
			final int activeMode = Dispatch.get(elo, "EditDlgActive").getInt();
			if (activeMode != 1) { // no window active
				return true;
			}
			
			try {
				Thread.sleep(1000);
			} catch (InterruptedException ex) {
				// Keeps the flag set, so that run stops.
				Thread.currentThread().interrupt();
				return false;
			}
		}
	}
	
	private int getMaskNo(ActiveXComponent elo) {
		
		final String mask = Dispatch.call(elo, "QueryOption", 14).getString();
		// An empty option falls back to mask 0, as does a non-numeric one below.
		if (mask.isEmpty()) {
			log.debug("No standard document mask configured, use default 0.");
			return 0;
		}
		
		try {
			return Integer.parseInt(mask);
		} catch (NumberFormatException ex) {
			// if mask cannot be parsed
			log.warn("Invalid mask number ignored: " + mask);
			return 0;
		}
	}
}
