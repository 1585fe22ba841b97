/*
 * Base for transactions: it logs through a log for the concrete class, puts the bracketed id
 * before each message, and uses the id as its string form.
 */
package com.cyderex.rtx.core;

import com.cyderex.rtx.RTXTransaction;
import com.cyderex.rtx.log.Log;
import com.cyderex.rtx.log.LogFactory;

public abstract class AbstractTransaction implements RTXTransaction
{
	protected Log log;
	protected String id;

	public AbstractTransaction(String id)
	{
		this.id = id;
		this.log = LogFactory.getLog(getClass());
	}

	protected void logDebug(String msg)
	{
		// Example: id "tx1" logs "[tx1] started".
		log.debug("[" + id + "] " + msg);
	}

	protected void logInfo(String msg)
	{
		log.info("[" + id + "] " + msg);
	}

	protected void logWarning(String msg)
	{
		log.warn("[" + id + "] " + msg);
	}

	protected void logError(String msg, Throwable exc)
	{
		log.error("[" + id + "] " + msg, exc);
	}
	
	public String toString()
	{
		return id;
	}
}
