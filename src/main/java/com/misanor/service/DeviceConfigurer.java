/*
 * Drives a card-reader device over a JNIConnector by writing framed command bytes, pausing, then
 * reading one reply whose first byte decides success. getFmVer must succeed before configureDevice
 * or resumeDevice, since both choose a per-firmware command sequence from the parsed fmVersion and
 * fail while it is still 0. The query methods refresh the public fields for serial-number
 * presence, security level and encryption capability, and setDataEncryptionAlgorithm updates those
 * fields only after the device acknowledges.
 */
package com.misanor.service;

import com.misanor.connector.JNIConnector;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jpos.JposConst;
import jpos.MSRConst;
import jpos.util.tracing.Tracer;

/**
 * Implementing JposConst and MSRConst lets the MSR_DE_* constants be used without qualification.
 */
public class DeviceConfigurer implements JposConst, MSRConst {
	// Frame delimiters of device commands
	private static final byte STX = 0x02;
	private static final byte ETX = 0x03;

	byte[] cmdNoSNHA = {STX, 'S', '0', 0x01, 0x00, ETX, 'c'};
	byte[] cmdNoSNHB = {STX, 'S', '0', 0x01, 0x10, ETX, 'c'};
	byte[] cmdNoSNDH = {STX, 'S', '0', 0x01, 0x08, ETX, 'c'};
	byte[] cmdDecodeOpos = {STX, 'M', 0x01, 0x31, ETX, '|'};
	byte[] cmdRawOpos = {STX, 'M', 0x01, 0x32, ETX, 0x7F};
	byte[] cmdExitOpos = {STX, 'M', 0x01, 0x30, ETX, '}'};
	byte[] cmdDisableInt = {STX, 'S', 'z', 0x01, 0x31, ETX, 0x18}; //Disable verify card data and Beep during read. 

	byte[] cmdAltMode = {STX, 'S', 0x19, 0x01, '9', ETX, 's'};
	byte[] cmdCtlMode = {STX, 'S', 25, 1, '1', ETX, '{'};
	byte[] cmdAltEng = {STX, 'S', 25, 1, '9', '$', 1, '0', ETX, 'f'};

	private byte[] cmdGetSettings = {STX, 'R', 0x1f, 0x03, 'L'};

	byte[] cmdFmVer = {STX, 'R', '"', 0x03, 'q'};
	byte[] newFormat = {STX, 'S', (byte) 0x85, 1, '1', ETX, (byte) 0xe7};

	/**
	 * sendInnCmd accepts any of these three reply bytes as success, while the other methods accept
	 * only CMD_ACK.
	 */
	private static byte CMD_ACK = 0x06;
	private static byte CMD_PS2ACK = (byte) 0xfa; // For PS2 mode
	private static byte CMD_WARNING = 0x17;

	/**
	 * Pause in milliseconds after a reply, before the next command may be sent.
	 */
	private static long TIME_2_CMDS = 300;

	static int count = 0;

	/**
	 * Stays 0 until getFmVer parses a version, and at 0 both dispatchers return false.
	 */
	public double fmVersion;
	public String fmVerString;
	public boolean hasSN;

	private JNIConnector connector;
	private byte[] bufSettings;

	/**
	 * Defaults of level 1 and no encryption hold until the query methods overwrite them.
	 */
	public DeviceConfigurer(JNIConnector conn) {
		connector = conn;
		fmVersion = 0.;
		fmVerString = "";
		securityLevel = 1;
		outputEncryptedFormat = '1';
		encryptAlgorithm = MSR_DE_NONE;
		capDataEncryption = MSR_DE_NONE;
		capTrackDataMasking = false;
		hasSN = false;
	}

	/**
	 * Parsed versions are compared exactly, so "1.61" gives 1.61 and matches; a version such as
	 * 1.62 matches no branch and is below 1.68, so it returns false.
	 */
	public boolean configureDevice() {
		if (fmVersion == 1.3 || fmVersion == 1.61) {
			return configureDevice130();
		} else if (fmVersion == 1.66 || fmVersion == 1.67) {
			return configureDevice166();
		} else if (fmVersion >= 1.68) {
			return configureDevice168();
		} else {
			Tracer.getInstance().println("Error, bad or unknown firmware version");
			return false;
		}
	}

	/**
	 * Same version split as configureDevice, sending each version's leaving sequence.
	 */
	public boolean resumeDevice() {
		if (fmVersion == 1.3 || fmVersion == 1.61) {
			return resumeDevice130();
		} else if (fmVersion == 1.66 || fmVersion == 1.67) {
			return resumeDevice166();
		} else if (fmVersion >= 1.68) {
			return resumeDevice168();
		} else {
			Tracer.getInstance().println("Error, bad or unknown frimware version");
			return false;
		}
	}

