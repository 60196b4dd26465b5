/*
 * Background thread that waits for one block of data from the connector and hands it to the
 * Notifier, then ends. setConnector must precede startServer, which starts the thread at most once
 * per instance; closeServer clears isStarted and keeps interrupting reads and writes until the
 * thread has finished.
 */
package com.misanor.service;

import com.misanor.connector.JNIConnector;

public class ReadDataServer extends Thread {

	private Notifier notifier;
	private JNIConnector connector;
	private static int MAXTIME = 3600 * 1000 * 24;
	private static int MAXBUF = 1024;
	private volatile boolean isStarted = false;

	public void setConnector(JNIConnector cnn) {
		connector = cnn;
	}

	public void setNotifier(Notifier ntf) {
		notifier = ntf;
	}

	public void startServer() throws IllegalThreadStateException {
		if (isStarted) {
			return;
		}

		try {
			connector.interrupt(JNIConnector.RD);
			isStarted = true;
			start();
		} catch (IllegalThreadStateException ex) {
			throw ex;
		}
	}

	public void closeServer() {
		isStarted = false;
		try {
			Thread.sleep(100); // Let sub-thread to notify the main thread
			while (isAlive()) {
				connector.interrupt(JNIConnector.RD);
				connector.interrupt(JNIConnector.WR);
				join(10);
			}
		} catch (InterruptedException | NullPointerException e) {
		}

	}

	public boolean isRunning() {
		return (isStarted & isAlive());
	}

	@Override
	public void run() {
		byte[] buf = new byte[MAXBUF];
		int retlen = 0;

		// A read of 0 bytes is retried every 200 ms while isStarted holds.
		while ((retlen = connector.read(buf, MAXTIME)) == 0 && isStarted) {
			try {
				Thread.sleep(200);
			} catch (Exception e) {
			}
			if (!isStarted) {
				break;
			}
		}

		if (JNIConnector.INTERRUPTED == retlen || !isStarted) {
			return;
		}

		// A one-byte reply of 0x15 is not passed on; any other positive length reaches the
		// notifier.
		if (retlen == 1 && buf[0] == 0x15) {
			return;
		} else {
			if (notifier != null) {
				notifier.dataArrived(retlen, buf);
			}
		}
	}
}
