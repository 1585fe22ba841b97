/*
 * Accepts a service and its descriptor element, but the constructor does nothing with either.
 */
package com.cyderex.rtx.events;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.Service;

import org.dom4j.Element;

public class DefaultEventsSupport implements EventsSupport {

	public DefaultEventsSupport(Service service, Element descr) throws RTXException {

	}

}
