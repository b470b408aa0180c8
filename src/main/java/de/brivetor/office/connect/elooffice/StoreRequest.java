/*
 * Holds the COM object captured at enqueue time, the uploaded temp file and its options, passed
 * from ELOofficeInterface.fileToElo through the queue to StoreThread; all fields are final.
 */
package de.brivetor.office.connect.elooffice;

import com.jacob.activeX.ActiveXComponent;

import de.brivetor.office.connect.data.UploadOptions;

import java.io.File;

public class StoreRequest {
	
	private final ActiveXComponent elo;
	private final File source;
	private final UploadOptions options;
	
	public StoreRequest(ActiveXComponent elo, File source, UploadOptions options) {
		this.elo = elo;
		this.source = source;
		this.options = options;
	}

	public ActiveXComponent getELO() {
		return elo;
	}
	
	public File getSource() {
		return source;
	}
	
	public UploadOptions getOptions() {
		return options;
	}
}
