package com.misanor.service;

import jpos.events.DataEvent;

/**
 * A swipe's data event: the tracks as read, the card type named by PrepCardDataParse and, from
 * security level 3 on, the encrypted tracks and the additional security information.
 */
public class MSRDataEvent extends DataEvent {

	private byte[] track1, track2, track3, track4;
	private String cardType;
	private byte[] track1Encryption, track2Encryption, track3Encryption, track4Encryption;
	private byte[] additionalSecurityInfo;

	public MSRDataEvent(Object source, byte[] track1, byte[] track2, byte[] track3,
			byte[] track4, String cardType) {
		this(source, track1, track2, track3, track4, cardType, null, null, null, null, null);
	}

	public MSRDataEvent(Object source, byte[] track1, byte[] track2, byte[] track3,
			byte[] track4, String cardType, byte[] track1Encryption, byte[] track2Encryption,
			byte[] track3Encryption, byte[] track4Encryption, byte[] additionalSecurityInfo) {
		super(source, 0);
		this.track1 = track1;
		this.track2 = track2;
		this.track3 = track3;
		this.track4 = track4;
		// Kept as the very String given: MSRService compares card types by reference.
		this.cardType = cardType;
		this.track1Encryption = track1Encryption;
		this.track2Encryption = track2Encryption;
		this.track3Encryption = track3Encryption;
		this.track4Encryption = track4Encryption;
		this.additionalSecurityInfo = additionalSecurityInfo;
	}

	/**
	 * The UnifiedPOS MSR data event status: one byte of length per track, track 1 in the low byte.
	 */
	public void setStatus(int t1, int t2, int t3, int t4) {
		status = (t1 & 0xff) | (t2 & 0xff) << 8 | (t3 & 0xff) << 16 | (t4 & 0xff) << 24;
	}

	public byte[] getTrack1() {
		return track1;
	}

	public byte[] getTrack2() {
		return track2;
	}

	public byte[] getTrack3() {
		return track3;
	}

	public byte[] getTrack4() {
		return track4;
	}

	public String getCardType() {
		return cardType;
	}

	public byte[] getTrack1Encryption() {
		return track1Encryption;
	}

	public byte[] getTrack2Encryption() {
		return track2Encryption;
	}

	public byte[] getTrack3Encryption() {
		return track3Encryption;
	}

	public byte[] getTrack4Encryption() {
		return track4Encryption;
	}

	public byte[] getAdditionalSecurityInfo() {
		return additionalSecurityInfo;
	}
}
