/*
 * Answers LAN discovery broadcasts. A thread binds a UDP socket on all interfaces at
 * Config.UDP_PORT, waits for datagrams, and replies to each sender whose text is exactly
 * DISCOVER_ELOCONNECT_REQUEST with the current ELO user name. close() sets the closed flag and
 * closes the socket, which makes the blocking receive() throw so run() ends and logs a normal
 * shutdown. Any I/O error ends the thread; there is no restart loop.
 */
package de.brivetor.office.connect.threads;

import de.brivetor.office.connect.Config;
import de.brivetor.office.connect.EloInterface;
import de.brivetor.office.connect.EloMobileConnect;
import de.brivetor.office.connect.data.ClientInfo;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.Charset;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * UDP Server to discover client connect installations with broadcast request.
 */
public class UdpServer extends Thread implements Closeable {
    private final Log log = LogFactory.getLog(UdpServer.class);

    /**
     * volatile so close() on another thread sees the socket created in run().
     */
    private volatile DatagramSocket socket;
    private final EloInterface elo;
    private volatile boolean closed;
    private final EloMobileConnect connect;

    /**
     * UDP Server for broadcast request.
     */
    public UdpServer(EloMobileConnect connect, EloInterface elo) {
        this.connect = connect;
        this.elo = elo;
        closed = false;
        setName("ELO Mobile Connect UDP");
    }


    @Override
    public void run() {

        try {
            // This address is only used for the startup log line.
            String server = InetAddress.getLocalHost().getHostAddress();
            log.info("Startup server on: " + server);

            socket = new DatagramSocket(Config.UDP_PORT, InetAddress.getByName("0.0.0.0"));
            socket.setBroadcast(true);
            while (true) {
                // The flag is checked only between packets; a thread blocked in receive() is
                // stopped by close() closing the socket.
                if (closed) {
                    break;
                }
                log.info("Ready to receive broadcast packets: " + Config.UDP_PORT);

                // Receive a packet
                byte[] recvBuf = new byte[15000];
                // A fresh 15000-byte buffer is used for each packet, and longer datagrams are cut
                // to that length.
                DatagramPacket packet = new DatagramPacket(recvBuf, recvBuf.length);
                socket.receive(packet);

                // Packet received
                log.info("Discovery packet received from: " + packet.getAddress().getHostAddress());

                // The whole buffer is decoded, not just the received length; trim() strips the
                // trailing zero bytes because they rank below the space character, so the request
                // text followed by zeros still compares equal.
                String message = new String(packet.getData(), Charset.forName("UTF-8")).trim();
                log.info("Packet received; data: " + message);

                // See if the packet holds the right command (message)
                if (message.equals("DISCOVER_ELOCONNECT_REQUEST")) {
                    // answer on request
                    ClientInfo info = elo.getClientInfo();
                    // The reply is the prefix plus the user name, for example
                    // 'DISCOVER_ELOCONNECT_RESPONSE:admin' for user admin.
                    byte[] sendData = ("DISCOVER_ELOCONNECT_RESPONSE:" + info.getUserName()).getBytes(Charset.forName("UTF-8"));

                    // Send a response
                    for (int i = 0; i < Config.UDP_NUMBER_OF_REPLIES; i++) {
                        try {
                            // Each of the Config.UDP_NUMBER_OF_REPLIES copies is sent after a 300
                            // ms pause, so the next receive is delayed by 300 ms per copy; sending
                            // several copies raises the chance that one datagram arrives.
                            Thread.sleep(300);
                        } catch (InterruptedException ex) {
                            log.error("Thread interrupted while delaying answer.", ex);
                        }
                        DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, packet.getAddress(),
                                packet.getPort());
                        try {
                            // A failed send is only logged, so the remaining copies are still
                            // tried.
                            socket.send(sendPacket);
                            log.info("Sent " + (i + 1) + ". packet to: " + sendPacket.getAddress().getHostAddress());
                        } catch (IOException ex) {
                            log.warn("Could not send packet to: " + sendPacket.getAddress().getHostAddress(), ex);
                        }
                    }
                }
            }
        } catch (IOException ex) {
            // This covers failures at startup, such as the port being in use, as well as errors
            // during receive.
            if (!closed) {
                log.error("Error while running udp server.", ex);
            } else {
                log.info("Closed.");
            }
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
    }

    @Override
    public void close() throws IOException {
        // Setting closed before closing the socket lets run() log the resulting exception as a
        // normal shutdown.
        closed = true;
        if (socket != null) {
            socket.close();
        }
    }
}
