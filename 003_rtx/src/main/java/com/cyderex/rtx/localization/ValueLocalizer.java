package com.cyderex.rtx.localization;

import com.cyderex.rtx.RTXException;

import java.util.Locale;

/**
 * Localizes and delocalizes values. This class must be implementd in order to
 * support new type localization.
 */
public interface ValueLocalizer {

	/**
	 * Localize value.
	 * @param value The value to format.
	 * @param locale The locale.
	 * @param pattern The pattern.
	 * @return The localized value.
	 * @throws RTXException Thrown on errors.
	 */
	public String localize(String value, Locale locale, String pattern)
			throws RTXException;

	/**
	 * Delocalize value.
	 * @param value The value to format.
	 * @param locale The locale.
	 * @param pattern The pattern.
	 * @return The delocalized value.
	 * @throws RTXException Thrown on errors.
	 */
	public Object delocalize(String value, Locale locale, String pattern)
			throws RTXException;
}
