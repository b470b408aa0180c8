/*
 * Constants holding the UDP and TCP port numbers, a reply count and a ping interval in
 * milliseconds.
 */
package de.brivetor.office.connect;

public class Config {
	
	public static final int UDP_PORT = 5876;
	public static final int TCP_PORT = 5876;
	public static final int UDP_NUMBER_OF_REPLIES = 1;
	public static final long PING_INTERVALL = 1000;
}
