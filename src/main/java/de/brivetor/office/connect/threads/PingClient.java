/*
 * Runs a background thread that sleeps for Config.PING_INTERVALL between calls to elo.ping() and
 * closes the whole EloMobileConnect as soon as a ping returns false. close() sets the closed flag
 * and interrupts the sleep, so the loop ends without pinging again and without shutting the
 * connect down.
 */
package de.brivetor.office.connect.threads;

import de.brivetor.office.connect.Config;
import de.brivetor.office.connect.EloInterface;
import de.brivetor.office.connect.EloMobileConnect;

import java.io.Closeable;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Pings the client periodically and shuts down the connect when it is no longer reachable.
 */
public class PingClient extends Thread implements Closeable {
    private final Log log = LogFactory.getLog(PingClient.class);

    private final EloInterface elo;
    private final EloMobileConnect connect;
    private boolean closed;

    /**
     * Ping thread for the client.
     */
    public PingClient(EloMobileConnect connect, EloInterface elo) {
        this.elo = elo;
        this.connect = connect;
        closed = false;
        setName("ELO Mobile Connect Ping");
    }


    @Override
    public void run() {
        // Starts as true so the first ping comes after one full interval, not right away.
        boolean pingStatus = true;
        while (pingStatus) {

            try {
                // ping every second
                Thread.sleep(Config.PING_INTERVALL);
            } catch (InterruptedException e) {
                // An interrupt only cuts the sleep short; the closed check below decides whether
                // the loop pings again or stops.
                log.debug("interrupted.");
            }
            if(!closed) {
                pingStatus = elo.ping();
            }else{
                pingStatus = false;
            }
        }
        if(!closed) {
            log.info("Could not reach client -> shutdown.");
            connect.close();
        }else{
            log.info("Closed.");
        }
    }

    @Override
    public void close() throws IOException {
        closed = true;
        interrupt();
    }
}
