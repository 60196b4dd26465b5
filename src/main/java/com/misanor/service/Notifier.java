package com.misanor.service;

/**
 * Receives each data block that a ReadDataServer reads from the device.
 */
public interface Notifier {

	void dataArrived(int len, byte[] buf);
}
