/*
 * Implements a JavaPOS magnetic stripe reader service that talks to the device through a native
 * connector and a DeviceConfigurer. The order of use is open, claim, then enable. open() opens the
 * connector, reads firmware and security settings, resets the properties and starts a monitor
 * thread. claim() puts the device into decode or raw mode, starts a 50 ms event-firing thread and
 * the ReadDataServer. Enabling starts a 100 ms thread that polls power state. Swipes arrive in
 * dataArrived, become data or error events on eventQueue, and card properties are filled just
 * before each data event fires.
 */
package com.misanor.service;

import com.misanor.cardparse.PostCardDataParse;
import com.misanor.cardparse.PrepCardDataParse;
import com.misanor.connector.JNIConnector;

import java.util.Vector;

import jpos.JposConst;
import jpos.JposException;
import jpos.MSRConst;
import jpos.config.JposEntry;
import jpos.events.JposEvent;
import jpos.events.StatusUpdateEvent;
import jpos.loader.JposServiceInstance;
import jpos.services.EventCallbacks;
import jpos.services.MSRService113;
import jpos.util.tracing.Tracer;

public class MSRService implements MSRService113,JposServiceInstance,JposConst,MSRConst,Notifier
{

	/**
	 * This class is the static realization of MSR Service.
	 */
    // Implementation properties
    protected volatile boolean opened;
	/**
	 * claimed and deviceEnabled are the loop conditions of the event-firing and reconnect threads,
	 * so clearing them is how release and setDeviceEnabled(false) end those threads.
	 */
	protected volatile boolean claimed;
	/**
	 * When true, dataArrived clears deviceEnabled right after queueing a good data event, which
	 * also ends the reconnect thread's loop.
	 */
	protected boolean autoDisable;
	protected volatile boolean deviceEnabled;
	protected boolean dataEventEnabled;
	protected boolean freezeEvents;
	/**
	 * Stays null until checkHealth runs, so getCheckHealthText returns null before that.
	 */
	protected String checkHealthResult;
	protected int errorReportingType;
	/**
	 * Bit mask that dataArrived tests against MSR_TR_1 to MSR_TR_4 to choose which tracks go into
	 * an event; setTracksToRead keeps it between MSR_TR_1 and MSR_TR_1_2_3_4.
	 */
	protected int tracksToRead;
	/**
	 * Read by handleSentinel to decide how many framing bytes to strip from each track.
	 */
	protected boolean transmitSentinels;
	protected byte[] track1Discretionary;
	protected byte[] track2Discretionary;
	protected String title;
	protected String suffix;
	protected String serviceCode;
	protected String middleInitial;
	protected String firstName;
	protected String surname;
	protected String expirationDate;
	protected String accountNumber;
	/**
	 * setDecodeData(false) also forces parseDecodeData to false, and setParseDecodeData(true)
	 * turns decoding back on, so parsing is never on while decoding is off through these setters.
	 */
	protected boolean decodeData;
	protected boolean parseDecodeData;
	/**
	 * JPOS_S_CLOSED until open sets JPOS_S_IDLE; fireEvent switches it to JPOS_S_ERROR while an
	 * error event is handled.
	 */
	protected int serviceState;
	/**
	 * Set by authenticateDevice, cleared by deauthenticateDevice, and cleared by dataArrived on a
	 * swipe when securityLevel is 4 or more.
	 */
	protected boolean deviceAuthenticated;
	protected int powerNotify;
	/**
	 * Written by the reconnect thread, and reset to JPOS_PS_UNKNOWN when that thread's loop ends.
	 */
	protected int powerState;
	protected String cardType; 
	/**
	 * Fixed in open to the four card types the service reports.
	 */
	protected String cardTypeList;
	protected String cardPropertyList;
	/**
	 * Firmware string read in open and reconnect; the physical description falls back to
	 * physicalDescription only while this is null.
	 */
	protected String deviceVersion;
	/**
	 * Levels below 3 mean clear data with no device authentication, 3 means optional
	 * authentication, and higher means required; a successful authenticate or deauthenticate sets
	 * it to 4.
	 */
	protected int securityLevel;
	/**
	 * Selects the parser in dataArrived when securityLevel is 3 or more: 0x30 uses the original
	 * layout and 0x31 the enhanced layout.
	 */
	protected int outputEncryptedFormat;
	protected byte[] track1Data;
	protected byte[] track2Data; 
	protected byte[] track3Data; 
	protected byte[] track4Data; 
	protected byte[] track1EncryptedData;
	protected byte[] track2EncryptedData;
	protected byte[] track3EncryptedData;
	protected byte[] track4EncryptedData;
	protected byte[] additionalSecurityInfo;
	/**
	 * Computed in prefireDataEvent from the encrypted arrays, with 0 for a missing array.
	 */
	protected int track1EncryptedDataLength;
	protected int track2EncryptedDataLength;
	protected int track3EncryptedDataLength;
	protected int track4EncryptedDataLength;
	
	// members
	protected EventCallbacks eventCallbacks;

	// connector
	protected JNIConnector connector;

	// server need to start and stop
	protected ReadDataServer server;

	// conf
	protected DeviceConfigurer deviceConfigurer;

	/**
	 * Created fresh for each swipe in dataArrived and set back to null once that swipe's event is
	 * queued.
	 */
	protected PrepCardDataParse prepCardDataParse;
	/**
	 * Created only inside prefireDataEvent for ISO cards and dropped again before it returns.
	 */
	protected PostCardDataParse postCardDataParse;

	/**
	 * Source of the connector names read in open and of the Track2Enabled property read for _JISII
	 * cards.
	 */
	protected JposEntry jposEntries;

	/**
	 * Filled by dataArrived on the read server's thread and drained one event per pass by
	 * fireEvent; both data and error events share this queue.
	 */
	private Vector eventQueue;
	/**
	 * Holds power and authentication status events until fireStatusEvent hands them out, one per
	 * 50 ms pass.
	 */
	private Vector statusEventQueue;

	/**
	 * Set from the connector property in open; connectorNameEncrypted is the optional second name
	 * tried when the first one fails to open.
	 */
	private String connectorName = "";
	private String connectorNameEncrypted = "";

	// to filter POWER UP POWER OFF usb events
	private int lastPowerState = -1;
	/**
	 * Set whenever readEvent reports 0; the next online transition then runs reconnect() before
	 * restarting the read server, and the flag is cleared only after reconnect succeeds.
	 */
	private boolean hasOffLine = false;

	/**
	 * Runs from open until close clears opened; close waits for it to end before closing the
	 * connector.
	 */
	private Thread monitorThread;
	/**
	 * Runs from claim until release clears claimed.
	 */
	private Thread fireEventThread;
	/**
	 * Runs while deviceEnabled is true; setDeviceEnabled joins an old one before starting a new
	 * one.
	 */
	private Thread reconnectThread;

	// util static variables
	public static final String serviceDescription = "JavaPOS service for HP USB MSR ";
	/**
	 * Returned as is by getDeviceServiceVersion.
	 */
	public static final int serviceVersion = 1013003;
	public static final String physicalDescription = "HP USB MSR";
	public static final String physicalName = "HP USB MSR";

	/**
	 * Only records the entry and the closed state; the connector is opened later by open.
	 */
	public MSRService(JposEntry entry) 
	{
		serviceState = JPOS_S_CLOSED;
		jposEntries = entry;
	}

	/**
	 * Reports the text set by the last checkHealth call.
	 */
	public String getCheckHealthText() throws JposException 
	{
		if (!opened)
			throw new JposException(JPOS_E_CLOSED,"Service closed");
		
		return checkHealthResult;
	}

	public boolean getClaimed() throws JposException 
	{
		if (!opened)
			throw new JposException(JPOS_E_CLOSED,"Service closed");
		
		return claimed;
	}

	public boolean getDeviceEnabled() throws JposException 
	{
		if (!opened)
			throw new JposException(JPOS_E_CLOSED,"Server closed");
		
		return deviceEnabled;
	}
	
