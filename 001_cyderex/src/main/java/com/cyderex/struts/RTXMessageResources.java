package com.cyderex.struts;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.localization.I18NBundle;

import java.util.Locale;
import java.util.Map;

import org.apache.struts.util.MessageResourcesFactory;
import org.apache.struts.util.PropertyMessageResources;

/**
 * The message bundle of the runtime and of the web application's Struts handlers: the messages of
 * the class path's ApplicationResources[_locale].properties, over which the messages that the
 * localization service sets from the database (keyed "locale.key", as the Struts keys are) win.
 */
public class RTXMessageResources extends PropertyMessageResources implements I18NBundle {

	private volatile Map storedMessages;

	public RTXMessageResources(MessageResourcesFactory factory, String config) {
		super(factory, config);
	}

	/** Registers this bundle in the application context, where the runtime looks it up. */
	public void setRuntimeManager(RTXManager manager) throws RTXException {
		manager.getApplicationContext().put(CONTEXT_KEY, this);
	}

	public void setMessages(Map messages) throws RTXException {
		storedMessages = messages;
		// the formats of getMessage(locale, key, args) hold the former texts
		synchronized (formats) {
			formats.clear();
		}
	}

	public String getMessage(Locale locale, String key) {
		Map messages = storedMessages;
		String message = messages != null ? (String) messages.get(messageKey(locale, key)) : null;
		return message != null ? message : super.getMessage(locale, key);
	}
}
