package de.brivetor.office.connect;

import de.brivetor.office.connect.data.Message;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;

/**
 * A phone's side of the protocol, talking to the connect on 127.0.0.1.
 */
public class TestClient {

	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final String HOST = "127.0.0.1";

	/**
	 * Sends the discovery request until the UDP server answers, and returns the answer.
	 */
	public static String discover() throws IOException {
		final DatagramSocket socket = new DatagramSocket();
		try {
			socket.setSoTimeout(1000);
			final byte[] request = "DISCOVER_ELOCONNECT_REQUEST".getBytes(UTF8);
			for (int i = 1; ; i++) {
				socket.send(new DatagramPacket(request, request.length, InetAddress.getByName(HOST), Config.UDP_PORT));
				final DatagramPacket answer = new DatagramPacket(new byte[1000], 1000);
				try {
					socket.receive(answer);
					return new String(answer.getData(), 0, answer.getLength(), UTF8);
				} catch (SocketTimeoutException ex) {
					if (i == 10) {
						throw ex;
					}
				}
			}
		} finally {
			socket.close();
		}
	}

	/**
	 * Connects to the TCP server, waiting while it starts.
	 */
	public static Socket connect() throws IOException, InterruptedException {
		for (int i = 1; ; i++) {
			try {
				return new Socket(HOST, Config.TCP_PORT);
			} catch (ConnectException ex) {
				if (i == 50) {
					throw ex;
				}
				Thread.sleep(100);
			}
		}
	}

	public static Message request(Message request) throws IOException, InterruptedException {
		return upload(request, null)[0];
	}

	/**
	 * FILEDATA: sends the request, reads its ACK, sends the file's bytes, ends its output and reads
	 * the last ACK. Without data only the request is sent and its answer read. Either way the
	 * server must then close the connection.
	 */
	public static Message[] upload(Message request, byte[] data) throws IOException, InterruptedException {
		final Socket socket = connect();
		try {
			socket.setSoTimeout(5000);
			final BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), UTF8));
			final OutputStream out = socket.getOutputStream();
			out.write(request.getStringToSend().getBytes(UTF8));
			final Message answer = new Message(in);
			Message[] answers = {answer};
			if (data != null) {
				out.write(data);
				socket.shutdownOutput();
				answers = new Message[] {answer, new Message(in)};
			}
			if (in.read() != -1) {
				throw new IOException("connection not closed after the answer");
			}
			return answers;
		} finally {
			socket.close();
		}
	}

	public static Message fileData(String user, String fileName, String archiveMode, int size) {
		final Message message = new Message();
		message.set(Message.TYPE, Message.TYPE_FILEDATA);
		message.set(Message.USER, user);
		message.set(Message.FILENAME, fileName);
		message.set(Message.ARCHIVEMODE, archiveMode);
		message.set(Message.FILESIZE, String.valueOf(size));
		message.set(Message.DEVICEGUID, "6f1c2a");
		message.set(Message.DEVICENAME, "phone");
		return message;
	}
}
