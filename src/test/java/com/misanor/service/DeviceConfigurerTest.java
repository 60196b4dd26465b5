/*
 * Drives DeviceConfigurer with a connector that records every write and answers reads from a queue
 * filled in advance. Each test therefore fixes the device's replies and checks both the parsed
 * fields and the exact commands sent. Replies are used one per read, in the order they were
 * queued.
 */
package com.misanor.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.junit.Test;

import com.misanor.connector.JNIConnector;

public class DeviceConfigurerTest {

	private static final byte ACK = 0x06, NAK = 0x15, STX = 0x02, ETX = 0x03;

	/** Answers each read with the next queued reply, and times out when none is left. */
	static class AnsweringConnector extends JNIConnector {
		final Deque<byte[]> replies = new ArrayDeque<byte[]>();
		final List<byte[]> written = new ArrayList<byte[]>();

		AnsweringConnector answer(int... reply) {
			byte[] b = new byte[reply.length];
			for (int i = 0; i < reply.length; i++) {
				b[i] = (byte) reply[i];
			}
			replies.add(b);
			return this;
		}

		@Override
		public boolean isOpened() {
			return true;
		}

		@Override
		public boolean interrupt(int op) {
			return true;
		}

		@Override
		public int write(byte[] buf, int timeout) {
			written.add(buf.clone());
			return buf.length;
		}

		@Override
		public int read(byte[] buf, int timeout) {
			byte[] reply = replies.poll();
			if (reply == null) {
				// An empty queue acts as a device that never answers, so the configurer sees a
				// timeout.
				return TIMEOUT;
			}
			System.arraycopy(reply, 0, buf, 0, reply.length);
			return reply.length;
		}
	}

	@Test
	public void firmwareVersionIsTakenFromTheReply() {
		AnsweringConnector c = new AnsweringConnector()
				.answer(ACK, STX, 'V', '1', '.', '6', '8', 'A', ETX, 0)
				.answer(ACK, STX, ETX)
				.answer(ACK, STX, 'V', 'X', ETX, 0);
		DeviceConfigurer dc = new DeviceConfigurer(c);
		// The text between STX and ETX becomes fmVerString and its number 1.68 becomes fmVersion;
		// the next two calls get an empty version and the non-numeric VX, and both are refused.
		assertTrue(dc.getFmVer());
		assertEquals("V1.68A", dc.fmVerString);
		assertEquals(1.68, dc.fmVersion, 0);
		assertFalse(dc.getFmVer());
		assertFalse(dc.getFmVer());
	}

	@Test
	public void theFirmwareVersionChoosesTheSequence() {
		AnsweringConnector c = new AnsweringConnector();
		DeviceConfigurer dc = new DeviceConfigurer(c);
		dc.fmVersion = 1.62;
		// At 1.62 the configurer fails without writing any command.
		assertFalse(dc.configureDevice());
		assertTrue(c.written.isEmpty());

		dc.fmVersion = 1.3;
		c.answer(ACK).answer(ACK);
		// At 1.3 it writes cmdCtlMode then cmdDecodeOpos, each acknowledged.
		assertTrue(dc.configureDevice());
		assertArrayEquals(dc.cmdCtlMode, c.written.get(0));
		assertArrayEquals(dc.cmdDecodeOpos, c.written.get(1));

		c.written.clear();
		dc.fmVersion = 1.67;
		c.answer(ACK).answer(NAK);
		// At 1.67 it writes cmdAltEng then cmdDecodeOpos; a NAK to the second makes the whole
		// sequence fail.
		assertFalse(dc.configureDevice());
		assertArrayEquals(dc.cmdAltEng, c.written.get(0));
		assertArrayEquals(dc.cmdDecodeOpos, c.written.get(1));

		c.written.clear();
		dc.fmVersion = 1.70;
		c.answer(ACK, STX, '0', 1, 0x04, ETX, 0).answer(ACK);
		// At 1.70 the first write is a query whose reply sets hasSN, and the second is cmdAltMode;
		// resumeDevice then sends cmdExitOpos as the third write.
		assertTrue(dc.configureDevice());
		assertTrue(dc.hasSN);
		assertArrayEquals(dc.cmdAltMode, c.written.get(1));
		c.answer(ACK);
		assertTrue(dc.resumeDevice());
		assertArrayEquals(dc.cmdExitOpos, c.written.get(2));
	}

	@Test
	public void ackWarningAndPs2AckSucceedAnyOtherReplyFails() {
		AnsweringConnector c = new AnsweringConnector()
				.answer(ACK).answer(0x17).answer(0xfa).answer(NAK);
		DeviceConfigurer dc = new DeviceConfigurer(c);
		// The first three queued replies are each accepted; the fourth, NAK, is refused, and the
		// last call finds the queue empty and times out.
		assertTrue(dc.enterDecodeOpos());
		assertTrue(dc.enterRawOpos());
		assertTrue(dc.exitOpos());
		assertFalse(dc.enterDecodeOpos());
		assertFalse(dc.enterDecodeOpos());
	}

	@Test
	public void securityLevelAndEncryptionReplies() {
		AnsweringConnector c = new AnsweringConnector()
				.answer(ACK, STX, '~', 1, '3', ETX, 0)
				.answer(ACK, STX, '~', 1, '9', ETX, 0)
				.answer(ACK, STX, 'L', 1, '2', ETX, 0)
				.answer(ACK, STX, 'L', 1, '1', ETX, 0)
				.answer(NAK)
				.answer(ACK);
		DeviceConfigurer dc = new DeviceConfigurer(c);
		assertTrue(dc.getSecurityLevel());
		assertEquals(3, dc.securityLevel);
		assertFalse(dc.getSecurityLevel());
		// A level reply of 9 is refused, and the level then reads 1.
		assertEquals(1, dc.securityLevel);

		// Reply L with 2 sets algorithm 3 and track data masking; L with 1 sets capDataEncryption
		// to 2; a NAK returns false, after which the algorithm reads 2.
		assertTrue(dc.getEncryptionType());
		assertEquals(3, dc.encryptAlgorithm);
		assertTrue(dc.capTrackDataMasking);
		assertTrue(dc.getEncryptionType());
		assertEquals(2, dc.capDataEncryption);
		assertFalse(dc.getEncryptionType());
		assertEquals(2, dc.encryptAlgorithm);

		// An acknowledged request for algorithm 1 stores it and turns masking off; the request for
		// 4 returns false, with no reply left in the queue.
		assertTrue(dc.setDataEncryptionAlgorithm(1));
		assertEquals(1, dc.encryptAlgorithm);
		assertFalse(dc.capTrackDataMasking);
		assertFalse(dc.setDataEncryptionAlgorithm(4));
	}
}
