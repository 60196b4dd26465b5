/*
 * Runs JNIConnector against the scripted reader on a link under target. Each test starts the
 * script with firmware V1.70 and opens the connector on that link. Afterwards it closes the
 * connector, the worker threads and the script in that order. Reads that must block run on pool
 * threads through read, so a test can interrupt them or wait on them with a timeout.
 */
package com.misanor.connector;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.misanor.ReaderStandIn;

public class JNIConnectorTest {

	private static final String LINK = "target/msr-connector-test";
	private static final byte[] FIRMWARE = {0x02, 'R', '"', 0x03, 'q'};

	private ReaderStandIn reader;
	private JNIConnector connector = new JNIConnector();
	private ExecutorService threads = Executors.newCachedThreadPool();

	@Before
	public void plugIn() throws Exception {
		reader = new ReaderStandIn(LINK, "--firmware", "V1.70");
		assertTrue(connector.open(LINK));
	}

	@After
	public void unplug() throws Exception {
		connector.close();
		threads.shutdownNow();
		reader.close();
	}

	private Future<Integer> read(byte[] buf, int timeout) {
		return threads.submit((Callable<Integer>) () -> connector.read(buf, timeout));
	}

	private void assertFirmwareReply(byte[] buf, int count) {
		// The nine-byte reply must arrive from a single read call; its first eight bytes are
		// compared and the ninth is not checked.
		assertEquals(9, count);
		assertArrayEquals(new byte[] {0x06, 0x02, 'V', '1', '.', '7', '0', 0x03},
				Arrays.copyOf(buf, 8));
	}

	@Test
	public void openingAMissingNodeFails() {
		connector.close();
		assertFalse(connector.open("target/no-such-reader"));
	}

	@Test
	public void aReplyIsReadWhole() throws Exception {
		assertEquals("Serial connector", connector.getTypeName());
		assertEquals(FIRMWARE.length, connector.write(FIRMWARE, 1000));
		byte[] buf = new byte[256];
		assertFirmwareReply(buf, connector.read(buf, 1000));
		// Nothing further was sent, so a 200 ms read returns TIMEOUT instead of a count.
		assertEquals(JNIConnector.TIMEOUT, connector.read(buf, 200));
	}

	@Test
	public void anInterruptEndsTheReadsInProgressOnly() throws Exception {
		Future<Integer> blocked = read(new byte[256], -1);
		// The pause lets the read start blocking first, since the interrupt ends only reads
		// already in progress.
		Thread.sleep(300);
		assertTrue(connector.interrupt(JNIConnector.RD));
		assertEquals(JNIConnector.INTERRUPTED, (int) blocked.get(2, TimeUnit.SECONDS));

		byte[] buf = new byte[256];
		// A read begun after the interrupt is not ended by it and receives the next reply.
		Future<Integer> later = read(buf, 3000);
		Thread.sleep(100);
		connector.write(FIRMWARE, 1000);
		assertFirmwareReply(buf, later.get(5, TimeUnit.SECONDS));
	}

	@Test
	public void unplugAndPlugAreReportedOnceEach() throws Exception {
		assertEquals(-1, connector.readEvent());
		reader.type("unplug");
		reader.expect("unplugged");
		// readEvent reports 0 once for the removal and -1 when no event is pending, so the
		// following call sees nothing.
		assertEquals(0, connector.readEvent());
		assertEquals(-1, connector.readEvent());
		assertEquals(JNIConnector.DEV_REMOVED, connector.write(FIRMWARE, 1000));
		// a read waits for the device instead of failing
		byte[] buf = new byte[256];
		// Started while the device is gone; it stays pending across the replug and returns the
		// reply to the write made afterwards.
		Future<Integer> waiting = read(buf, 5000);

		reader.type("plug");
		reader.expect("plugged in");
		// Reconnection is reported as 1, again only once.
		assertEquals(1, connector.readEvent());
		assertEquals(-1, connector.readEvent());
		connector.write(FIRMWARE, 1000);
		assertFirmwareReply(buf, waiting.get(5, TimeUnit.SECONDS));
	}
}
