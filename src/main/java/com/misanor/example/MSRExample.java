/*
 * Runs a card reader service from the command line and prints what it reports. main finds the
 * service through the JavaPOS loader and opens it with this object as the event callbacks, then
 * claims and enables it and blocks on standard input. The service then calls fireDataEvent,
 * fireErrorEvent and fireStatusUpdateEvent. fireDataEvent reads the swipe's properties back from
 * the same service field. Once standard input ends, main runs release, close and disconnect in
 * that order.
 */
package com.misanor.example;

import java.lang.reflect.Proxy;

import jpos.BaseControl;
import jpos.JposException;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.OutputCompleteEvent;
import jpos.events.StatusUpdateEvent;
import jpos.loader.JposServiceConnection;
import jpos.loader.JposServiceLoader;
import jpos.services.EventCallbacks;
import jpos.services.MSRService113;

/**
 * Plays the application and the device control: finds the service by its logical name, opens,
 * claims and enables it, prints each event, and releases and closes it when standard input ends.
 */
public class MSRExample implements EventCallbacks {

	/**
	 * Set once in the constructor and read by the callbacks, so each data event queries the very
	 * service instance it came from.
	 */
	private final MSRService113 msr;
	// events need a source; the service calls nothing on it
	private final BaseControl control = (BaseControl) Proxy.newProxyInstance(
			BaseControl.class.getClassLoader(), new Class<?>[] {BaseControl.class},
			(proxy, method, args) -> "toString".equals(method.getName()) ? "MSR control" : null);

	public MSRExample(MSRService113 msr) {
		this.msr = msr;
	}

	public static void main(String[] args) throws Exception {
		// The first argument picks the jpos.xml entry; with no arguments the entry named MSR is
		// used.
		String logicalName = args.length > 0 ? args[0] : "MSR";
		JposServiceConnection connection = JposServiceLoader.findService(logicalName);
		connection.connect();
		MSRService113 msr = (MSRService113) connection.getService();
		MSRExample example = new MSRExample(msr);
		try {
			msr.open(logicalName, example);
			System.out.println("Opened: " + msr.getPhysicalDeviceDescription() + ", "
					+ msr.getDeviceServiceDescription());
			// Waits up to 1000 ms for exclusive access; a failed claim lands in the same catch as
			// a failed open, and both close the service and drop the connection before returning.
			msr.claim(1000);
		} catch (JposException e) {
			System.out.println("Failed: " + e.getMessage());
			msr.close();
			connection.disconnect();
			return;
		}
		// Enabled only after a successful claim; data events are enabled too so the first swipe is
		// delivered.
		msr.setDeviceEnabled(true);
		msr.setDataEventEnabled(true);
		System.out.println("Ready: swipe a card (end the input to quit)");

		// Each byte read is discarded: the loop only waits for read to return -1, which happens
		// when the input reaches its end.
		while (System.in.read() >= 0) {
		}
		msr.release();
		msr.close();
		connection.disconnect();
		System.out.println("Closed");
	}

	public void fireDataEvent(DataEvent e) {
		try {
			// The status packs one length byte per track, track 1 lowest, so 0x1b2d means 45 bytes
			// of track 1 and 27 of track 2.
			System.out.println("DataEvent status=0x" + Integer.toHexString(e.getStatus()));
			System.out.println("  CardType: " + msr.getCardType());
			System.out.println("  Track1Data: " + text(msr.getTrack1Data()));
			System.out.println("  Track2Data: " + text(msr.getTrack2Data()));
			System.out.println("  Track3Data: " + text(msr.getTrack3Data()));
			System.out.println("  Track4Data: " + text(msr.getTrack4Data()));
			System.out.println("  AccountNumber: " + msr.getAccountNumber());
			System.out.println("  FirstName: " + msr.getFirstName());
			System.out.println("  MiddleInitial: " + msr.getMiddleInitial());
			System.out.println("  Surname: " + msr.getSurname());
			System.out.println("  Title: " + msr.getTitle());
			System.out.println("  Suffix: " + msr.getSuffix());
			System.out.println("  ExpirationDate: " + msr.getExpirationDate());
			System.out.println("  ServiceCode: " + msr.getServiceCode());
			System.out.println("  Encrypted track lengths: " + msr.getTrack1EncryptedDataLength()
					+ " " + msr.getTrack2EncryptedDataLength() + " "
					+ msr.getTrack3EncryptedDataLength() + " "
					+ msr.getTrack4EncryptedDataLength());
			// The service turns DataEventEnabled off after each data event, so it is switched back
			// on here or later swipes would not be reported.
			msr.setDataEventEnabled(true);
		} catch (JposException ex) {
			System.out.println("Failed: " + ex.getMessage());
		}
	}

	public void fireErrorEvent(ErrorEvent e) {
		System.out.println("ErrorEvent code=" + e.getErrorCode() + " extended=0x"
				+ Integer.toHexString(e.getErrorCodeExtended()) + " locus=" + e.getErrorLocus());
	}

	public void fireStatusUpdateEvent(StatusUpdateEvent e) {
		System.out.println("StatusUpdateEvent status=" + e.getStatus());
	}

	public void fireDirectIOEvent(DirectIOEvent e) {
	}

	public void fireOutputCompleteEvent(OutputCompleteEvent e) {
	}

	public BaseControl getEventSource() {
		return control;
	}

	// printable track data as text, raw (undecoded) data as hex
	private static String text(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (byte b : data) {
			// Bytes are signed, so every value from 0x80 up is negative and takes the hex branch
			// too; one such byte turns the whole array into hex, e.g. {4, 1, 1, 1} prints as
			// 04010101, while an empty array gives an empty string.
			if (b < 0x20 || b > 0x7e) {
				// Drops the characters gathered so far so the hex form covers the array from its
				// first byte.
				sb.setLength(0);
				for (byte h : data) {
					sb.append(String.format("%02x", h));
				}
				return sb.toString();
			}
			sb.append((char) b);
		}
		return sb.toString();
	}
}
