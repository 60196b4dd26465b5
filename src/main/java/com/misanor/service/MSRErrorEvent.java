package com.misanor.service;

import jpos.events.ErrorEvent;

/**
 * An error event that, under track error reporting, carries the data event of the good tracks.
 */
public class MSRErrorEvent extends ErrorEvent {

	public MSRDataEvent dataEvt;

	public MSRErrorEvent(Object source, int errorCode, int errorCodeExtended, int errorLocus,
			int errorResponse) {
		super(source, errorCode, errorCodeExtended, errorLocus, errorResponse);
	}
}
