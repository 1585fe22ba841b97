package com.cyderex.rtx.localization;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;

import java.util.Locale;

/**
 * An interface to allow localized messages to be retrieved and formatted at
 * runtime.
 */
public interface I18NBundle {

	/**
	 * Key under which the bundle is stored in the application context.
	 * DefaultLocalizationService.start looks it up there to refresh it.
	 */
	public static final String CONTEXT_KEY = "com.cyderex.rtx.localization.BUNDLE";

	/**
	 * Sets the run-time manager used by the bundle.
	 * 
	 * @param manager
	 *            the run-time manager
	 * @throws RTXException
	 *             if manager cannot be set.
	 */
	public void setRuntimeManager(RTXManager manager) throws RTXException;

	/**
	 * Reloads the messages of the bundle.
	 * 
	 * @throws RTXException
	 *             if the bundle cannot be refreshed.
	 */
	public void refreshBundle() throws RTXException;

	/**
	 * Gets the message from the bundle and formats it, if necessary, for the
	 * designated locale.
	 * 
	 * @param key
	 *            name of the message to retrieve
	 * @param parameters
	 *            optional values to insert into the message
	 * @param locale
	 *            locale of the message
	 * @return message formatted for the designated locale
	 */
	public String getMessage(String key, Object[] parameters, Locale locale);
}
