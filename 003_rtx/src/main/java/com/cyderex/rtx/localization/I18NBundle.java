package com.cyderex.rtx.localization;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;

import java.util.Locale;
import java.util.Map;

/**
 * Looks up messages by locale and key. The overload taking an Object[] also substitutes those
 * arguments into the message text.
 */
public interface I18NBundle {
    public static final String CONTEXT_KEY =  "com.cyderex.rtx.localization.BUNDLE";

    /**
     * Sets the runtime manager.
     *
     * @param manager
     * @throws RTXException
     */
    public void setRuntimeManager(RTXManager manager) throws RTXException;

    /**
     * Set the messages stored in the bundle.
     *
     * @param messages
     * @throws RTXException
     */
    public void setMessages(Map messages) throws RTXException;

    /**
     * Called for getting a locale specific message without parameters
     * substitution.
     *
     * @param locale
     * @param key
     */
    public String getMessage(Locale locale, String key);

    /**
     * Called for getting a locale specific message with parameters
     * substitution.
     *
     * @param locale
     * @param key
     * @param args
     */
    public String getMessage(Locale locale, String key, Object[] args);
}
