/*
 * Runs EloMobileConnect over ELOofficeInterface. Its COM calls reach Dispatch, which prints
 * "ELO.office <member> …" for each call and answers from the system property
 * "ELO.office.<member>", where "fail" makes the member throw. Each test sets its properties before
 * starting the connect and may send System.out into a buffer to check which members were called.
 * Uploads are stored by a thread named "ELO Mobile Connect Store", so tests poll for the temp
 * file's deletion or for isIdle.
 */
package de.brivetor.office.connect.elooffice;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.brivetor.office.connect.Config;
import de.brivetor.office.connect.EloMobileConnect;
import de.brivetor.office.connect.TestClient;
import de.brivetor.office.connect.data.Message;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.Socket;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The connect over ELOofficeInterface, as Main starts it by default; here JACOB and ELO.office are
 * the stand-in in stubs/, set through "ELO.office.*" properties and printing what it is told.
 */
public class ELOofficeInterfaceTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * System.setOut changes the whole JVM, so the real stream is kept here and restored in
	 * tearDown.
	 */
	private final PrintStream stdout = System.out;
	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	private EloMobileConnect connect;

	@After
	public void tearDown() {
		if (connect != null) {
			connect.close();
		}
		System.setOut(stdout);
		// Every property set by any test here must be listed, or a leftover value such as
		// MoveToArchive=fail would change later tests.
		for (String member: new String[] {"LoadUserName", "GetEntryId", "ObjTypeEx", "ObjMainParent", "LoggedIn",
				"MoveToArchive", "EditDlgActive", "SelectView"}) {
			System.clearProperty("ELO.office." + member);
		}
	}

	@Test
	public void storesUploadIntoInboxOrCurrentFolder() throws Exception {
		// LoadUserName makes anna the logged-in user, so uploads as anna are accepted. GetEntryId
		// 25 turns up in PrepareObjectEx, and ObjMainParent 7 turns up as "#7" in MoveToArchive.
		System.setProperty("ELO.office.LoadUserName", "anna");
		System.setProperty("ELO.office.GetEntryId", "25");
		System.setProperty("ELO.office.ObjTypeEx", "300");
		System.setProperty("ELO.office.ObjMainParent", "7");
		// Autoflush is on, so each printed line is in the buffer before the assertions read it.
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		// An earlier upload of the same name makes this one scan_1¶1.pdf.
		assertTrue(new File(tmp.getRoot(), "scan_1.pdf").createNewFile());
		final File stored = new File(tmp.getRoot(), "scan_1¶1.pdf");
		final String nl = System.lineSeparator();
		connect = new EloMobileConnect(new ELOofficeInterface(), tmp.getRoot());
		connect.start();

		upload(Message.ARCHIVEMODE_INBOX, stored);
		final String inbox = printed.toString("UTF-8");
		// An inbox store uses the name without its extension as ObjShort, adds the temp file by
		// its full path, then refreshes the postbox.
		assertTrue(inbox, inbox.contains("ELO.office ObjShort = scan_1" + nl));
		assertTrue(inbox, inbox.contains("ELO.office AddPostboxFile [" + stored.getPath() + "]" + nl));
		assertTrue(inbox, inbox.contains("ELO.office UpdatePostbox []" + nl));

		upload(Message.ARCHIVEMODE_CURRENT, stored);
		// Cutting off the inbox output means the next asserts see only what the current-folder
		// store printed.
		final String current = printed.toString("UTF-8").substring(inbox.length());
		assertTrue(current, current.contains("ELO.office PrepareObjectEx [25, 0, 0]" + nl));
		assertTrue(current, current.contains("ELO.office MoveToArchive [#7]" + nl));
		assertFalse(current, current.contains("UpdatePostbox"));
	}

	@Test
	public void failedStoreKeepsItsFileAndTheNextIsStored() throws Exception {
		System.setProperty("ELO.office.LoadUserName", "anna");
		System.setProperty("ELO.office.GetEntryId", "25");
		// MoveToArchive throws, so the current-folder store of the first upload fails.
		System.setProperty("ELO.office.MoveToArchive", "fail");
		connect = new EloMobileConnect(new ELOofficeInterface(), tmp.getRoot());
		connect.start();

		TestClient.upload(TestClient.fileData("anna", "scan 1.pdf", Message.ARCHIVEMODE_CURRENT, 4), new byte[4]);
		// The second upload gets scan_1¶1.pdf because the failed file still holds scan_1.pdf; its
		// deletion shows the store thread went on after the failure.
		upload(Message.ARCHIVEMODE_INBOX, new File(tmp.getRoot(), "scan_1¶1.pdf"));
		assertTrue(new File(tmp.getRoot(), "scan_1.pdf").exists());
	}

	@Test
	public void closeStopsAStoreWaitingForAnEditDialog() throws Exception {
		System.setProperty("ELO.office.LoadUserName", "anna");
		// EditDlgActive 1 reports an open edit dialog, so the store waits for it to close.
		System.setProperty("ELO.office.EditDlgActive", "1");
		final ELOofficeInterface elo = new ELOofficeInterface();
		connect = new EloMobileConnect(elo, tmp.getRoot());
		connect.start();
		TestClient.upload(TestClient.fileData("anna", "scan.pdf", Message.ARCHIVEMODE_INBOX, 4), new byte[4]);
		while (!elo.isIdle()) {
			Thread.sleep(50);
		}

		connect.close();
		// The store thread is found by name; close must end its wait within the 5 s join.
		for (Thread thread: Thread.getAllStackTraces().keySet()) {
			if (thread.getName().equals("ELO Mobile Connect Store")) {
				thread.join(5000);
				assertFalse("store thread still running", thread.isAlive());
			}
		}
	}

	@Test
	public void closesItselfWhenLoggedOutOrNotReady() throws Exception {
		// Not ready at the start counts as logged out.
		System.setProperty("ELO.office.SelectView", "fail");
		// SelectView throwing makes ping return false.
		assertFalse(new ELOofficeInterface().ping());
		System.clearProperty("ELO.office.SelectView");

		System.setProperty("ELO.office.LoggedIn", "0");
		connect = new EloMobileConnect(new ELOofficeInterface(), tmp.getRoot());
		connect.start();
		// One connect proves the TCP server was up before the test waits for it to go away.
		TestClient.connect().close();

		final long deadline = System.currentTimeMillis() + 5000;
		// With LoggedIn 0 the connect closes itself; the loop ends once the port refuses
		// connections, and fails after 5 s.
		while (System.currentTimeMillis() < deadline) {
			try {
				new Socket("127.0.0.1", Config.TCP_PORT).close();
			} catch (ConnectException closed) {
				return;
			}
			Thread.sleep(200);
		}
		fail("port 5876 still open");
	}

	/**
	 * Uploads as anna and waits until the store thread has deleted the temp file.
	 */
	private void upload(String archiveMode, File stored) throws Exception {
		final byte[] data = {37, 80, 68, 70};
		TestClient.upload(TestClient.fileData("anna", "scan 1.pdf", archiveMode, data.length), data);
		final long deadline = System.currentTimeMillis() + 5000;
		// The store thread deletes the temp file once it has handed it on, so its disappearance
		// marks the end of the store.
		while (stored.exists()) {
			if (System.currentTimeMillis() > deadline) {
				fail("temp file not deleted: " + stored);
			}
			Thread.sleep(50);
		}
	}
}
