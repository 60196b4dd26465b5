/*
 * Exercises the service through the JavaPOS loader as a control would, with this class as the
 * event callbacks. Every data, error and status event goes into one queue, and next takes events
 * in arrival order, failing on a wrong type or after 15 s. open starts the scripted reader at
 * /tmp/msr-reader unless it is given null, then finds, connects and opens the MSR entry. enable
 * adds the claim, device enable and data event enable. closeAll closes the service and then stops
 * the script.
 */
package com.misanor.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Proxy;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Test;

import com.misanor.ReaderStandIn;

import jpos.BaseControl;
import jpos.JposConst;
import jpos.JposException;
import jpos.MSRConst;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.JposEvent;
import jpos.events.OutputCompleteEvent;
import jpos.events.StatusUpdateEvent;
import jpos.loader.JposServiceConnection;
import jpos.loader.JposServiceLoader;
import jpos.services.EventCallbacks;
import jpos.services.MSRService113;

/**
 * The service's jobs end to end, as the example application runs them: the shipped jpos.xml
 * through the JavaPOS loader, the native connector and the reader stand-in at its default link.
 */
public class MSRServiceTest implements EventCallbacks, JposConst, MSRConst {

	/**
	 * Tracks are separated by '|': tracks 1 and 2 with their sentinels, then an empty track 3.
	 */
	private static final String CARD = "%B4111111111111111^DOE JR/JOHN Q.MR^2512101123?"
			+ "|;4111111111111111=2512101123?|";

	private final BlockingQueue<JposEvent> events = new LinkedBlockingQueue<JposEvent>();
	/**
	 * Every proxy method returns null; the proxy is only handed out as the event source.
	 */
	private final BaseControl control = (BaseControl) Proxy.newProxyInstance(
			BaseControl.class.getClassLoader(), new Class<?>[] {BaseControl.class},
			(proxy, method, args) -> null);
	private ReaderStandIn reader;
	private MSRService113 msr;

	private MSRService113 open(String... readerOptions) throws Exception {
		// With no options readerOptions is an empty array and the script still starts; only an
		// explicit null skips it.
		if (readerOptions != null) {
			reader = new ReaderStandIn("/tmp/msr-reader", readerOptions);
		}
		JposServiceConnection connection = JposServiceLoader.findService("MSR");
		connection.connect();
		msr = (MSRService113) connection.getService();
		msr.open("MSR", this);
		return msr;
	}

	private MSRService113 enable(String... readerOptions) throws Exception {
		open(readerOptions).claim(1000);
		msr.setDeviceEnabled(true);
		msr.setDataEventEnabled(true);
		return msr;
	}

	@After
	public void closeAll() throws Exception {
		if (msr != null) {
			msr.close();
		}
		if (reader != null) {
			reader.close();
		}
	}

	@SuppressWarnings("unchecked")
	private <T extends JposEvent> T next(Class<T> type) throws InterruptedException {
		// After 15 s poll returns null, which also fails the isInstance check.
		JposEvent e = events.poll(15, TimeUnit.SECONDS);
		if (!type.isInstance(e)) {
			fail("expected a " + type.getSimpleName() + ", got " + e);
		}
		return (T) e;
	}

	private void swipe(String card) throws Exception {
		reader.type("swipe " + card);
		// Waits until the script confirms the swipe was sent before the test waits for its event.
		reader.expect("sent");
	}

	@Test
	public void openReadsTheFirmwareThroughTheSerialConnector() throws Exception {
		try {
			// No script is running, so open must fail with JPOS_E_NOHARDWARE; msr is cleared so
			// closeAll does not close the service that failed to open.
			open((String[]) null);
			fail("opened with no reader");
		} catch (JposException e) {
			assertEquals(JPOS_E_NOHARDWARE, e.getErrorCode());
			msr = null;
		}
		open("--firmware", "V1.70B");
		// The physical description is the firmware string the script was started with.
		assertEquals("V1.70B", msr.getPhysicalDeviceDescription());
		assertTrue(msr.getDeviceServiceDescription().endsWith("Serial connector"));
		assertEquals(JPOS_S_IDLE, msr.getState());
	}

