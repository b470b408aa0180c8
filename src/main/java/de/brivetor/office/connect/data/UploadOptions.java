/*
 * Upload settings built from an archive mode string and a device GUID; only "current", in any
 * letter case, selects the current folder, and every other value selects the inbox.
 */
package de.brivetor.office.connect.data;

public class UploadOptions {
	
	public enum Target {
		INBOX,
		CURRENT_FOLDER
	}
	
	private Target target;
	private final String guid;
	
	public UploadOptions(String archiveMode, String deviceGuid) {
		
		// A null archiveMode throws a NullPointerException here.
		if (archiveMode.equalsIgnoreCase(Message.ARCHIVEMODE_CURRENT)) {
			this.target = Target.CURRENT_FOLDER;
		} else {
			this.target = Target.INBOX;
		}
		
		guid = deviceGuid;
	}
	
	public String getDeviceGuid() {
		return guid;
	}
	
	public Target getTarget() {
		return target;
	}

	public void setTarget(Target target) {
		this.target = target;
	}
}
