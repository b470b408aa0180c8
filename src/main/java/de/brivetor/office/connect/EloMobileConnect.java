/*
 * Wires one EloInterface to three background workers: a UDP server, a TCP server that also gets
 * the temp directory, and a ping client, each built with this object and started in start().
 * close() shuts them down in that same order, logging any IOException and carrying on, so the
 * later workers and the ELO interface are still closed.
 */
package de.brivetor.office.connect;

import de.brivetor.office.connect.threads.PingClient;
import de.brivetor.office.connect.threads.TcpServer;
import de.brivetor.office.connect.threads.UdpServer;

import java.io.File;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EloMobileConnect {

	private final Log log = LogFactory.getLog(EloMobileConnect.class);
	private final EloInterface elo;
	private final File tmpDir;
	private UdpServer udpServer;
	private TcpServer tcpServer;
	private PingClient pingClient;
	
	public EloMobileConnect(EloInterface elo, File tmpDir) {
		this.elo = elo;
		this.tmpDir = tmpDir;
	}
	
	public void start() {
		udpServer = new UdpServer(this, elo);
		udpServer.start();

		tcpServer = new TcpServer(this, elo, tmpDir);
		tcpServer.start();
		
		pingClient = new PingClient(this, elo);
		pingClient.start();
	}
	
	public void close() {
		
		// The null checks let close() run even if start() was never called or failed before
		// creating a worker.
		if (udpServer != null) {
			try {
				udpServer.close();
			} catch (IOException ex) {
				log.warn("Could not close udpServer.", ex);
			}
		}
		
		if (tcpServer != null) {
			try {
				tcpServer.close();
			} catch (IOException ex) {
				log.warn("Could not close tcpServer.", ex);
			}
		}
		
		if (pingClient != null) {
			try {
				pingClient.close();
			} catch (IOException ex) {
				log.warn("Could not close pingClient.", ex);
			}
		}
		
		// Closed last, after every worker that was given it has been shut down.
		elo.close();
		log.info("Closed.");
	}
}
