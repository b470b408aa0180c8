/*
 * Starts an EloMobileConnect over EloInterfaceImpl before each test, with a fresh temporary folder
 * as the place for received files, and closes it after each test. The tests then act as a phone
 * through TestClient: UDP discovery, CHECK requests, and FILEDATA uploads over TCP. The assertions
 * pin down the answers and error codes the connect sends, and the file names it writes.
 */
package de.brivetor.office.connect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import de.brivetor.office.connect.data.Message;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The connect over the test backend, as "Main test <dir>" starts it.
 */
public class EloMobileConnectTest {

	/**
	 * JUnit creates a new empty folder for each test and deletes it afterwards, so a numbered name
	 * such as scan_1¶1.pdf can only come from an earlier upload in the same test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private EloMobileConnect connect;

	@Before
	public void setUp() throws IOException {
		connect = new EloMobileConnect(new EloInterfaceImpl(), tmp.getRoot());
		connect.start();
		// Waits for the UDP server, so that close finds its socket.
		TestClient.discover();
	}

	@After
	public void tearDown() {
		// The ports are fixed in Config, so each test's connect must be closed before the next
		// setUp can start a new one on the same ports.
		connect.close();
	}

	@Test
	public void discoveryAnswersActiveUser() throws IOException {
		assertEquals("DISCOVER_ELOCONNECT_RESPONSE:Administrator", TestClient.discover());
	}

	@Test
	public void checkAcceptsOnlyActiveUser() throws Exception {
		// Discovery reports the user as "Administrator", yet the lower-case name is expected to be
		// accepted here.
		final Message ack = TestClient.request(check("administrator"));
		assertEquals(Message.TYPE_ACK, ack.get(Message.TYPE));
		assertEquals(Message.ELOTYPE_OFFICE, ack.get(Message.ELOTYPE));

		assertError("ERROR_USER_NOT_ACTIVE", TestClient.request(check("anna")));
		// A null value is not sent, so this request has no USER line at all; that counts as a
		// parse error, not as an unknown user.
		assertError("ERROR_PARSING_MESSAGE", TestClient.request(check(null)));
	}

	@Test
	public void fileDataWritesNumberedTempFiles() throws Exception {
		final byte[] data = new byte[40000];
		for (int i = 0; i < data.length; i++) {
			// (byte) i runs through all 256 byte values again and again, so a lost or shifted
			// block of data changes the file and fails the comparison.
			data[i] = (byte) i;
		}
		// The same name is uploaded twice. The space becomes "_" (scan_1.pdf), and because that
		// name is then taken, the second copy gets ¶1 before the extension.
		for (int i = 0; i < 2; i++) {
			final Message[] answers = TestClient.upload(
					TestClient.fileData("Administrator", "scan 1.pdf", Message.ARCHIVEMODE_INBOX, data.length), data);
			// answers[0] answers the request and answers[1] answers the data; both must be ACKs.
			assertEquals(Message.TYPE_ACK, answers[0].get(Message.TYPE));
			assertEquals(Message.TYPE_ACK, answers[1].get(Message.TYPE));
		}
		assertArrayEquals(data, Files.readAllBytes(new File(tmp.getRoot(), "scan_1.pdf").toPath()));
		assertArrayEquals(data, Files.readAllBytes(new File(tmp.getRoot(), "scan_1¶1.pdf").toPath()));

		// The phone goes away after 4 of 100 bytes: no ACK, and the part is not kept.
		final Message[] cut = TestClient.upload(
				TestClient.fileData("Administrator", "cut.pdf", Message.ARCHIVEMODE_INBOX, 100), new byte[4]);
		// No second answer arrives, so the Message read from the closed stream has no TYPE.
		assertNull(cut[1].get(Message.TYPE));
		assertFalse(new File(tmp.getRoot(), "cut.pdf").exists());

		final Message noDevice = TestClient.fileData("Administrator", "scan.pdf", Message.ARCHIVEMODE_INBOX, 1);
		// With DEVICEGUID set to null the line is dropped; a FILEDATA without it is refused as
		// unparsable.
		noDevice.set(Message.DEVICEGUID, null);
		assertError("ERROR_PARSING_MESSAGE", TestClient.request(noDevice));

		final Message unknown = new Message();
		unknown.set(Message.TYPE, "DELETE");
		assertError("ERROR_PARSING_MESSAGE", TestClient.request(unknown));
	}

	private static Message check(String user) {
		final Message message = new Message();
		message.set(Message.TYPE, Message.TYPE_CHECK);
		message.set(Message.USER, user);
		return message;
	}

	private static void assertError(String error, Message answer) {
		assertEquals(Message.TYPE_ERROR, answer.get(Message.TYPE));
		assertEquals(error, answer.get(Message.ERROR));
	}
}
