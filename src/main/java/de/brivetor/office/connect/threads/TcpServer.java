/*
 * Accepts one TCP connection at a time on Config.TCP_PORT and reads a Message header from it. A
 * CHECK confirms the active ELO user and its type. A FILEDATA request registers the device,
 * receives the file bytes into tmpDir and hands the stored file to elo.fileToElo. Every reply is a
 * Message encoded as UTF-8 and written back on the same socket, and error replies are built by
 * sendErrorResponse. An outer loop binds a new server socket after I/O failures, while a
 * BindException or close() ends the thread; close() works by closing the server socket so that the
 * blocking accept() throws.
 */
package de.brivetor.office.connect.threads;

import de.brivetor.office.connect.Config;
import de.brivetor.office.connect.EloInterface;
import de.brivetor.office.connect.EloMobileConnect;
import de.brivetor.office.connect.data.ClientInfo;
import de.brivetor.office.connect.data.Message;
import de.brivetor.office.connect.data.UploadOptions;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * TCP Socket Server on Port 5876
 * Handling file uploads and device checks.
 */
public class TcpServer extends Thread implements Closeable {
    private final Log log = LogFactory.getLog(TcpServer.class);

    private final EloInterface elo;
    private final File tmpDir;
    /**
     * volatile because close() runs on another thread and must be seen by the accept loop.
     */
    private volatile boolean closed;
    /**
     * Held in a field so close() can close it from another thread and so unblock accept().
     */
    private volatile ServerSocket serverSocket;
    /**
     * Closed when the port is already in use; a null value is checked before use.
     */
    private final EloMobileConnect connect;

    /**
     * @param tmpDir  temporary path to store files.
     */
    public TcpServer(EloMobileConnect connect, EloInterface elo, File tmpDir) {
        this.connect = connect;
        this.elo = elo;
        this.tmpDir = tmpDir;
        closed = false;
        setName("ELO Mobile Connect TCP");
    }