	@Test
	public void aBankCardSwipeIsParsed() throws Exception {
		enable();
		swipe(CARD);
		DataEvent e = next(DataEvent.class);
		assertEquals("BANK", msr.getCardType());
		assertArrayEquals("B4111111111111111^DOE JR/JOHN Q.MR^2512101123".getBytes(), msr.getTrack1Data());
		assertArrayEquals("4111111111111111=2512101123".getBytes(), msr.getTrack2Data());
		assertEquals(0, msr.getTrack3Data().length);
		// One length byte per track, track 1 lowest: 45 bytes of track 1 and 27 of track 2, both
		// counted without sentinels, and none for track 3.
		assertEquals(45 | 27 << 8, e.getStatus());
		assertEquals("4111111111111111", msr.getAccountNumber());
		assertEquals("DOE", msr.getSurname());
		assertEquals("JOHN", msr.getFirstName());
		assertEquals("2512", msr.getExpirationDate());
		assertEquals("101", msr.getServiceCode());
		// The service turns data events off after each one, so the next swipe needs them enabled
		// again.
		assertFalse(msr.getDataEventEnabled());

		// With sentinels transmitted, track 1 keeps its % and ?, and the parse still finds surname
		// and account number.
		msr.setTransmitSentinels(true);
		msr.setDataEventEnabled(true);
		swipe("%B5500000000000004^ROE/RICHARD^2701201?||");
		next(DataEvent.class);
		assertArrayEquals("%B5500000000000004^ROE/RICHARD^2701201?".getBytes(), msr.getTrack1Data());
		assertEquals("ROE", msr.getSurname());
		assertEquals("5500000000000004", msr.getAccountNumber());
	}

	@Test
	public void anUnreadableTrackIsReportedByCardOrByTrack() throws Exception {
		enable();
		swipe("%B4111111111111111^DOE/JOHN^2512101?|!|");
		ErrorEvent error = next(ErrorEvent.class);
		assertEquals(JPOS_E_EXTENDED, error.getErrorCode());
		// By default one unreadable track fails the whole card: an extended error with locus
		// INPUT, and no data event before the next swipe's error.
		assertEquals(0x100, error.getErrorCodeExtended());
		assertEquals(JPOS_EL_INPUT, error.getErrorLocus());

		// Per-track reporting gives an INPUT_DATA error followed by a data event with the good
		// track 1 and an empty track 2.
		msr.setErrorReportingType(MSR_ERT_TRACK);
		swipe("%B4111111111111111^DOE/JOHN^2512101?|!|");
		error = next(ErrorEvent.class);
		assertEquals(JPOS_EL_INPUT_DATA, error.getErrorLocus());
		next(DataEvent.class);
		assertEquals("DOE", msr.getSurname());
		assertEquals(0, msr.getTrack2Data().length);
	}

	@Test
	public void securityLevel3CarriesEncryptedTracks() throws Exception {
		enable("--level", "3", "--encryption", "aes");
		swipe(CARD);
		next(DataEvent.class);
		// The encrypted lengths round the clear lengths up to 16-byte AES blocks, 45 to 48 and 27
		// to 32, and the empty track 3 stays 0.
		assertEquals(48, msr.getTrack1EncryptedDataLength());
		assertEquals(32, msr.getTrack2EncryptedDataLength());
		assertEquals(0, msr.getTrack3EncryptedDataLength());
		assertEquals(10, msr.getAdditionalSecurityInformation().length);
		// At this level the account number is reported masked, while the surname is still parsed.
		assertEquals("4111********1111", msr.getAccountNumber());
		assertEquals("DOE", msr.getSurname());
	}

	private static byte[] reply(int command, int length) {
		// The frame is 0x02, 'S', the command, the length, that many zero bytes, 0x03 and a final
		// byte that is the XOR of every byte before it, ETX included; length 16 gives 22 bytes.
		byte[] r = new byte[length + 6];
		r[0] = 0x02;
		r[1] = 'S';
		r[2] = (byte) command;
		r[3] = (byte) length;
		r[r.length - 2] = 0x03;
		for (int i = 0; i < r.length - 1; i++) {
			r[r.length - 1] ^= r[i];
		}
		return r;
	}