	/**
	 * Both commands are sent even if the first fails, since &= still evaluates the second call;
	 * the result is true only if both got an acknowledgement.
	 */
	private boolean configureDevice130() {
		boolean bret = enterCtlMode();
		bret &= enterDecodeOpos();
		return bret;
	}

	private boolean resumeDevice130() {
		return exitOpos();
	}

	private boolean configureDevice166() {
		// The non-short-circuit & sends the decode command even when the combined alt/eng command
		// fails.
		return enterAltAndEng() & enterDecodeOpos();
	}

	private boolean resumeDevice166() {
		boolean ret;
		ret = exitOpos();
		ret &= exitAltMode();
		return ret;
	}

	/**
	 * Queries a header reply to set hasSN, then enters alt mode; only a failed header write or the
	 * alt-mode result decides the return value.
	 */
	private boolean configureDevice168() {
		byte[] rec = new byte[256];
		int cntRec = 0;

		byte[] cmdGetHead = {STX, 'R', '0', ETX, 'c'};

		if (connector.write(cmdGetHead, 1000) <= 0) {
			return false;
		}

		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		cntRec = connector.read(rec, 1000);
		// If the read fails or lacks CMD_ACK, hasSN keeps its earlier value.
		if (cntRec > 0 && rec[0] == CMD_ACK) {
			// Bit 0x04 of the fifth reply byte sets hasSN; for example 0x06 has it set, giving
			// true.
			if ((rec[4] & 0x04) == 0) {
				hasSN = false;
			} else {
				hasSN = true;
			}
		}

		try {
			Thread.sleep(TIME_2_CMDS);
		} catch (Exception e) {
		}

		// enter alt mode     
		boolean bret = enterAltMode();
		if (!bret) {
			Tracer.getInstance().println("Warning: fail to enter ALT mode.");
		}
		return bret;
	}

	/**
	 * For this version only the OPOS exit is sent.
	 */
	private boolean resumeDevice168() {
		boolean ret;
		ret = exitOpos();
		if (!ret) {
			Tracer.getInstance().println("Warning: fail to exit OPOS mode.");
		}
		return ret;
	}

	public boolean enterDecodeOpos() {
		return sendInnCmd(cmdDecodeOpos, 1000);
	}

	public boolean enterRawOpos() {
		return sendInnCmd(cmdRawOpos, 1000);
	}

	public boolean exitOpos() {
		return sendInnCmd(cmdExitOpos, 1000);
	}

	public boolean disableInt() {
		Tracer.getInstance().println("send command during beep.");
		return sendInnCmd(cmdDisableInt, 1000);
	}

	private boolean enterAltMode() {
		return sendInnCmd(cmdAltMode, 1000);
	}

	private boolean exitAltMode() {
		return sendInnCmd(cmdCtlMode, 1000);
	}

	/**
	 * Sends the same frame as exitAltMode.
	 */
	private boolean enterCtlMode() {
		return exitAltMode();
	}

	private boolean enterAltAndEng() {
		return sendInnCmd(cmdAltEng, 1500);
	}

	/**
	 * Each command is one write and one read, both with the given timeout, followed by TIME_2_CMDS
	 * of pause so the next command starts later.
	 */
	private boolean sendInnCmd(byte[] cmd, int timeout) {
		if (connector == null || !connector.isOpened() || cmd == null) {
			Tracer.getInstance().println(">> bad condtion");
			return false;
		}
		// Breaks off a read already blocked on the connector, such as the one in
		// ReadDataServer.run, so the reply is read here.
		connector.interrupt(JNIConnector.RD);

		if (connector.write(cmd, timeout) <= 0) {
			Tracer.getInstance().println(">> fail to write command out");
			return false;
		}

		try {
			Thread.sleep(100);
		} catch (Exception e) {
		}

		byte[] rec = new byte[256];
		int ret = connector.read(rec, timeout);
		try {
			Thread.sleep(TIME_2_CMDS);
		} catch (Exception e) {
		}

		// TIMEOUT, INTERRUPTED, DEV_REMOVED and 0 all fall to the failure branch; only the first
		// reply byte is checked.
		if (ret > 0) {
			if (rec[0] == CMD_ACK
					|| rec[0] == CMD_PS2ACK
					|| rec[0] == CMD_WARNING) {
				return true;
			} else {
				return false;
			}
		} else {
			Tracer.getInstance().println("Warning: fail to send command.");
			Tracer.getInstance().println("\t" + ret + "bytes received.");
			return false;
		}
	}