    @Override
    public void run() {
        log.info("Startup, tmpdir: " + tmpDir.getAbsolutePath());
        // These are declared outside the loops so the finally block can close whatever the last
        // connection left open.
        serverSocket = null;
        BufferedReader inFromClient = null;
        InputStream fileIn = null;
        FileOutputStream fileOut = null;
        // Outer loop: after a non-bind IOException or any other Throwable, the finally block
        // closes the server socket and, while not closed, the next pass binds a new one.
        while (!closed) {
            try {
                serverSocket = new ServerSocket(Config.TCP_PORT);
                while (!closed)
                {
                    log.info("Ready to receive broadcast packets: " + Config.TCP_PORT);
                    // Blocks until a client connects; each connection is handled completely on
                    // this thread before the next accept, so clients are served one after another.
                    Socket connectionSocket = serverSocket.accept();
                    inFromClient = new BufferedReader(new InputStreamReader(connectionSocket.getInputStream(), "UTF-8"));
                    // parse Message from client
                    Message message = new Message(inFromClient);
                    OutputStream outToClient = connectionSocket.getOutputStream();
                    // A missing TYPE, or a type other than CHECK or FILEDATA, falls through to the
                    // unknown-type error at the end.
                    if (message.has(Message.TYPE) && message.get(Message.TYPE).equals(Message.TYPE_CHECK)) {
                        // CHECK
                        String userName = message.get(Message.USER);
                        log.info("Received CHECK message: " + userName);
                        if (userName != null && !userName.isEmpty()) {
                            ClientInfo info = elo.getClientInfo();
                            // The user name is compared ignoring case, so 'Admin' matches 'admin'.
                            if (userName.equalsIgnoreCase(info.getUserName())) {

                                log.info("Send ACK");
                                Message response = new Message();
                                response.set(Message.TYPE, Message.TYPE_ACK);
                                response.set(Message.ELOTYPE, info.getEloType());
                                // This ACK also carries the ELO type taken from the client info.
                                outToClient.write(response.getStringToSend().getBytes(Charset.forName("UTF-8")));
                            } else {
                                sendErrorResponse(outToClient, "User not active.", "ERROR_USER_NOT_ACTIVE");
                            }
                        } else {
                            sendErrorResponse(outToClient, "userName not given", "ERROR_PARSING_MESSAGE");
                        }
                    } else if (message.has(Message.TYPE) && message.get(Message.TYPE).equals(Message.TYPE_FILEDATA)) {
                        // FILEDATA request
                        String userName = message.get(Message.USER);
                        String archiveMode = message.get(Message.ARCHIVEMODE);
                        String fileName = message.get(Message.FILENAME);
                        String sizeStr = message.get(Message.FILESIZE);
                        String deviceGuid = message.get(Message.DEVICEGUID);
                        String deviceName = message.get(Message.DEVICENAME);
                        // -1 marks a missing or unparsable FILESIZE, which then fails the
                        // parameter check below.
                        long size = -1;
                        try {
                            if (sizeStr != null) {
                                size = Long.parseLong(sizeStr);
                            }
                        } catch (NumberFormatException ex) {
                            log.info("Could not parse file size: " + sizeStr);
                        }
                        log.info("Received FILEDATA request message: "
                                + userName + "; mode: " + archiveMode
                                + "; file: " + fileName + ": size: " + size);
                        // deviceGuid must be non-empty, while the other strings only need to be
                        // present.
                        if (userName != null && fileName != null && archiveMode != null
                                && size != -1 && deviceGuid != null && !deviceGuid.isEmpty() && deviceName != null) {
                            ClientInfo info = elo.getClientInfo();
                            if (userName.equalsIgnoreCase(info.getUserName())) {
                                // When registerDevice returns false, the device is refused and no
                                // file bytes are read from the connection.
                                if (elo.registerDevice(deviceGuid, deviceName)) {
                                    log.info("Send ACK");
                                    Message response = new Message();
                                    response.set(Message.TYPE, Message.TYPE_ACK);
                                    // This first ACK tells the client to start sending the raw
                                    // file bytes on the same connection.
                                    outToClient.write(response.getStringToSend().getBytes(Charset.forName("UTF-8")));
                                    // read bytes on following data -> create file
                                    // first replace invalid filename chars
                                    fileName = fileName.replaceAll("[^a-zA-Z0-9.-]", "_");
                                    fileIn = connectionSocket.getInputStream();
                                    // After the replacement above, 'my file(1).jpg' becomes
                                    // 'my_file_1_.jpg'; the last dot splits name and extension, so
                                    // 'a.b.jpg' gives 'a.b' and 'jpg', and a name without a dot
                                    // has no extension.
                                    int idx = fileName.lastIndexOf('.');
                                    String name = idx > -1 ? fileName.substring(0, idx) : fileName;
                                    String ext = idx > -1 ? fileName.substring(idx + 1) : null;
                                    File targetFile = new File(tmpDir, fileName);
                                    int count = 1;
                                    while (targetFile.exists()) { // add counter if file already exists
                                        log.info("File exists: " + targetFile.getAbsolutePath());
                                        StringBuilder newName = new StringBuilder(name);
                                        // The counter goes before the extension: if 'scan.pdf' and
                                        // 'scan¶1.pdf' exist, the file is written as 'scan¶2.pdf'.
                                        newName.append("¶").append(count);
                                        if (ext != null) {
                                            newName.append(".").append(ext);
                                        }
                                        targetFile = new File(tmpDir, newName.toString());
                                        // count is reused below to hold the number of bytes
                                        // returned by each read.
                                        count++;
                                    }
                                    log.info("Write to file: " + targetFile.getAbsolutePath());
                                    fileOut = new FileOutputStream(targetFile);
                                    // Reads up to 16 KiB per call into this buffer.
                                    byte[] b = new byte[16384];
                                    long complCount = 0;
                                    log.info("Receive file, expected size: " + size);
                                    // Stops once at least size bytes were written or the stream
                                    // ends; with size 0 nothing is read, and an empty file is
                                    // acknowledged and passed on.
                                    while (complCount < size && size > -1) {
                                        count = fileIn.read(b);
                                        if (count == -1) { // client gone before the whole file came
                                            break;
                                        }
                                        fileOut.write(b, 0, count);
                                        complCount += count;

                                    }
                                    fileOut.close();
                                    log.info("Received bytes: " + complCount);
                                    // A short transfer deletes the partial file and sends no
                                    // reply; the connection is still closed at the end of this
                                    // iteration.
                                    if (complCount < size) {
                                        log.warn("File incomplete, deleted: " + targetFile.getAbsolutePath());
                                        targetFile.delete();
                                    } else {
                                        log.info("Received file, Send ACK");
                                        Message received = new Message();
                                        received.set(Message.TYPE, Message.TYPE_ACK);
                                        // The second ACK confirming the complete file is written
                                        // before fileToElo runs, so the client gets it regardless
                                        // of how the upload to ELO goes.
                                        outToClient.write(received.getStringToSend().getBytes(Charset.forName("UTF-8")));
                                        elo.fileToElo(targetFile, new UploadOptions(archiveMode, deviceGuid));
                                    }
                                } else {
                                    sendErrorResponse(outToClient, "Device blocked.", "ERROR_DEVICE_NOT_REGISTERED");
                                }

                            } else {
                                sendErrorResponse(outToClient, "User not active.", "ERROR_USER_NOT_ACTIVE");
                            }
                        } else {
                            sendErrorResponse(outToClient, "some parameters not given", "ERROR_PARSING_MESSAGE");
                        }

                    } else {
                        sendErrorResponse(outToClient, "unknown message type", "ERROR_PARSING_MESSAGE");
                    }
                    // Each connection carries exactly one message; a further request needs a new
                    // connection.
                    connectionSocket.close();
                }
            } catch (IOException ex) {
                // After close() has closed the server socket, the pending accept() throws here
                // with closed already set, and that case is only logged.
                if (!closed) {
                    // A BindException means the port is taken; instead of retrying, the thread
                    // stops and the whole connect is closed.
                    if (ex instanceof BindException) {
                        log.error("Closed since address already in use.", ex);
                        closed = true;
                        if (connect != null) {
                            connect.close();
                        }
                    } else {
                        log.error("IOException in TCPSocket.", ex);
                    }
                } else {
                    log.info("Closed.");
                }
            } catch (Throwable ex) {
                // Any other failure is logged, and the outer loop then binds a new server socket.
                log.error("Exception in TCPSocket.", ex);
            } finally {
                // Runs after every failure, so each rebind starts with the previous server socket
                // closed.
                if (serverSocket != null) {
                    try {
                        serverSocket.close();
                    } catch (IOException ex) {
                        log.warn("Closing socket.", ex);
                    }
                }
                if(inFromClient != null){
                    try {
                        inFromClient.close();
                    } catch (IOException ex) {
                        log.warn("Closing stream.", ex);
                    }
                }
                if(fileIn != null){
                    try {
                        fileIn.close();
                    } catch (IOException ex) {
                        log.warn("Closing stream.", ex);
                    }
                }
                if(fileOut != null){
                    try {
                        fileOut.close();
                    } catch (IOException ex) {
                        log.warn("Closing stream.", ex);
                    }
                }
            }
        }
    }

    @Override
    public void close() throws IOException {
        // Setting closed before closing the socket makes the resulting exception in run() count as
        // a normal shutdown.
        closed = true;
        if (serverSocket != null) {
            serverSocket.close();
        }
    }

    /**
     * Write error message to output stream
     *
     * @param outToClient client stream to write
     * @param logMessage  message to log.
     * @param error       the error type
     * @throws IOException if message could not be written to output stream.
     */
    private void sendErrorResponse(OutputStream outToClient, String logMessage, String error) throws IOException {
        // The reply is an ERROR-type Message carrying only the error code; logMessage is written
        // to the log, not sent to the client.
        log.info(logMessage);
        Message response = new Message();
        response.set(Message.TYPE, Message.TYPE_ERROR);
        response.set(Message.ERROR, error);
        outToClient.write(response.getStringToSend().getBytes(Charset.forName("UTF-8")));
    }
}
