/*
 * Checks how Message reads its text form through a BufferedReader, the same way the connect reads
 * from a socket. The check covers one malformed line, and a message written by getStringToSend and
 * parsed back.
 */
package de.brivetor.office.connect.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

import org.junit.Test;

public class MessageTest {

	@Test
	public void rejectsTwoPilcrowsAndDropsEmptyValues() throws IOException {
		try {
			// A message is key¶value lines ended by an empty line. A line with a second ¶ must
			// make the constructor throw IOException rather than keep "anna¶x" as the value.
			parse("user¶anna¶x\n\n");
			fail("a line with two ¶ was accepted");
		} catch (IOException expected) {
		}

		final Message message = new Message();
		message.set(Message.TYPE, Message.TYPE_ACK);
		message.set(Message.USER, "");
		message.set(Message.ERROR, null);
		// On the way out, the empty USER and the null ERROR are not written, and VERSION is added
		// as CURRENT_VERSION without having been set.
		final Message parsed = parse(message.getStringToSend());
		assertEquals(Message.TYPE_ACK, parsed.get(Message.TYPE));
		assertEquals(Message.CURRENT_VERSION, parsed.get(Message.VERSION));
		assertFalse(parsed.has(Message.USER));
		assertFalse(parsed.has(Message.ERROR));
	}

	private static Message parse(String text) throws IOException {
		return new Message(new BufferedReader(new StringReader(text)));
	}
}