	/**
	 * On an acknowledged reply, bufSettings is replaced by a copy of exactly cntRec bytes; on
	 * failure the earlier copy stays.
	 */
	public boolean getSettings() {
		if (connector == null || !connector.isOpened()) {
			return false;
		}

		if (connector.write(cmdGetSettings, 2000) <= 0) {
			return false;
		}

		int cntRec;

		byte[] bufTemp = new byte[1024];

		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		cntRec = connector.read(bufTemp, 1000);
		if (cntRec > 0 && bufTemp[0] == CMD_ACK) {
			bufSettings = new byte[cntRec];
			for (int i = 0; i < cntRec; ++i) {
				bufSettings[i] = bufTemp[i];
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Needs more than 3 reply bytes, skips non-printable leading bytes, drops the last two bytes,
	 * then takes the first digits.digits match. For example 10 bytes with only rec[0]
	 * non-printable give start 1 and a 7-byte string from rec[1]; if it reads "V1.68 A", fmVersion
	 * becomes 1.68.
	 */
	public boolean getFmVer() {
		byte[] rec = new byte[256];
		int cntRec = 0;

		if (connector == null || !connector.isOpened()) {
			return false;
		}

		if (connector.write(cmdFmVer, 1000) <= 0) {
			return false;
		}

		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		cntRec = connector.read(rec, 1000);
		Tracer.getInstance().println("rec counter: " + cntRec);

		if (cntRec <= 3) {
			Tracer.getInstance().println(">> Fail to find version number");
			return false;
		}

		int start = 0;
		// The two checks are independent, so start counts the non-printable bytes among the first
		// two, 0 to 2.
		if (!isChar(rec[0])) {
			++start;
		}
		if (!isChar(rec[1])) {
			++start;
		}
		// With cntRec above 3, the length cntRec - (start + 2) is at least 0.
		fmVerString = new String(rec, start, cntRec - (start + 2));
		Tracer.getInstance().println("Firmware Version:" + fmVerString);

		Pattern patVer = Pattern.compile("[0-9]+\\.[0-9]+");
		Matcher mtVer = patVer.matcher(fmVerString);
		if (mtVer.find()) {
			fmVersion = Double.parseDouble(fmVerString.substring(mtVer.start(), mtVer.end()));
			Tracer.getInstance().println("Firmware version: " + fmVersion);
			return true;
		} else {
			Tracer.getInstance().println(">> Fail to find version number");
			return false;
		}
	}

	/**
	 * Bytes are signed, so values 0x80 to 0xFF are negative and fail this test.
	 */
	boolean isChar(byte b) {
		return b >= 0x20 && b <= 0x7f;
	}

	// ******************
	// Security settings
	public int securityLevel; // 1-4, Level I/II/III/IV	
	public int capDataEncryption; // 1/2/3, None/TDES/AES
	public int encryptAlgorithm; // 1/2/3 for none/TDES/AES
	public boolean capTrackDataMasking;
	public int outputEncryptedFormat;
	public static final int MSR_DE_AES_DUKPT	= 3;

	/**
	 * The fifth reply byte selects TDES for '1', AES for '2' and none otherwise, with masking
	 * capability following; a failed read leaves all three fields unchanged.
	 */
	public boolean getEncryptionType() {
		if (connector == null || !connector.isOpened()) {
			return false;
		}

		byte[] cmdEncrypType = {STX, 'R', 'L', ETX, 0x1f};
		if (connector.write(cmdEncrypType, 1000) <= 0) {
			return false;
		}

		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		byte[] rec = new byte[256];
		int cntRec = connector.read(rec, 1000);

		if (cntRec > 0 && rec[0] == CMD_ACK) {
			if (rec[4] == '1') { // TDES supported
				encryptAlgorithm = MSR_DE_3DEA_DUKPT;
				capDataEncryption = MSR_DE_3DEA_DUKPT;
				capTrackDataMasking = true;
			} else if (rec[4] == '2') { // AES supported
				encryptAlgorithm = MSR_DE_AES_DUKPT;
				capDataEncryption = MSR_DE_AES_DUKPT;
				capTrackDataMasking = true;
			} else {
				encryptAlgorithm = MSR_DE_NONE;
				capDataEncryption = MSR_DE_NONE;
				capTrackDataMasking = false;
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * securityLevel is reset to 1 before the reply is checked, so a failed query or an unlisted
	 * byte leaves 1 rather than the earlier value; a reply byte '3' gives 3.
	 */
	public boolean getSecurityLevel() {
		if (connector == null || !connector.isOpened()) {
			return false;
		}

		byte[] cmdSecurityLevel = {STX, 'R', '~', ETX, 0x2D};
		if (connector.write(cmdSecurityLevel, 1000) <= 0) {
			return false;
		}

		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		byte[] rec = new byte[256];
		int cntRec = connector.read(rec, 1000);
		securityLevel = 1;
		if (cntRec > 0 && rec[0] == CMD_ACK) {
			if (rec[4] == '1') {
				securityLevel = 1;
			} else if (rec[4] == '2') {
				securityLevel = 2;
			} else if (rec[4] == '3') {
				securityLevel = 3;
			} else if (rec[4] == '4') {
				securityLevel = 4;
			} else {
				return false;
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The parameter shadows the field, so fields are written through this; an unsupported value
	 * returns false before anything is sent.
	 */
	public boolean setDataEncryptionAlgorithm(int encryptAlgorithm) {
		if (connector == null || !connector.isOpened()) {
			return false;
		}

		byte[] rec = new byte[256];
		int cntRec = 0;

		byte[] cmdDEA = {STX,//0
					 	'S',//1
					 	'L',//2
					 	0x01,//3
					 	0x00,//4
					 	ETX,//5
					 	0x00};//6

		if (encryptAlgorithm == MSR_DE_NONE) { //Select none
			cmdDEA[4] = '0';
			cmdDEA[6] = '/';
		} else if (encryptAlgorithm == MSR_DE_3DEA_DUKPT) { //Select TDES
			cmdDEA[4] = '1';
			cmdDEA[6] = '.';
		} else if (encryptAlgorithm == MSR_DE_AES_DUKPT) { //Select AES
			cmdDEA[4] = '2';
			cmdDEA[6] = '-';
		} else {//Unsupported algorithm
			return false;
		}

		if (connector.write(cmdDEA, 1000) <= 0) {
			return false;
		}

		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		cntRec = connector.read(rec, 1000);
		// Fields change only after CMD_ACK, following the same mapping as getEncryptionType.
		if (cntRec > 0 && rec[0] == CMD_ACK) {
			if (encryptAlgorithm == MSR_DE_NONE) { // Set to none				
				this.encryptAlgorithm = MSR_DE_NONE;
				capDataEncryption = MSR_DE_NONE;
				capTrackDataMasking = false;
			} else if (encryptAlgorithm == MSR_DE_3DEA_DUKPT) { // Set to TDES
				this.encryptAlgorithm = MSR_DE_3DEA_DUKPT;
				capDataEncryption = MSR_DE_3DEA_DUKPT;
				capTrackDataMasking = true;
			} else if (encryptAlgorithm == MSR_DE_AES_DUKPT) { // Set to AES
				this.encryptAlgorithm = MSR_DE_AES_DUKPT;
				capDataEncryption = MSR_DE_AES_DUKPT;
				capTrackDataMasking = true;
			} else {
				return false;
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The result of sendInnCmd does not affect the outcome; it always returns true with
	 * outputEncryptedFormat set to '1'.
	 */
	public boolean getOutputEncryptedFormat() {
		sendInnCmd(newFormat, 1000);
		// Use '1' as encrypted format
		outputEncryptedFormat = '1';
		return true;
	}

	/**
	 * Succeeds only on a 30-byte reply starting with CMD_ACK, copying rec[2] through rec[27], 26
	 * bytes, into challenge, so challenge must hold at least 26 bytes.
	 */
	public boolean retrieveDeviceAuthenticationData(byte[] challenge) {
		if (connector == null || !connector.isOpened()) {
			return false;
		}

		byte[] cmdActivateAuthentication =
				{
		 	STX,//0
		 	'R',//1
		 	((byte) 0x80),//2
		 	0x02,//3
		 	0x00,//4
		 	0x00,//5
		 	ETX,//6
		 	((byte) 0xD1)//7
		};
		if (connector.write(cmdActivateAuthentication, 1000) <= 0) {
			return false;
		}

		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		byte[] rec = new byte[256];
		int cntRec = connector.read(rec, 1000);

		if (cntRec != 30) {
			return false;
		} else if (rec[0] == CMD_ACK) {
			for (int i = 0; i < cntRec - 4; ++i) {
				challenge[i] = rec[i + 2];
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Sends the first length bytes of response unchanged and waits time milliseconds before
	 * reading; response must hold at least length bytes.
	 */
	public boolean sendChallengeReply(byte[] response, int length, int time) {
		if (connector == null || !connector.isOpened() || length <= 0) {
			return false;
		}

		byte[] cmdChallengeReply = new byte[length];
		for (int i = 0; i < length; ++i) {
			cmdChallengeReply[i] = response[i];
		}

		if (connector.write(cmdChallengeReply, 1000) <= 0) {
			return false;
		}

		try {
			Thread.sleep(time);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		byte[] rec = new byte[256];
		int cntRec = connector.read(rec, 1000);

		if (cntRec > 0 && rec[0] == CMD_ACK) {
			return true;
		} else {
			return false;
		}
	}
}
