package com.misanor.service;

import jpos.JposException;
import jpos.config.JposEntry;
import jpos.loader.JposServiceInstance;
import jpos.loader.JposServiceInstanceFactory;

/**
 * Named as factoryClass in jpos.xml: the JavaPOS loader creates the service through it.
 */
public class MSRServiceInstanceFactory implements JposServiceInstanceFactory {

	public JposServiceInstance createInstance(String logicalName, JposEntry entry)
			throws JposException {
		return new MSRService(entry);
	}
}
