/*
 * Key-value message with a line-based text form: each entry is one line of key, a pilcrow and
 * value, and a blank line ends the message. A new outgoing message starts with the version entry,
 * while an incoming one is filled from a BufferedReader until a blank line or end of stream. The
 * constants name the keys and their allowed values.
 */
package de.brivetor.office.connect.data;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.HashMap;

public class Message {
	
	public static final String VERSION = "version";
	public static final String USER = "user";
	public static final String ERROR = "error";
	public static final String ARCHIVEMODE = "archiveMode";
	public static final String ARCHIVEMODE_INBOX = "inbox";
	public static final String ARCHIVEMODE_CURRENT = "current";
	public static final String FILENAME = "fileName";
	public static final String FILESIZE = "fileSize";
	public static final String DEVICEGUID = "deviceGuid";
	public static final String DEVICENAME = "deviceName";
	public static final String ELOTYPE = "eloType";
	public static final String ELOTYPE_OFFICE = "ELOoffice";
	public static final String ELOTYPE_JAVACLIENT = "ELOjavaclient";
	public static final String TYPE = "type";
	public static final String TYPE_CHECK = "CHECK";
	public static final String TYPE_ACK = "ACK";
	public static final String TYPE_ERROR = "ERROR";
	public static final String TYPE_FILEDATA = "FILEDATA";
	public static final String CURRENT_VERSION = "1";
	
	/**
	 * A HashMap, so the order of entries in the sent text is not fixed.
	 */
	private HashMap<String, String> parts = new HashMap<String, String>();
	
	public void set(String key, String value) {
		parts.put(key, value);
	}
	
	public String get(String key) {
		return parts.get(key);
	}
	
	public boolean has(String key) {
		return parts.containsKey(key);
	}
	
	/**
	 * Does not add the version entry; only keys present in the stream are set.
	 */
	public Message(BufferedReader inFromServer) throws IOException {
		parseMessage(inFromServer);
	}
	
	public Message() {
		parts.put(VERSION, CURRENT_VERSION);
	}
	
	public String getStringToSend() {
		
		final StringBuilder sb = new StringBuilder();
		
		// add parts
		for (String key: parts.keySet()) {
			String val = parts.get(key);
			// Null and empty values are dropped, since an empty value would give a line the parser
			// rejects, e.g. "user¶" splits into just one piece.
			if (val == null || val.isEmpty()) {
				continue;
			}
			
			sb.append(key);
			sb.append("¶");
			sb.append(parts.get(key));
			sb.append("\n");
		}
		
		// The closing blank line is what ends parseMessage on the receiving side.
		sb.append("\n");
		return sb.toString();
	}
	
	private void parseMessage(BufferedReader inFromServer) throws IOException {
	
		for (;;) {
			
			final String line = inFromServer.readLine();
			// End of stream also ends the message, so a cut-off stream yields the entries read so
			// far.
			if (line == null || line.isEmpty()) {
				return;
			}
						
			// A value containing a pilcrow splits into more than two pieces and is rejected; a
			// repeated key keeps the last value.
			final String[] keyVal = line.split("¶");
			if (keyVal.length != 2) {
				throw new IOException("Could not parse message (keyVal != 2)");
			}
			
			parts.put(keyVal[0], keyVal[1]);
		}
	}	
}