	/**
	 * Enabling needs an open, claimed service with a connector. A call that does not change the
	 * state returns at once. Enabling starts the polling thread and disabling only clears the
	 * flag, which that thread sees on its next pass.
	 */
	public void setDeviceEnabled(boolean deviceEnable) throws JposException 
	{
		if (!opened)
			throw new JposException(JPOS_E_CLOSED,"Server closed");
		
		// enabling requires the device to be claimed
		if (!claimed && deviceEnable) 
			throw new JposException(JPOS_E_NOTCLAIMED,"Server not claimed");
		
		// Checked even when disabling, so disabling after close has nulled the connector throws
		// instead of returning.
		if (connector == null)
			throw new JposException(JPOS_E_FAILURE,"Connector is not ready");
		
		// only when deviceEnable changes
		if (deviceEnable) 
		{
			// enalbed when disabled, or disabed when enabled
			if (deviceEnabled) 
				return;
		} 
		else 
		{
			if (!deviceEnabled) 
				return;
		}

		// A reconnect thread left from an earlier enable sees deviceEnabled turn false within one
		// poll; it must end before a new one starts, or both would poll.
		if (deviceEnable && reconnectThread != null)
		{
			try {
				reconnectThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		// reinitialize
		lastPowerState = -1;
		// lastPowerState is reset before the flag is raised, so the new thread's first reading of
		// 0 or 1 counts as a change and is acted on.
		deviceEnabled = deviceEnable;		
		
		if (deviceEnabled) {
			// Polls connector.readEvent every 100 ms. A result of 1 means online, 0 means offline
			// and -1 is handled only while powerState is still unknown. Any other value only
			// updates lastPowerState.
			reconnectThread = new Thread() {
				public void run() {
					while (deviceEnabled) {
						int res = connector.readEvent();
						// With power notification on, transitions only queue status events;
						// fireStatusEvent later starts or stops the read server and runs reconnect
						// for them.
						if (powerNotify == JPOS_PN_ENABLED) {
							// -1 yields an online event only while the state is still unknown, so
							// it reports at most once until the thread ends and resets powerState.
							if (res == -1) {
								if (powerState == JPOS_PS_UNKNOWN) {
									powerState = JPOS_PS_ONLINE;
									statusEventQueue
											.add(new StatusUpdateEvent(
													eventCallbacks
															.getEventSource(),
													JPOS_SUE_POWER_ONLINE));
								}
							} else if (res == 1) { // online
								// Edge-triggered: readings of 1, 1, 1 queue one online event,
								// because lastPowerState is 1 after the first.
								if (lastPowerState != 1) {
									powerState = JPOS_PS_ONLINE;
									statusEventQueue
											.add(new StatusUpdateEvent(
													eventCallbacks
															.getEventSource(),
													JPOS_SUE_POWER_ONLINE));
								}
							} else if (res == 0) { // off line
								// hasOffLine is set on every offline reading, not only on the
								// first one of a run.
								hasOffLine = true;
								if (lastPowerState != 0) {
									powerState = JPOS_PS_OFF_OFFLINE;
									statusEventQueue
											.add(new StatusUpdateEvent(
													eventCallbacks
															.getEventSource(),
													JPOS_SUE_POWER_OFF_OFFLINE));
								}
							}
						} else {
							// With power notification off, transitions act directly on the read
							// server here instead of going through the status queue.
							if (res == 1) {
								if (lastPowerState != 1) {
									// After an offline spell the device is probed and reconfigured
									// by reconnect first; if that fails, the server stays stopped
									// and the next change to online tries again.
									if (hasOffLine) {
										// try to get feature report;
										if (reconnect() == 1) // reconnect successful!
										{
											startReadDataServer(true);
											hasOffLine = false;
										}
									} else {
										startReadDataServer(true);
									}
								}
							} else if (res == 0) {
								hasOffLine = true;
								if (lastPowerState != 0) {
									// Going offline stops the read server so it is not reading
									// from a missing device.
									startReadDataServer(false);
								}
							}
						}

						// Stored after every poll, including -1, so the edge checks above compare
						// against the previous reading.
						lastPowerState = res;

						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}

					// Reached once deviceEnabled is false, so power state reads as unknown while
					// disabled.
					powerState = JPOS_PS_UNKNOWN;
				}
			};

			reconnectThread.start();
		}
	}


	/**
	 * Has no opened check and calls into connector, so it needs a connector, which exists only
	 * from open until close.
	 */
	public String getDeviceServiceDescription() throws JposException 
	{
		return serviceDescription + connector.getTypeName();
	}

	public int getDeviceServiceVersion() throws JposException 
	{
		return serviceVersion;
	}

	public boolean getFreezeEvents() throws JposException 
	{
		if (!opened)
			throw new JposException(JPOS_E_CLOSED,"Service closed");
		
		return freezeEvents;
	}
	
	public void setFreezeEvents(boolean freezeEvents) throws JposException 
	{
		if (!opened)
			throw new JposException(JPOS_E_CLOSED,"Service closed");
		
		this.freezeEvents = freezeEvents;
	}

	public String getPhysicalDeviceDescription() throws JposException 
	{
		if (!opened)
			throw new JposException(JPOS_E_CLOSED,"Service closed");
		
		// Falls back to the fixed description only while deviceVersion is null; close sets it to
		// an empty string instead.
		return (deviceVersion == null) ? physicalDescription : deviceVersion;
	}

	public String getPhysicalDeviceName() throws JposException 
	{
		if (!opened)
			throw new JposException(JPOS_E_CLOSED,"Service closed");
		
		return physicalName;
	}

	public int getState() throws JposException 
	{
		// Reports closed whenever opened is false, whatever serviceState holds.
		return opened ? serviceState:JPOS_S_CLOSED;
	}

	public void deleteInstance() throws JposException 
	{
	}

	// methods
	public void claim(int timeout) throws JposException 
	{
		// Claiming needs an open service that is not already claimed and has a connector.
		if (!opened) 
			throw new JposException(JPOS_E_CLOSED,"Service closed");	

		if (claimed) 
			throw new JposException(JPOS_E_CLAIMED,"Server has claimed");
	
		if(connector == null)
			throw new JposException(JPOS_E_FAILURE,"connector is not binded");

		// The device is taken out of its current mode and configured, then put into decode or raw
		// mode to match the DecodeData property; a failure there leaves claimed false.
		deviceConfigurer.exitOpos(); 
			
		deviceConfigurer.configureDevice();	
		
		if(getDecodeData())
		{
			if(!deviceConfigurer.enterDecodeOpos())
				throw new JposException(JPOS_E_FAILURE,"Fail to confgiure device!!");
		}
		else
		{		
			if(!deviceConfigurer.enterRawOpos())
				throw new JposException(JPOS_E_FAILURE,"Fail to confgiure device!!");
		}	


		// claimed must be true before the thread starts, because it is that thread's loop
		// condition.
		claimed = true;
		// start a thread to fire events
		fireEventThread = new Thread() {
			public void run() {
				while (claimed) {
					try {
						Thread.sleep(50);
						fireEvent();
						fireStatusEvent();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		};
		fireEventThread.start();

		// start readdata server
		startReadDataServer(true);
	}

	public void close() throws JposException 
	{
		// Closing a service that is not open does nothing.
		if (!opened) return;		

		// Release runs first so the firing and reconnect threads have ended before the connector
		// goes away.
		if (claimed)
			release();		
		
		// Clearing opened ends the monitor thread; the loop below waits in 100 ms steps until it
		// has exited, so the connector is not closed while that thread still reads it.
		opened=false;
		
		while(monitorThread.isAlive())
		{
		   try 
		   {
			  Thread.sleep(100);
		   } 
		   catch (InterruptedException e)
		   {
			  e.printStackTrace();
		   }
		}
		// The connector is nulled so the next open creates a new one.
		if(connector!=null)
		{
			connector.close();
			connector = null;
		}
		deviceVersion = "";
		clearCardData();
		serviceState=JPOS_S_CLOSED;
		
		// reset flag
		hasOffLine = false;
	}

	public void checkHealth(int level) throws JposException 
	{
		if (!opened)
			throw new JposException(JPOS_E_CLOSED,"Service closed");
		
		// Every level gives the same fixed text.
		checkHealthResult="Simple check health successful.";
	}

	public void directIO(int command, int[] data, Object object) throws JposException 
	{		
	}
  
	/**
	 * Reads the connector names from the entry, opens the connector, reads the firmware version
	 * and security settings, sets every property to its default, and starts the monitor thread. A
	 * second call while open returns without doing anything.
	 */
	public void open(String logicalName, EventCallbacks cb) throws JposException 
	{
		if (opened)
			return;
		
		// reset connector by properties
		connectorName = (String) jposEntries.getPropertyValue("connector");
		connectorNameEncrypted = (String) jposEntries.getPropertyValue("connectorEncrypted");

		// The connector property is required; connectorEncrypted is only a fallback.
		if (connectorName == null) // no connector config
			throw new JposException(JPOS_E_FAILURE, "No connector class found in the jpos.xml");

		// try native connector
		if (null == connector) 
		{
			connector = new JNIConnector();
		}

		// The plain connector name is tried first. Only if that fails is the encrypted name tried,
		// and the error reports both names when both fail.
		if (!connector.open(connectorName)) // fail to open connector
		{
			if (connectorNameEncrypted == null)
				throw new JposException(JPOS_E_NOHARDWARE,
						"Fail to open connector,"+connectorName);
			if (!connector.open(connectorNameEncrypted))
				throw new JposException(JPOS_E_NOHARDWARE,
						"Fail to open connector,"+connectorName+connectorNameEncrypted);
		}

		// config instance
		if (deviceConfigurer == null) {
			deviceConfigurer = new DeviceConfigurer(connector);
		}

		// get version and security info
		// get device firware version
		if (!deviceConfigurer.getFmVer()) {
			// With no firmware answer the connector is closed and nulled, so a later open starts
			// from a new connector.
			connector.close();
			connector = null;
			throw new JposException(JPOS_E_NOHARDWARE,
					"The device fail to response or no device.");
		}
		deviceVersion = deviceConfigurer.fmVerString;
	
		
		try {
			// The 300 ms pauses space out successive queries sent through the configurer.
			Thread.sleep(300);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		// The level read here is passed to the connector and decides how dataArrived parses
		// swipes.
		deviceConfigurer.getSecurityLevel();
		// security level
		securityLevel = deviceConfigurer.securityLevel;

		// deliver security info to connector
		connector.setEncryption(securityLevel);

		try {
			Thread.sleep(300);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		// Encryption type and output format are queried only above level 2; otherwise
		// outputEncryptedFormat keeps its earlier value, which is 0 on first open.
		if (securityLevel > 2) 
		{
			// get encryption type
			deviceConfigurer.getEncryptionType();

			// get output encrypted data format
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			deviceConfigurer.getOutputEncryptedFormat();
			outputEncryptedFormat = deviceConfigurer.outputEncryptedFormat;		
		}

		// initialize memvers
		eventCallbacks = cb;
		// The queues are created here, so anything that touches them needs a prior open.
		eventQueue = new Vector();
		statusEventQueue = new Vector();
		// Defaults: decoding and parsing on, data events off, card-level error reporting, tracks 1
		// to 3, no sentinels and power notification off.
		decodeData = true;
		dataEventEnabled = false;
		errorReportingType = MSR_ERT_CARD;
		tracksToRead = MSR_TR_1_2_3;
		freezeEvents = false;
		deviceEnabled = false;
		transmitSentinels = false;
		parseDecodeData = true;
		cardTypeList = "BANK,AAMVA,_JISI,_JISII";
		deviceAuthenticated=false;
		powerNotify = JPOS_PN_DISABLED;
		powerState = JPOS_PS_UNKNOWN;
		serviceState = JPOS_S_IDLE;
		claimed = false;
		// opened is raised only after the other fields are set, so getters reject calls until
		// setup is complete.
		opened = true;

		
		clearCardData();

		// While the device is not enabled this thread polls readEvent every 100 ms only to note
		// offline readings in hasOffLine; once enabled, the reconnect thread takes over polling.
		monitorThread = new Thread() {
			public void run() {
				while (opened) {
					// monitor POWER UP POWER OFF while the device isn't enabled
					if (!deviceEnabled) {
						int res = connector.readEvent();
						if (res == 0)
							hasOffLine = true;
					}

					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		};
		monitorThread.start();
	}

	/**
	 * Does nothing when the service is not open, and throws when it is open but not claimed.
	 */
	public void release() throws JposException 
	{
		if (!opened)
			return;
		
		if (!claimed)
			throw new JposException(JPOS_E_NOTCLAIMED, "Service not claimed");
	
		// Clearing both flags ends the firing and reconnect threads; the loops below wait in 100
		// ms steps until each has exited before the device is resumed.
		claimed=false;
				
		if(deviceEnabled) 
			deviceEnabled=false;
		
		// The read server is stopped before the threads that might restart it have finished, so
		// those threads can still start it again while they exit.
		startReadDataServer(false);
		
		if(fireEventThread!=null)
		{
			while(fireEventThread.isAlive())
			{
			   try 
			   {
				  Thread.sleep(100);
			   } 
			   catch (InterruptedException e)
			   {
				  e.printStackTrace();
			   }
			}
		}
		
		if(reconnectThread!=null)
		{
			while(reconnectThread.isAlive())
			{
			   try 
			   {
				  Thread.sleep(100);
			   } 
			   catch (InterruptedException e)
			   {
				  e.printStackTrace();
			   }
			}
		}

		// The device is resumed only while the connector is still open.
		if(connector!=null&&connector.isOpened())
			deviceConfigurer.resumeDevice();		
		
		// Both queues are emptied, so events not yet delivered are discarded on release.
		eventQueue.removeAllElements();
		statusEventQueue.removeAllElements();
	}

	// properties
	public boolean getCapISO() throws JposException 
	{
		if(!opened)
			throw new JposException(JPOS_E_CLOSED,"Service closed");
		
		return true;
	}

	public boolean getCapJISOne() throws JposException 
	{
		if (!opened)
			throw new JposException(JPOS_E_CLOSED,"Service closed");
		
		return true;
	}

	public boolean getCapJISTwo() throws JposException 
	{
		if (!opened)
			throw new JposException(JPOS_E_CLOSED,"Service closed");
		
		return true;
	}

	/**
	 * Power reporting is advertised as standard, which matches the online and offline events
	 * queued by the reconnect thread.
	 */
	public int getCapPowerReporting() throws JposException 
	{
		if (!opened)
			throw new JposException(JPOS_E_CLOSED,"Service closed");
		
		return JPOS_PR_STANDARD;
	}

	public boolean getCapTransmitSentinels() throws JposException 
	{
		if (!opened)
			throw new JposException(JPOS_E_CLOSED,"Service closed");
		
		return true;
	}

	public boolean getCapStatisticsReporting() throws JposException 
	{
		if (!opened)
			throw new JposException(JPOS_E_CLOSED,"Service closed");
		
		return false;
	}

	public boolean getCapUpdateStatistics() throws JposException 
	{
		if (!opened)
			throw new JposException(JPOS_E_CLOSED,"Service closed");
		
		return false;
	}

	public boolean getCapCompareFirmwareVersion() throws JposException 
	{
		if (!opened)
			throw new JposException(JPOS_E_CLOSED,"Service closed");
		
		return false;
	}

	public boolean getCapUpdateFirmware() throws JposException 
	{
		if (!opened)
			throw new JposException(JPOS_E_CLOSED,"Service closed");
		
		return false;
	}

	public int getCapWritableTracks() throws JposException 
	{
	    if(!opened)
	      throw new JposException(JPOS_E_CLOSED,"Service closed");
	    
	    return MSR_TR_NONE;
	}

	public String getCapCardAuthentication() throws JposException 
	{
	    if(!opened)
	      throw new JposException(JPOS_E_CLOSED,"Service closed");
	    
	    return "";
	}

	/**
	 * Taken from the configurer, so the value reflects what it read from the device during open.
	 */
	public int getCapDataEncryption() throws JposException 
	{
		if (!opened)
			throw new JposException(JPOS_E_CLOSED,"Service closed");
	
		return deviceConfigurer.capDataEncryption;
	}

	public int getCapDeviceAuthentication() throws JposException 
	{
		if(!opened)
			throw new JposException(JPOS_E_CLOSED,"Service closed");
		
        // Maps the level read at open: level 2 gives not supported, level 3 optional, and 4 or
        // more required.
        if (securityLevel<3)
          return MSR_DA_NOT_SUPPORTED;
        else if (securityLevel==3)
          return MSR_DA_OPTIONAL;
        else
          return MSR_DA_REQUIRED;
	}

	public boolean getCapTrackDataMasking() throws JposException 
	{
		if (!opened)
			throw new JposException(JPOS_E_CLOSED,"Service closed");
		
		return deviceConfigurer.capTrackDataMasking;
	}

	public String getAccountNumber() throws JposException 
	{
		if (!opened)
			throw new JposException(JPOS_E_CLOSED,"Service closed");
		
		// Card text properties return an empty string in place of null, which prefireDataEvent
		// sets after a failed parse.
		return (accountNumber == null) ? "" : accountNumber;
	}

	public boolean getAutoDisable() throws JposException 
	{
		if (!opened)
			throw new JposException(JPOS_E_CLOSED,"Service closed");
	
		return autoDisable;
	}

	public void setAutoDisable(boolean autoDisable) throws JposException 
	{
		if (!opened)
			throw new JposException(JPOS_E_CLOSED,"Service closed");
		
		this.autoDisable = autoDisable;
	}

	/**
	 * Counts only the queued data events: a queue of data, error, data gives 2.
	 */
	public int getDataCount() throws JposException 
	{
		if (!opened)
			throw new JposException(JPOS_E_CLOSED,"Service closed");
		
		int dc = 0;
		Vector q = eventQueue;
		int sz = q.size();
		for (int i = 0; i < sz; i++) 
		{
			if (q.elementAt(i) instanceof MSRDataEvent)
				dc++;
		}
		return dc;
	}

	public boolean getDataEventEnabled() throws JposException 
	{
		if (!opened)
			throw new JposException(JPOS_E_CLOSED,"Service closed");
	
		return dataEventEnabled;
	}

	
	/**
	 * fireEvent clears this flag before each data event it delivers, so the application re-enables
	 * it to receive the next one.
	 */
	public void setDataEventEnabled(boolean dataEventEnabled) throws JposException 
	{
		if (!opened)
			throw new JposException(JPOS_E_CLOSED,"Service closed");
		
		this.dataEventEnabled = dataEventEnabled;
	}

	
	public boolean getDecodeData() throws JposException 
	{
		if (!opened)
			throw new JposException(JPOS_E_CLOSED,"Service closed");
	
		return decodeData;
	}

	/**
	 * Switching mode while claimed stops the read server, waits 300 ms, sends the mode command,
	 * and restarts the server. The server is restarted before the result is checked, so a failed
	 * command still leaves reading running.
	 */
	public void setDecodeData(boolean dd) throws JposException 
	{
		if (!opened)
			throw new JposException(JPOS_E_CLOSED,"Service closed");		
			
		// Setting the current value does nothing.
		if (decodeData == dd) 
		{
			return;
		}

		// While unclaimed only the flag changes; claim sends the matching mode to the device
		// later.
		if (!claimed) 
		{
			decodeData = dd;
			if (!dd)
				parseDecodeData = false;
			
			return;
		}
		
		if (claimed) 
		{
			//enable or disable server			
			startReadDataServer(false);
			
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
				
		}

		boolean res=false;
		if (dd) 
		{
			//if false-> true
			
			if (decodeData)
				return;
			
			// On a failed command decodeData keeps its old value, because the exception is thrown
			// before the final assignment.
			res = deviceConfigurer.enterDecodeOpos();
			
			if (claimed) 
			{
				startReadDataServer(true);
			}
			
			if(!res) 
				throw new JposException(JPOS_E_FAILURE,"Fail to set DecodeData");
		} 
		else 
		{
			//if true-> false
			
			if (!decodeData)
				return;
		
			res = deviceConfigurer.enterRawOpos();

			// enable or disable server
			if (claimed) 
			{
				startReadDataServer(true);
			}

			if (!res) 
				throw new JposException(JPOS_E_FAILURE,"Fail to set DecodeData");
			
			// Turning decoding off also turns parsing off, so parsed fields stay empty for raw
			// data.
			parseDecodeData = false;
		}
		
		decodeData = dd;
		
	}

	public int getErrorReportingType() throws JposException 
	{
		if (!opened)
			throw new JposException(JPOS_E_CLOSED,"Server closed");
	
		return errorReportingType;
	}
	
	/**
	 * Only card and track reporting are accepted; any other value throws and the old setting
	 * stays.
	 */
	public void setErrorReportingType(int errorReportingType) throws JposException 
	{
		if (!opened)
			throw new JposException(JPOS_E_CLOSED,"Server closed");
		
		switch (errorReportingType) {
		case MSR_ERT_CARD:
			this.errorReportingType = MSR_ERT_CARD;
			break;
		case MSR_ERT_TRACK:
			this.errorReportingType = MSR_ERT_TRACK;
			break;
		default:
			throw new JposException(JPOS_E_ILLEGAL,
					"Illegal error report type: " + errorReportingType);
		}
	}

	public String getExpirationDate() throws JposException 
	{
		if (!opened)
			throw new JposException(JPOS_E_CLOSED,"Server closed");
	
		return (expirationDate == null) ? "" : expirationDate;
	}

	public String getFirstName() throws JposException {
		if (!opened)
			throw new JposException(JPOS_E_CLOSED,"Server closed");
	
		return (firstName == null) ? "" : firstName;
	}

	public String getMiddleInitial() throws JposException {
		if (!opened)
			throw new JposException(JPOS_E_CLOSED,"Server closed");
	
		return (middleInitial == null) ? "" : middleInitial;
	}

	public boolean getParseDecodeData() throws JposException 
	{
		if (!opened)
			throw new JposException(JPOS_E_CLOSED,"Server closed");
	
		return parseDecodeData;
	}

	/**
	 * Turning parsing on first turns decoding on, which may reconfigure the device and throw
	 * before the flag changes.
	 */
	public void setParseDecodeData(boolean parseDecodeData) throws JposException 
	{
		if (!opened)
			throw new JposException(JPOS_E_CLOSED,"Server closed");
	
		if (parseDecodeData)
			setDecodeData(true);

		this.parseDecodeData = parseDecodeData;
	}

	public String getServiceCode() throws JposException 
	{
		if (!opened)
			throw new JposException(JPOS_E_CLOSED,"Server closed");
	
		return (serviceCode == null) ? "" : serviceCode;
	}

	public String getSuffix() throws JposException 
	{
		if (!opened)
			throw new JposException(JPOS_E_CLOSED,"Server closed");
	
		return (suffix == null) ? "" : suffix;
	}

	public String getSurname() throws JposException 
	{
		if (!opened)
			throw new JposException(JPOS_E_CLOSED,"Server closed");

		return (surname == null) ? "" : surname;
	}

	public String getTitle() throws JposException 
	{
		if (!opened)
			throw new JposException(JPOS_E_CLOSED,"Server closed");
	
		return (title == null) ? "" : title;
	}

	public byte[] getTrack1Data() throws JposException 
	{
		if (!opened)
			throw new JposException(JPOS_E_CLOSED,"Server closed");

		return (track1Data == null) ? new byte[0] : track1Data;
	}

	public byte[] getTrack1DiscretionaryData() throws JposException 
	{
		if (!opened)
			throw new JposException(JPOS_E_CLOSED,"Server closed");
	
		return (track1Discretionary == null) ? new byte[0] : track1Discretionary;
	}

	public byte[] getTrack2Data() throws JposException 
	{
		if (!opened)
			throw new JposException(JPOS_E_CLOSED,"Server closed");
	
		return (track2Data == null) ? new byte[0] : track2Data;
	}

	public byte[] getTrack2DiscretionaryData() throws JposException 
	{
		if (!opened)
			throw new JposException(JPOS_E_CLOSED,"Server closed");
	
		return (track2Discretionary == null) ? new byte[0] : track2Discretionary;
	}

	public byte[] getTrack3Data() throws JposException 
	{
		if (!opened)
			throw new JposException(JPOS_E_CLOSED,"Server closed");
	
		return (track3Data == null) ? new byte[0] : track3Data;
	}

	public int getTracksToRead() throws JposException 
	{
		if (!opened)
			throw new JposException(JPOS_E_CLOSED,"Server closed");
	
		return tracksToRead;
	}

	public void setTracksToRead(int tracksToRead) throws JposException 
	{
		if (!opened)
			throw new JposException(JPOS_E_CLOSED,"Server closed");
	
		// Any value from MSR_TR_1 through MSR_TR_1_2_3_4 is accepted, and dataArrived reads each
		// track bit from it.
		if (tracksToRead < MSR_TR_1 || tracksToRead > MSR_TR_1_2_3_4)
			throw new JposException(JPOS_E_ILLEGAL,"Illegal value to set tracks to read");
		else
			this.tracksToRead = tracksToRead;
	}

	public int getPowerNotify() throws JposException 
	{
		if (!opened)
			throw new JposException(JPOS_E_CLOSED,"Service closed");
	
		return powerNotify;
	}

	/**
	 * Changes are refused while enabled, because the reconnect thread reads this value on every
	 * poll.
	 */
	public void setPowerNotify(int powerNotify) throws JposException 
	{
		if (!opened)
			throw new JposException(JPOS_E_CLOSED,"Service closed");
	
		if (deviceEnabled)
			throw new JposException(JPOS_E_ILLEGAL,"Server has been deviceEnabled");
		
		this.powerNotify = powerNotify;
	}

	public int getPowerState() throws JposException 
	{
		if (!opened)
			throw new JposException(JPOS_E_CLOSED,"Service closed");
	
		return powerState;
	}

	public byte[] getTrack4Data() throws JposException 
	{
		if (!opened)
			throw new JposException(JPOS_E_CLOSED,"Service closed");
	
		return (track4Data == null) ? new byte[0] : track4Data;
	}

	public boolean getTransmitSentinels() throws JposException 
	{
		if (!opened)
			throw new JposException(JPOS_E_CLOSED,"Service closed");
	
		return transmitSentinels;
	}

	public void setTransmitSentinels(boolean transmitSentinels) throws JposException 
	{
		if (!opened)
			throw new JposException(JPOS_E_CLOSED,"Service closed");
	
		this.transmitSentinels = transmitSentinels;
	}

	public int getEncodingMaxLength() throws JposException 
	{
	    if(!opened)
	      throw new JposException(JPOS_E_CLOSED,"Service closed");
	    
	    return 0;
	}

	public int getTracksToWrite() throws JposException {
	    if(!opened)
	      throw new JposException(JPOS_E_CLOSED,"Service closed");
	    
	    return 0;
	}

	public void setTracksToWrite(int tracks) throws JposException {
	    if(!opened)
	      throw new JposException(JPOS_E_CLOSED,"Service closed");

		// Writing is not supported, so any track selection is rejected.
		throw new JposException(JPOS_E_ILLEGAL);
	}

	/**
	 * get the additional security infomation
	 */
	public byte[] getAdditionalSecurityInformation() throws JposException 
	{
		if (!opened)
			throw new JposException(JPOS_E_CLOSED,"Service closed");

		return (additionalSecurityInfo == null) ? new byte[0]
				: additionalSecurityInfo;
	}

	public byte[] getCardAuthenticationData() throws JposException 
	{
	    if (!opened) 
	    	throw new JposException(JPOS_E_CLOSED, "Service closed");

		return null;
	}

	public int getCardAuthenticationDataLength() throws JposException 
	{
	    if (!opened) 
	    	throw new JposException(JPOS_E_CLOSED, "Service closed");
	    
	    		return 0;
	}

	/**
	 * Rebuilds the list on each call from the parsed fields that hold a value, separated by
	 * spaces; when only the account number and expiration date are set, the result is
	 * "AccountNumber ExpirationDate". It is empty while parsing is off.
	 */
	public String getCardPropertyList() throws JposException 
	{
		if (!opened)
			throw new JposException(JPOS_E_CLOSED, "Service closed");
	    
	    this.cardPropertyList = "";
		
		if(parseDecodeData)
		{
		    if(accountNumber!=""&&accountNumber!=null)
			this.cardPropertyList = cardPropertyList + "AccountNumber ";
		    
		   if(firstName!=""&&firstName!=null)
			this.cardPropertyList = cardPropertyList + "FirstName ";

		   if(middleInitial!=""&&middleInitial!=null)
			this.cardPropertyList = cardPropertyList + "MiddleInitial ";

		   if(surname!=""&&surname!=null)
			this.cardPropertyList = cardPropertyList + "Surname ";

		   if(title!=""&&title!=null)
			this.cardPropertyList = cardPropertyList + "Title ";

		   if(suffix!=""&&suffix!=null)
			this.cardPropertyList = cardPropertyList + "Suffix ";

		   if(serviceCode!=""&&serviceCode!=null)
			this.cardPropertyList = cardPropertyList + "ServiceCode ";

		   if(expirationDate!=""&&expirationDate!=null)
			this.cardPropertyList = cardPropertyList + "ExpirationDate";
		}		
		return this.cardPropertyList;
	}

	/**
	 * Get CardType
	 */
	public String getCardType() throws JposException 
	{
		if (!opened)
			throw new JposException(JPOS_E_CLOSED,"Server closed");
		
		return (cardType!="_ISO"&&cardType!="_ISO/ABA")?cardType:"BANK";
	}

	/**
	 * Get card type list
	 */
	public String getCardTypeList() throws JposException 
	{
		if (!opened) 
			throw new JposException(JPOS_E_CLOSED, "Server closed");
		
		return (cardTypeList == null) ? "" : cardTypeList;
	}

	public int getDataEncryptionAlgorithm() throws JposException 
	{
	    if (!opened) 
	    	throw new JposException(JPOS_E_CLOSED, "Server closed");
	    
	    return deviceConfigurer.encryptAlgorithm;
	}

	/**
	 * The algorithm comes from the device, so setting it is always rejected.
	 */
	public void setDataEncryptionAlgorithm(int encryptAlgorithm)
			throws JposException 
	{
	    throw new JposException(JPOS_E_ILLEGAL, "Unsupported operation");
	}

	/**
	 * Readable only while open, claimed and enabled.
	 */
	public boolean getDeviceAuthenticated() throws JposException 
	{
		if (!opened)
			throw new JposException(JPOS_E_CLOSED, "Server closed");
		
		if (!claimed)
			throw new JposException(JPOS_E_NOTCLAIMED, "Server not claimed");
		
		if (!deviceEnabled) 
			throw new JposException(JPOS_E_ILLEGAL, "Server has not deviceEnabled");

		return deviceAuthenticated;
	}

	public int getDeviceAuthenticationProtocol() throws JposException
	{
		if (!opened) 
    		throw new JposException(JPOS_E_CLOSED, "Server closed");
		
	    // Challenge-response is reported from level 3 upward, matching the checks in the
	    // authentication methods.
	    if (securityLevel<3)
	        return MSR_AP_NONE;
	    else
	        return MSR_AP_CHALLENGERESPONSE;
	}

	public byte[] getTrack1EncryptedData() throws JposException {
		if (!opened)
			throw new JposException(JPOS_E_CLOSED, "Server closed");
		
		return (track1EncryptedData == null) ? new byte[0]
				: track1EncryptedData;
	}

	public int getTrack1EncryptedDataLength() throws JposException {
		if (!opened)
			throw new JposException(JPOS_E_CLOSED, "Server closed");

		return track1EncryptedDataLength;
	}

	public byte[] getTrack2EncryptedData() throws JposException {
		if (!opened)
			throw new JposException(JPOS_E_CLOSED, "Server closed");
	
		return (track2EncryptedData == null) ? new byte[0]
				: track2EncryptedData;
	}

	public int getTrack2EncryptedDataLength() throws JposException {
		if (!opened)
			throw new JposException(JPOS_E_CLOSED, "Server closed");

		return track2EncryptedDataLength;
	}

	public byte[] getTrack3EncryptedData() throws JposException 
	{
		if (!opened) 
			throw new JposException(JPOS_E_CLOSED, "Server closed");

		return (track3EncryptedData == null) ? new byte[0]
				: track3EncryptedData;
	}

	public int getTrack3EncryptedDataLength() throws JposException 
	{
		if (!opened) 
    		throw new JposException(JPOS_E_CLOSED, "Server closed");
		
		return track3EncryptedDataLength;
	}

	public byte[] getTrack4EncryptedData() throws JposException 
	{
		if (!opened) 
			throw new JposException(JPOS_E_CLOSED, "Server closed");

		return (track4EncryptedData == null) ? new byte[0]
				: track4EncryptedData;
	}

	public int getTrack4EncryptedDataLength() throws JposException
	{
		if (!opened) 
    		throw new JposException(JPOS_E_CLOSED, "Server closed");
		
		return track4EncryptedDataLength;
	}

	public String getWriteCardType() throws JposException 
	{
		throw new JposException(JPOS_E_ILLEGAL);
	}

	public void setWriteCardType(String cardType) throws JposException 
	{
		throw new JposException(JPOS_E_ILLEGAL);
	}

	/**
	 * Only the data and error queue is emptied; queued status events are kept.
	 */
	public void clearInput() throws JposException 
	{
		if (!opened) 
			throw new JposException(JPOS_E_CLOSED, "Server closed");

		eventQueue.removeAllElements();
	}

	public void resetStatistics(String statisticsBuffer) throws JposException 
	{
		throw new JposException(JPOS_E_FAILURE, "Unsupported operation");
	}

	public void retrieveStatistics(String[] statisticsBuffer)
			throws JposException 
	{
		throw new JposException(JPOS_E_FAILURE, "Unsupported operation");
	}

	public void updateStatistics(String statisticsBuffer) throws JposException 
	{
		throw new JposException(JPOS_E_FAILURE, "Unsupported operation");
	}

	public void compareFirmwareVersion(String firmwareFileName, int[] result)
			throws JposException 
	{
		throw new JposException(JPOS_E_FAILURE, "Unsupported operation");
	}

	public void updateFirmware(String firmwareFileName) throws JposException 
	{
		throw new JposException(JPOS_E_FAILURE, "Unsupported operation");
	}

	public void clearInputProperties() throws JposException 
	{
		if (!opened)
			throw new JposException(JPOS_E_CLOSED, "Server closed");
		
		// Resets every card property to empty or null without touching the queues.
		clearCardData();
	}

	public void writeTracks(byte[][] data, int timeout) throws JposException
	{
		throw new JposException(JPOS_E_FAILURE, "Unsupported operation");
	}

	/**
	 * Needs an open, claimed, enabled service at level 3 or above that is not yet authenticated.
	 * The read server is stopped and the device is given 300 ms before the reply is sent with a
	 * length of 0x16 and a 300 ms timeout. Reading is restarted on both success and failure.
	 */
	public void authenticateDevice(byte[] response) throws JposException
	{
		if (!opened) 
			throw new JposException(JPOS_E_CLOSED, "Server closed");

		if (!claimed) 
			throw new JposException(JPOS_E_NOTCLAIMED, "Server not claimed");
		
		if (!deviceEnabled) 
			throw new JposException(JPOS_E_ILLEGAL, "Server has not deviceEnabled");
	
		// requires security level 3 or higher
	    if(securityLevel<3)
	    	throw new JposException(JPOS_E_ILLEGAL, "The Service does not support device authentication");

		if (deviceAuthenticated)
			throw new JposException(JPOS_E_ILLEGAL,"The device is already in the authenticated state");

		startReadDataServer(false);

		try {
			Thread.sleep(300);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		
		// send authentication accordding handshake to the device
		if (!deviceConfigurer.sendChallengeReply(response, 0x16, 300))
		{
			startReadDataServer(true);
			throw new JposException(JPOS_E_EXTENDED,JPOS_EMSR_DEVICE_AUTHENTICATION_FAILED,"AuthenticateDevice failed");
		}

		// Success raises the level to 4, so the next swipe in dataArrived clears
		// deviceAuthenticated again.
		securityLevel = 4;
		startReadDataServer(true);

		deviceAuthenticated = true;			
		// The status event is only queued; the firing thread delivers it within about 50 ms while
		// claimed.
		StatusUpdateEvent statusEvent = new StatusUpdateEvent(
				eventCallbacks.getEventSource(), MSR_SUE_DEVICE_AUTHENTICATED);
		statusEventQueue.add(statusEvent);
	}

	/**
	 * Mirrors authenticateDevice but requires the authenticated state, derives the reply length
	 * from the encryption algorithm and waits up to 800 ms for the device.
	 */
	public void deauthenticateDevice(byte[] response) throws JposException
	{
		if (!opened) 
			throw new JposException(JPOS_E_CLOSED, "Server closed");
		
		if (!claimed)
			throw new JposException(JPOS_E_NOTCLAIMED, "Server not claimed");
		
		if (!deviceEnabled) 
			throw new JposException(JPOS_E_ILLEGAL,"Server has not deviceEnabled");
		
		// requires security level 3 or higher
		if(securityLevel<3)
	    	throw new JposException(JPOS_E_ILLEGAL,"The Service does not support device authentication");

		if (!deviceAuthenticated)
			throw new JposException(JPOS_E_ILLEGAL,"The device is not in the authenticated state");
			
		// The reply length follows the encryption algorithm: 14 for TDES, 22 for AES, and 0 for
		// any other.
		int len = 0;

		if (deviceConfigurer.encryptAlgorithm == MSR_DE_3DEA_DUKPT) 
		{
			len = 14;
		} 
		else if (deviceConfigurer.encryptAlgorithm == DeviceConfigurer.MSR_DE_AES_DUKPT) 
		{
			len = 22;
		}
		// Reading is paused for the exchange and restarted on both outcomes.
		startReadDataServer(false);

		try {
			Thread.sleep(300);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		
		// send authentication accordding handshake to the device
		if (!deviceConfigurer.sendChallengeReply(response, len, 800))
		{
			startReadDataServer(true);
	        throw new JposException(JPOS_E_EXTENDED,JPOS_EMSR_DEVICE_DEAUTHENTICATION_FAILED,"DeauthenticateDevice failed");			
		}

		securityLevel = 4;
		startReadDataServer(true);
		
		// The authenticated state is cleared only after the reply succeeds.
		deviceAuthenticated = false;
		StatusUpdateEvent statusEvent = new StatusUpdateEvent(
				eventCallbacks.getEventSource(),
				MSR_SUE_DEVICE_DEAUTHENTICATED);
		statusEventQueue.add(statusEvent);
	}
	
	/**
	 * Copies one parsed field into value[0], and an unknown name gives an empty string. A field
	 * cleared by a failed parse is null here, because this method does not substitute empty
	 * strings as the getters do.
	 */
	public void retrieveCardProperty(String name, String[] value)throws JposException 
	{
		if (!opened)
			throw new JposException(JPOS_E_CLOSED, "Server closed");

		if (!claimed)
			throw new JposException(JPOS_E_NOTCLAIMED, "Server not claimed");
		
	    if ("AccountNumber".equals(name))
	    	value[0] = accountNumber;
	    else if("FirstName".equals(name))
	    	value[0] = firstName;
	    else if("MiddleInitial".equals(name))
	    	value[0] = middleInitial;
	    else if("Surname".equals(name))
	    	value[0] = surname;
	    else if("Title".equals(name))
	    	value[0] = title;
	    else if("Suffix".equals(name))
	    	value[0] = suffix;
	    else if("ServiceCode".equals(name))
	    	value[0] = serviceCode;
	    else if("ExpirationDate".equals(name))
	    	value[0] = expirationDate;
	    else
	    	value[0] = "";
	}
	
	/**
	 * The challenge array is filled in place by the configurer while reading is paused, and
	 * reading is restarted before any failure is thrown.
	 */
	public void retrieveDeviceAuthenticationData(byte[] challenge)
			throws JposException 
	{
		if (!opened)
			throw new JposException(JPOS_E_CLOSED, "Server closed");
		
		if (!claimed)
			throw new JposException(JPOS_E_NOTCLAIMED, "Server not claimed");
		
		if (!deviceEnabled) 
			throw new JposException(JPOS_E_ILLEGAL,"Server has not deviceEnabled");
		
	    if (securityLevel<3)
	      throw new JposException(JPOS_E_ILLEGAL, "Unsupported operation");				
	
		startReadDataServer(false);

		try {
			Thread.sleep(300);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		
		// send authentication accordding handshake to the device
		if (!deviceConfigurer.retrieveDeviceAuthenticationData(challenge))
		{
	        startReadDataServer(true);			
  			throw new JposException(JPOS_E_FAILURE, "Retrieve DeviceAuthenticationData failed");			
		}
		startReadDataServer(true);
	}

	public void retrieveDeviceAuthenticationData(byte[][] challenge)
			throws JposException 
	{
		// Allocates a 26-byte buffer for the caller and fills it through the one-array form.
		challenge[0] = new byte[26];
		retrieveDeviceAuthenticationData(challenge[0]);
	}

	public void updateKey(String key, String keyName) throws JposException 
	{
		throw new JposException(JPOS_E_ILLEGAL, "Unsupported operation");
	}

	/**
	 * Called with each packet the read server receives. Short or unparsable packets become a fatal
	 * error event. Otherwise the selected tracks are copied into one data event, or, when a
	 * selected track has an error, into one card-level or track-level error event.
	 */
	public void dataArrived(int len, byte[] buf) 
	{
		// renable read data server
		startReadDataServer(true);

		// a swipe ends the authenticated state
		if (securityLevel >= 4)
			deviceAuthenticated = false;

		// The server is restarted and the authentication state cleared even when disabled; only
		// the event is skipped.
		if (!deviceEnabled)
			return;

		// Packets under 10 bytes give one error event. The extended code is 1 | 0x100 | 0x10000 =
		// 0x10101, which sets an error value of 1 for tracks 1, 2 and 3 in the per-track layout
		// built further down.
		if (len < 10) { // fatal error that syncc code lost
			int errorCode = 1;

			errorCode |= 0x100;
			errorCode |= 0x10000;

			MSRErrorEvent ee = new MSRErrorEvent(
					eventCallbacks.getEventSource(), JPOS_E_EXTENDED,
					errorCode, JPOS_EL_INPUT, JPOS_ER_CLEAR);

			eventQueue.add(ee);
			ee = null;
			return;
		}

		// get data
		boolean res = false;
		// Only the first len bytes of buf are copied, so buf may be larger than the packet.
		byte[] cardData = new byte[len]; // copy buf to cardData
		for (int i = 0; i < len; i++)
			cardData[i] = buf[i];

		// use prepCardDataParse to parse the card data
		this.prepCardDataParse = new PrepCardDataParse();
		// The parser needs to know whether the device output includes a serial number.
		this.prepCardDataParse.hasSN = deviceConfigurer.hasSN;
		
		// Level below 3 uses the clear layout; above that, format 0x30 or 0x31 picks the parser.
		// Any other format leaves res false and ends in the fatal error event below.
		if (securityLevel < 3) 
		{ // securitylevel < 3 : parse as clear data format
			res = this.prepCardDataParse.parseDataClear(len, cardData);
		} 
		else if (outputEncryptedFormat == 0x30) 
		{
			res = this.prepCardDataParse.parseDataOriginal(len, cardData,
					deviceConfigurer.encryptAlgorithm);
		} 
		else if (outputEncryptedFormat == 0x31) 
		{
			res = this.prepCardDataParse.parseDataEnhanced(len, cardData,
					deviceConfigurer.encryptAlgorithm);
		}

		if (!res) 
		{ // can't parse
			// fatal error
			this.prepCardDataParse = null;

			int errorCode = 1;

			errorCode |= 0x100;
			errorCode |= 0x10000;

			MSRErrorEvent ee = new MSRErrorEvent(
					eventCallbacks.getEventSource(), JPOS_E_EXTENDED, errorCode,
					JPOS_EL_INPUT, JPOS_ER_CLEAR);
			eventQueue.add(ee);
			ee = null;
			return;
		}

		// get dataEvent

		// track-reading enabled
		boolean[] ttr = new boolean[4];
		// Each track bit becomes a flag: MSR_TR_1_2_3 gives true, true, true, false.
		ttr[0] = ((tracksToRead & MSR_TR_1) > 0);
		ttr[1] = ((tracksToRead & MSR_TR_2) > 0);
		ttr[2] = ((tracksToRead & MSR_TR_3) > 0);
		ttr[3] = ((tracksToRead & MSR_TR_4) > 0);

		// For _JISII cards a Track2Enabled entry that exists and is not "1" drops track 2; without
		// the entry track 2 follows tracksToRead.
		if (this.prepCardDataParse.cardType == "_JISII") {
			String track2Enabled = (String) jposEntries
					.getPropertyValue("Track2Enabled");
			if (track2Enabled != null
					&& !track2Enabled.equals("1")) {
				ttr[1] = false;
			}
		}

		// Only an error value of exactly 1 on a selected track turns the swipe into an error
		// event.
		boolean isDataEvent = true;
		// Unselected tracks keep length 0, so their arrays below are empty and their data is left
		// out of the event.
		int t1Len = 0, t2Len = 0, t3Len = 0, t4Len = 0, t1eLen = 0, t2eLen = 0, t3eLen = 0, t4eLen = 0;

		// check tack errors
		if (ttr[0]) {
			t1Len = this.prepCardDataParse.t1Len;
			t1eLen = this.prepCardDataParse.t1eLen;
			if (this.prepCardDataParse.t1Error == 1)
				isDataEvent = false;
		}
		if (ttr[1]) {
			t2Len = this.prepCardDataParse.t2Len;
			t2eLen = this.prepCardDataParse.t2eLen;
			if (this.prepCardDataParse.t2Error == 1)
				isDataEvent = false;
		}
		if (ttr[2]) {
			t3Len = this.prepCardDataParse.t3Len;
			t3eLen = this.prepCardDataParse.t3eLen;
			if (this.prepCardDataParse.t3Error == 1)
				isDataEvent = false;
		}
		if (ttr[3]) {
			t4Len = this.prepCardDataParse.t4Len;
			t4eLen = this.prepCardDataParse.t4eLen;
			if (this.prepCardDataParse.t4Error == 1)
				isDataEvent = false;
		}

		int addInfoLen = this.prepCardDataParse.addInfoLen;
		String storeCardType = this.prepCardDataParse.cardType;

		// build datetEvent
		byte[] track1 = new byte[t1Len];
		// Each array is sized from the parser's length, and the loops copy only that many bytes
		// from the parser's buffers.
		byte[] track2 = new byte[t2Len];
		byte[] track3 = new byte[t3Len];
		byte[] track4 = new byte[t4Len];
		byte[] track1e = new byte[t1eLen];
		byte[] track2e = new byte[t2eLen];
		byte[] track3e = new byte[t3eLen];
		byte[] track4e = new byte[t4eLen];
		byte[] AddInfo = new byte[addInfoLen];

		int k = 0;
		for (k = 0; k < t1Len; k++)
			track1[k] = this.prepCardDataParse.t1[k];
		for (k = 0; k < t2Len; k++)
			track2[k] = this.prepCardDataParse.t2[k];
		for (k = 0; k < t3Len; k++)
			track3[k] = this.prepCardDataParse.t3[k];
		for (k = 0; k < t4Len; k++)
			track4[k] = this.prepCardDataParse.t4[k];
		for (k = 0; k < t1eLen; k++)
			track1e[k] = this.prepCardDataParse.t1e[k];
		for (k = 0; k < t2eLen; k++)
			track2e[k] = this.prepCardDataParse.t2e[k];
		for (k = 0; k < t3eLen; k++)
			track3e[k] = this.prepCardDataParse.t3e[k];
		for (k = 0; k < t4eLen; k++)
			track4e[k] = this.prepCardDataParse.t4e[k];
		for (k = 0; k < addInfoLen; k++)
			AddInfo[k] = this.prepCardDataParse.additionalSecurityInfo[k];

		MSRDataEvent mde = null;
		// Below level 3 the event carries only clear tracks; otherwise it also carries the
		// encrypted tracks and additional security data.
		if (securityLevel < 3) 
		{
			mde = new MSRDataEvent(eventCallbacks.getEventSource(), track1,
					track2, track3, track4, storeCardType);
		} 
		else 
		{
			mde = new MSRDataEvent(eventCallbacks.getEventSource(), track1,
					track2, track3, track4, storeCardType, track1e, track2e,
					track3e, track4e, AddInfo);
		}

		// A good swipe is queued as a data event, and with autoDisable the device is disabled
		// here, which also stops the reconnect thread.
		if (isDataEvent) 
		{
			eventQueue.add(mde);

			// deviceEnabled=false here
			if (autoDisable)
				deviceEnabled = false;

			mde = null;
			this.prepCardDataParse = null;
			
			return;
		}

		// case of data-error occur
		boolean bErrTypeIsCard = (errorReportingType == MSR_ERT_CARD);

		// errorCodeExt packs each selected track's error value into its own byte: track 1 in bits
		// 0 to 7, track 2 shifted by 8, track 3 by 16, track 4 by 24. With errors 1, 0 and 2 on
		// tracks 1 to 3 the code is 0x020001.
		int errorCodeExt_Card = 0;
		int errorCodeExt = 0;
		int errorLocus = JPOS_EL_INPUT;
		boolean bHaveValidTrack = false;

		if (ttr[0]) 
		{
			int ecEx = this.prepCardDataParse.t1Error;
			
			errorCodeExt = errorCodeExt | (ecEx);
			
			if (ecEx == 0) 
			{
				bHaveValidTrack = true;
			} 
			else if (bErrTypeIsCard) 
			{
				if (errorCodeExt_Card == 0)
					errorCodeExt_Card = ecEx;
			}
		}
		if (ttr[1]) 
		{
			int ecEx = this.prepCardDataParse.t2Error;

			if (ecEx == 0) 
			{
				bHaveValidTrack = true;
			} 
			else if (bErrTypeIsCard) 
			{
				if (errorCodeExt_Card == 0)
					errorCodeExt_Card = ecEx;
			}
			
			errorCodeExt = errorCodeExt | (ecEx << 8); 
		}
		if (ttr[2]) 
		{
			int ecEx = this.prepCardDataParse.t3Error;
			
			if (ecEx == 0) 
			{
				bHaveValidTrack = true;
			} 
			else if (bErrTypeIsCard) 
			{
				if (errorCodeExt_Card == 0)
					errorCodeExt_Card = ecEx;
			}
			
			errorCodeExt = errorCodeExt | (ecEx << 16);
		}
		if (ttr[3]) {
			int ecEx = this.prepCardDataParse.t4Error;
			
			if (ecEx == 0) 
			{
				bHaveValidTrack = true;
			}
			else if (bErrTypeIsCard) 
			{
				if (errorCodeExt_Card == 0)
					errorCodeExt_Card = ecEx;
			}
			
			errorCodeExt = errorCodeExt | (ecEx << 24);
		}

		if (bHaveValidTrack)
			errorLocus = JPOS_EL_INPUT_DATA;

		if (bErrTypeIsCard) 
		{
			errorLocus = JPOS_EL_INPUT;
		}

		// error reporting type is card
		if (errorReportingType == MSR_ERT_CARD) 
		{
			// In card mode the whole swipe is reported as one error with a clear response, and the
			// track data is not delivered.
			MSRErrorEvent cee = new MSRErrorEvent(
					eventCallbacks.getEventSource(), JPOS_E_EXTENDED,
					errorCodeExt, JPOS_EL_INPUT, JPOS_ER_CLEAR);
			eventQueue.add(cee);
			mde = null; // give the memory the Garbage Collection
			cee = null;
			this.prepCardDataParse = null;
			
			return;
		}

		// error reporting type is track
		MSRErrorEvent tee = new MSRErrorEvent(eventCallbacks.getEventSource(),
				JPOS_E_EXTENDED, errorCodeExt, JPOS_EL_INPUT_DATA,JPOS_ER_CONTINUEINPUT);

		// In track mode the data event rides along, so postfireErrorEvent can deliver the good
		// tracks if the application keeps the continue-input response.
		tee.dataEvt = mde;

		eventQueue.add(tee);

		mde = null; // give the memory the Garbage Collection
		tee = null;

		this.prepCardDataParse = null;
		return;
	}

	/**
	 * Returns null for null data or data under 3 bytes. Without sentinels the first byte and the
	 * last two are dropped: 10 bytes give bytes 1 to 7. With sentinels only the last byte is
	 * dropped, so 10 bytes give bytes 0 to 8.
	 */
	private byte[] handleSentinel(byte[] data) 
	{
		if (null == data)
			return null;

		if (data.length < 3)
			return null;
		
		int n = 0;
		int dataLen;

		dataLen = (transmitSentinels ? (data.length - 1) : (data.length - 3));

		byte[] temp = new byte[dataLen];
		n = transmitSentinels ? 0 : 1;
		for (int i = 0; i < temp.length; i++) 
			temp[i] = data[n++];

		return temp;
	}

	// 用于控制数据读取线程的启动和停止
	private void startReadDataServer(boolean value) 
	{
		// Starting builds a new ReadDataServer bound to the current connector with this service as
		// its notifier. Stopping calls closeServer until isRunning is false, then unbinds the
		// server and drops it. Stopping with no server does nothing.
		if (value) 
		{ // start the server
			server = new ReadDataServer();
			server.setConnector(connector);
			server.setNotifier(this);
			server.startServer();
		} 
		else if (server != null) 
		{ // close the server
			// stop read data from devices
			while (server.isRunning()) 
				server.closeServer();
			server.setNotifier(null);
			server.setConnector(null);
			// release resources
			server = null;
		}
	}

	/**
	 * Runs on the firing thread and takes at most one status event per call, none while events are
	 * frozen.
	 */
	private void fireStatusEvent() 
	{
		if (freezeEvents)
			return;

		if (statusEventQueue.size() == 0)
			return;

		JposEvent e = (JposEvent) statusEventQueue.remove(0);

		if (e != null) 
		{
			if (e instanceof StatusUpdateEvent) 
			{
				StatusUpdateEvent statusEvent = (StatusUpdateEvent) e;
				int status = statusEvent.getStatus();

				// handle event firstly
				if (status == JPOS_SUE_POWER_ONLINE) 
				{
					// An online event after an offline spell first runs reconnect. If that fails,
					// the event has already been removed from the queue, so it is dropped without
					// being delivered.
					if (hasOffLine) 
					{
						if (reconnect() == 1) // reconnect successful!
						{
							startReadDataServer(true);
							hasOffLine = false;
						} 
						else 
							return;

					} 
					else 
						startReadDataServer(true);
				} 
				else if (status == JPOS_SUE_POWER_OFF_OFFLINE) 
				{
					// An offline event stops reading before the application hears of it.
					startReadDataServer(false);
				}

				// The event is delivered only while claimed, but the read-server action above runs
				// either way.
				if (claimed)
					eventCallbacks.fireStatusUpdateEvent(statusEvent);
			}

			e = null;
		}
	}

	/**
	 * Delivers at most one queued event per call, and only while events are not frozen and
	 * DataEventEnabled is on, so error events also wait for that flag.
	 */
	private void fireEvent() 
	{
		if (freezeEvents)
			return;

		if (!dataEventEnabled)
			return;

		if (eventQueue.size() == 0)
			return;

		JposEvent e = (JposEvent) eventQueue.remove(0);

		if (e != null) 
		{
			// Card properties are cleared before every event, so they never mix data from two
			// swipes.
			clearCardData();

			if (e instanceof MSRDataEvent) 
			{
				try 
				{
					// DataEventEnabled is cleared before delivery, so each data event needs a new
					// enable before the next one fires.
					this.setDataEventEnabled(false);
					serviceState = JPOS_S_IDLE;

					// prefire
					MSRDataEvent mde = (MSRDataEvent) e;

					// prefireDataEvent returns true on every path shown, so the event is delivered
					// once the properties are filled.
					if (this.prefireDataEvent(mde)) 
					{
						eventCallbacks.fireDataEvent(mde);
					} 
				} 
				catch (Exception ex) 
				{
					Tracer.getInstance().print(ex);
				}
			} 
			else if (e instanceof MSRErrorEvent) 
			{
				try 
				{
					// The state stays ERROR while the application handles the event, and
					// postfireErrorEvent resets it to IDLE.
					serviceState = JPOS_S_ERROR;

					// prefire
					MSRErrorEvent mee = (MSRErrorEvent) e;

					eventCallbacks.fireErrorEvent(mee);

					// Runs after delivery, so it sees the error response the application left in
					// the event.
					this.postfireErrorEvent(mee);
				} 
				catch (Exception ex) 
				{
					Tracer.getInstance().print(ex);
				}
			} 
			else 
			{
				try 
				{
					throw new Exception("bad event type");
				} 
				catch (Exception e1) 
				{
					e1.printStackTrace();
				}
			}
		}

		e = null;
	}

	/**
	 * Copies one data event into the service properties. It strips sentinels from the clear
	 * tracks, records encrypted data and lengths, and gives the event its stripped lengths. It
	 * then parses account and name fields from tracks 1 and 2 when parsing is on and the card type
	 * is ISO.
	 */
	private boolean prefireDataEvent(MSRDataEvent dee) 
	{
		track1Data = handleSentinel(dee.getTrack1());
		track2Data = handleSentinel(dee.getTrack2());
		track3Data = handleSentinel(dee.getTrack3());
		track4Data = handleSentinel(dee.getTrack4());
		cardType = dee.getCardType();

		// set encrypted data
		track1EncryptedData = dee.getTrack1Encryption();
		track2EncryptedData = dee.getTrack2Encryption();
		track3EncryptedData = dee.getTrack3Encryption();
		track4EncryptedData = dee.getTrack4Encryption();
		additionalSecurityInfo = dee.getAdditionalSecurityInfo();

		int t1 = (track1Data == null) ? 0 : track1Data.length;
		int t2 = (track2Data == null) ? 0 : track2Data.length;
		int t3 = (track3Data == null) ? 0 : track3Data.length;
		int t4 = (track4Data == null) ? 0 : track4Data.length;

		track1EncryptedDataLength = (track1EncryptedData == null) ? 0
				: track1EncryptedData.length;
		track2EncryptedDataLength = (track2EncryptedData == null) ? 0
				: track2EncryptedData.length;
		track3EncryptedDataLength = (track3EncryptedData == null) ? 0
				: track3EncryptedData.length;
		track4EncryptedDataLength = (track4EncryptedData == null) ? 0
				: track4EncryptedData.length;
		// The event's status comes from the stripped lengths, so it matches what the track getters
		// return.
		dee.setStatus(t1, t2, t3, t4);

		// With parsing off only the raw track properties are set.
		if (!parseDecodeData)

			return true;

		// parse real card data and the format is JPOS_BANK
		if (cardType != "_ISO" && cardType != "_ISO/ABA")
			return true;

		// Track 1 is parsed first, and track 2 only if track 1 succeeded or was empty; either
		// failure clears every parsed field.
		boolean res = true;
		postCardDataParse = new PostCardDataParse();

		if (track1Data != null && t1 != 0)
		{
			res = postCardDataParse.parseTrack1(track1Data);
		}

		if (track2Data != null && t2 != 0 && res)
		{
			res = postCardDataParse.parseTrack2(track2Data);
		}

		if (res) 
		{
			accountNumber = postCardDataParse.accountNumber;
			expirationDate = postCardDataParse.expirationDate;
			firstName = postCardDataParse.firstName;
			middleInitial = postCardDataParse.middleInitial;
			suffix = postCardDataParse.suffix;
			surname = postCardDataParse.surname;
			title = postCardDataParse.title;
			serviceCode = postCardDataParse.serviceCode;
			// Discretionary data is stored as the bytes of the parsed strings, or null when the
			// parser found none.
			track1Discretionary = (postCardDataParse.track1DiscretionaryData != null) ? postCardDataParse.track1DiscretionaryData
					.getBytes()
					: null;
			track2Discretionary = (postCardDataParse.track2DiscretionaryData != null) ? postCardDataParse.track2DiscretionaryData
					.getBytes()
					: null;
		} 
		else 
		{
			// On a failed parse the card type becomes empty and every parsed field is null, so
			// retrieveCardProperty can return null for these names.
			cardType = "";
			accountNumber = null;
			expirationDate = null;
			firstName = null;
			middleInitial = null;
			suffix = null;
			surname = null;
			title = null;
			serviceCode = null;
			track1Discretionary = null;
			track2Discretionary = null;
		}

		postCardDataParse = null;
		return true;
	}

	/**
	 * Handles the response the application chose. Retry and clear only return to idle, and
	 * continue input with a plain input locus does nothing more. Continue input with an input-data
	 * locus delivers the attached data event, or a failure error event when there is none.
	 */
	private void postfireErrorEvent(MSRErrorEvent ee) 
	{
		switch (ee.getErrorResponse()) 
		{
		case JPOS_ER_RETRY:
		case JPOS_ER_CLEAR:
			serviceState = JPOS_S_IDLE;
			break;
		case JPOS_ER_CONTINUEINPUT:
			if (ee.getErrorLocus() == JPOS_EL_INPUT) 
			{
				break;
			}

			if (ee.dataEvt != null) 
			{
				// The attached data event goes through the same property filling as a normal data
				// event before it is delivered.
				prefireDataEvent(ee.dataEvt);

				eventCallbacks.fireDataEvent(ee.dataEvt);
			} 
			else 
			{
				MSRErrorEvent cee = new MSRErrorEvent(this,
						JPOS_E_FAILURE, 0,
						JPOS_EL_INPUT, JPOS_ER_CLEAR);
				eventCallbacks.fireErrorEvent(cee);
			}

			break;
		}

		// Every path ends in IDLE, including responses the switch does not list.
		serviceState = JPOS_S_IDLE;
	}

	/**
	 * Resets every card property; text fields become empty strings, while byte arrays become null
	 * and their getters turn them into empty arrays.
	 */
	private void clearCardData() 
	{
		track1Data = null; track2Data = null;
		track3Data = null; track4Data = null;
		cardType = "";

		track1EncryptedData = null;track2EncryptedData = null;
		track3EncryptedData = null;track4EncryptedData = null;
		additionalSecurityInfo = null;

		track1EncryptedDataLength = 0; track2EncryptedDataLength = 0;
		track3EncryptedDataLength = 0; track4EncryptedDataLength = 0;

		firstName = "";surname = "";
		title = "";suffix = "";
		serviceCode = "";middleInitial = "";
		expirationDate = "";accountNumber = "";
		track1Discretionary = null;track2Discretionary = null;
	}

	// returns 1 on success, 0 on failure
	private int reconnect() 
	{
		// A missing connector is created new here but not opened by name before it is used.
		if (connector == null) 
		{
			connector = new JNIConnector();
		}

		// One read with a 1000 ms timeout is made and its result ignored before the device is
		// queried.
		byte[] buf = new byte[1024];
		// ignor firt return
		connector.read(buf, 1000);

		if (deviceConfigurer == null) 
			deviceConfigurer = new DeviceConfigurer(connector);
	
		// Repeats the firmware and security queries from open, then the mode setup from claim, so
		// a device that went offline comes back in the mode DecodeData asks for.
		deviceConfigurer.exitOpos();
		if (!deviceConfigurer.getFmVer()) 
			return 0;
		
		deviceVersion = deviceConfigurer.fmVerString;
		try {
			Thread.sleep(300);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		deviceConfigurer.getSecurityLevel();
		// security level
		securityLevel = deviceConfigurer.securityLevel;
		// deliver security info to connector
		connector.setEncryption(securityLevel);

		try {
			Thread.sleep(300);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		if (securityLevel > 2) 
		{
			// get encryption type
			deviceConfigurer.getEncryptionType();

			// get output encrypted data format
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			deviceConfigurer.getOutputEncryptedFormat();
			outputEncryptedFormat = deviceConfigurer.outputEncryptedFormat;
		}

		// Configuration is applied before the mode command, in the same order as claim, and a
		// failed mode command reports 0 so the caller leaves reading stopped.
		deviceConfigurer.configureDevice();
		
		if(decodeData)
		{
			if(!deviceConfigurer.enterDecodeOpos())
				return 0;
		}
		else
		{		
			if(!deviceConfigurer.enterRawOpos())
				return 0;
		}
			
		return 1;
	}
}