	@Test
	public void theDeviceAuthenticatesAndDeauthenticates() throws Exception {
		enable("--level", "3");
		byte[][] challenge = new byte[1][];
		msr.retrieveDeviceAuthenticationData(challenge);
		assertEquals(26, challenge[0].length);
		msr.authenticateDevice(reply(0x80, 16));
		assertTrue(msr.getDeviceAuthenticated());
		// Each change of authentication raises one status update, taken here in order.
		assertEquals(11, next(StatusUpdateEvent.class).getStatus());

		msr.deauthenticateDevice(reply(0x81, 16));
		assertFalse(msr.getDeviceAuthenticated());
		assertEquals(12, next(StatusUpdateEvent.class).getStatus());

		try {
			// The challenge was already used, so a second authenticate without retrieving a new
			// one fails with JPOS_E_EXTENDED and leaves the device unauthenticated.
			msr.authenticateDevice(reply(0x80, 16));
			fail("authenticated without a challenge");
		} catch (JposException e) {
			assertEquals(JPOS_E_EXTENDED, e.getErrorCode());
		}
		assertFalse(msr.getDeviceAuthenticated());
	}

	@Test
	public void turningDecodeDataOffGivesRawTracks() throws Exception {
		enable();
		msr.setDecodeData(false);
		// The test waits for the script to confirm raw mode before swiping; ParseDecodeData is off
		// along with DecodeData.
		reader.expect("entered raw OPOS mode");
		assertFalse(msr.getParseDecodeData());
		swipe(CARD);
		next(DataEvent.class);
		// undecoded: the digits of track 2 go as their values
		assertArrayEquals(new byte[] {4, 1, 1, 1}, java.util.Arrays.copyOf(msr.getTrack2Data(), 4));
		// Undecoded tracks are not parsed, so the account number is empty.
		assertEquals("", msr.getAccountNumber());
	}

	@Test
	public void powerIsReportedAndTheReaderIsReconfiguredWhenItComesBack() throws Exception {
		open().claim(1000);
		// PowerNotify is set before the device is enabled, since UnifiedPOS lets it change only
		// while disabled; enabling then reports the reader online.
		msr.setPowerNotify(JPOS_PN_ENABLED);
		msr.setDeviceEnabled(true);
		msr.setDataEventEnabled(true);
		assertEquals(JPOS_SUE_POWER_ONLINE, next(StatusUpdateEvent.class).getStatus());

		reader.type("unplug");
		assertEquals(JPOS_SUE_POWER_OFF_OFFLINE, next(StatusUpdateEvent.class).getStatus());
		assertEquals(JPOS_PS_OFF_OFFLINE, msr.getPowerState());
		reader.type("plug");
		assertEquals(JPOS_SUE_POWER_ONLINE, next(StatusUpdateEvent.class).getStatus());
		// After the replug the service configures the reader again, which the script confirms, and
		// swipes parse as before.
		reader.expect("entered decode OPOS mode");
		swipe(CARD);
		next(DataEvent.class);
		assertEquals("DOE", msr.getSurname());
	}

	private static long alive(Predicate<Thread> kind) {
		// Counts live threads of one kind across the whole JVM, not only those this test started.
		return Thread.getAllStackTraces().keySet().stream().filter(Thread::isAlive).filter(kind).count();
	}

	@Test
	public void enablingAgainAtOnceKeepsOnePollingAndOneReadingThread() throws Exception {
		// Polling threads are recognised by their class being declared inside setDeviceEnabled.
		Predicate<Thread> polling = t -> t.getClass().getEnclosingMethod() != null
				&& t.getClass().getEnclosingMethod().getName().equals("setDeviceEnabled");
		enable();
		msr.setDeviceEnabled(false);
		msr.setDeviceEnabled(true);
		// The second of waiting lets any thread left from the first enable end, so exactly one of
		// each kind must remain.
		Thread.sleep(1000);
		assertEquals(1, alive(polling));
		assertEquals(1, alive(t -> t instanceof ReadDataServer));
		swipe(CARD);
		next(DataEvent.class);
		msr.release();
		// The counts are checked right after release returns, so release must have stopped both
		// threads by then.
		assertEquals(0, alive(polling));
		assertEquals(0, alive(t -> t instanceof ReadDataServer));
	}

	public void fireDataEvent(DataEvent e) {
		events.add(e);
	}

	public void fireErrorEvent(ErrorEvent e) {
		events.add(e);
	}

	public void fireStatusUpdateEvent(StatusUpdateEvent e) {
		events.add(e);
	}

	public void fireDirectIOEvent(DirectIOEvent e) {
	}

	public void fireOutputCompleteEvent(OutputCompleteEvent e) {
	}

	public BaseControl getEventSource() {
		return control;
	}
}
