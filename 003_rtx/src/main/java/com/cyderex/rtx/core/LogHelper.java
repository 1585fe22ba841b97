/*
 * Static logging helpers used by services. They hold a threshold read once from configuration, and
 * they unwind exception chains so that chained SQL errors reach the service's error log. They also
 * format debug and trace values only when that level is on, build a thread-based prefix from the
 * session, module context and service stack, and render values to a bounded length. The threshold
 * is static state, so init must run before getLogExecutionTimeThreshold reports a configured
 * value; until then it returns -1. Each logging method writes to the log of the RTXService passed
 * in.
 */
package com.cyderex.rtx.core;

import com.cyderex.rtx.RTXService;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.hibernate.AssertionFailure;
import org.hibernate.HibernateException;

public class LogHelper {

	/**
	 * Stays -1 until init runs, and init passes -1 as the default when it reads the property.
	 */
	private static long logExecutionTimeThreshold = -1;

	/**
	 * Initializes log helper.
	 * 
	 * @param configuration configuration
	 */
	public static void init(RuntimeConfiguration configuration) {
		logExecutionTimeThreshold = configuration.getLongProperty("logExecutionTimeThreshold", -1);
	}

	/**
	 * Returns log execution time threshold.
	 * 
	 * @return log execution time threshold
	 */
	public static long getLogExecutionTimeThreshold() {
		return logExecutionTimeThreshold;
	}

	/**
	 * Logs nested exception.
	 * 
	 * @param t
	 *            throwable
	 */
	public static void logNestedException(Throwable t, RTXService service) {
		// Tracks visited throwables so that a cause chain which loops back on itself ends instead
		// of looping forever.
		final Set excs = new HashSet();
		while (t != null && !excs.contains(t)) {
			excs.add(t);
			if (t instanceof SQLException) {
				logSQLException((SQLException) t, service);
			} else if (t instanceof HibernateException || t instanceof AssertionFailure) {
				logHibernateException((RuntimeException) t, service);
			}
			// Moves to the next cause through commons-lang's cause lookup rather than calling
			// getCause directly.
			t = ExceptionUtils.getCause(t);
		}
	}

	/**
	 * Logs sql exception.
	 * 
	 * @param t
	 *            throwable
	 */
	private static void logSQLException(SQLException t, RTXService service) {
		final Set excs = new HashSet();
		// Starts at the first chained exception, so only the entries linked by getNextException go
		// to the error log, not the exception passed in. The set stops a chain that repeats an
		// entry.
		t = t.getNextException();
		while (t != null && !excs.contains(t)) {
			excs.add(t);
			service.logError("", t);
			t = t.getNextException();
		}
	}

	/**
	 * Logs hibernate exception.
	 * 
	 * @param t
	 *            throwable
	 */
	private static void logHibernateException(RuntimeException t, RTXService service) {
		// getThrowables returns the whole cause chain starting with t, so each SQLException nested
		// under the Hibernate error has its next-exception chain logged.
		final Throwable[] throwables = ExceptionUtils.getThrowables(t);
		for (int i = 0; i < throwables.length; i++) {
			if (throwables[i] instanceof SQLException) {
				logSQLException((SQLException) throwables[i], service);
			}
		}
	}

	/**
	 * Logs debug object.
	 * 
	 * @param msg
	 *            message
	 * @param obj
	 *            object
	 * @param service service
	 */
	public static void logDebug(String msg, Object obj, RTXService service) {
		// The value is rendered only when debug is enabled, so costly toString or XML
		// serialisation is skipped otherwise. Any exception while rendering or logging is
		// swallowed and does not reach the caller.
		if (service.getLog().isDebugEnabled()) {
			try {
				String value = null;
				if (obj == null) {
					value = "null";
				} else if (obj.getClass().isArray()) {
					// Arrays, primitive ones included, print their elements, for example {1,2,3},
					// instead of the identity-based default text.
					value = ArrayUtils.toString(obj);
				} else if (obj instanceof org.dom4j.Document) {
					value = ((org.dom4j.Document) obj).asXML();
				} else if (obj instanceof org.dom4j.Element) {
					value = ((org.dom4j.Element) obj).asXML();
				} else {
					value = obj.toString();
				}
				// A null msg becomes an empty prefix, so the value is logged alone.
				service.logDebug(StringUtils.defaultString(msg) + value);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Logs trace object.
	 * 
	 * @param msg
	 *            message
	 * @param obj
	 *            object
	 * @param service service
	 */
	public static void logTrace(String msg, Object obj, RTXService service) {
		// Same rendering as logDebug, but gated on the trace level and sent to the trace log.
		if (service.getLog().isTraceEnabled()) {
			try {
				String value = null;
				if (obj == null) {
					value = "null";
				} else if (obj.getClass().isArray()) {
					value = ArrayUtils.toString(obj);
				} else if (obj instanceof org.dom4j.Document) {
					value = ((org.dom4j.Document) obj).asXML();
				} else if (obj instanceof org.dom4j.Element) {
					value = ((org.dom4j.Element) obj).asXML();
				} else {
					value = obj.toString();
				}
				service.logTrace(StringUtils.defaultString(msg) + value);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Returns log qualifier.
	 * 
	 * @return log qualifier
	 */
	public static String getQualifier() {
		// Builds a prefix such as [s1][ctx][svcA][svcB]. It holds the session id (empty brackets
		// when there is none), then the module context value when present, then one bracketed
		// entry per service on the thread's stack. Any failure yields an empty string.
		try {
			final ModuleContext mc = (ModuleContext) ThreadLocalContext.getValue("mc");
			final List tokens = new ArrayList();
			tokens.add(new StringBuffer("[").append(StringUtils.defaultIfEmpty(ThreadLocalContext.getSessionId(), "")).append("]")
				.toString());
			if (mc != null && !mc.isEmpty()) {
				tokens.add(new StringBuffer("[").append(mc.getContextValue(".")).append("]").toString());
			}
			String[] serviceStack = ThreadLocalContext.getServiceStack();
			for (int i = 0; i < serviceStack.length; i++) {
				tokens.add(new StringBuffer("[").append(serviceStack[i]).append("]").toString());
			}
			return StringUtils.join(tokens, "");
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Computes a log message for a specific value with length fixed to
	 * abbreviateLength characters.
	 * 
	 * @param value
	 *            value for computing the message
	 * @param abbreviateLength
	 *            maximum length of the final message
	 * 
	 * @return the final message
	 */
	public static final String computeLogMessage(Object value, int abbreviateLength) {
		String str = null;
		// Only as many elements are turned into strings as are needed to pass abbreviateLength.
		// For example, values abc, defg, hi with length 5 stop after defg (running lengths 3 then
		// 7), join to "abc, defg", abbreviate to ab... and end up as [ab...].
		if (value instanceof Object[]) {
			final List list = new ArrayList();
			final Object[] values = (Object[]) value;
			int length = 0;
			for (int i = 0; i < values.length && length < abbreviateLength; i++) {
				final Object v = values[i];
				final String s = ObjectUtils.toString(v);
				length += s.length();
				list.add(s);
			}
			str = StringUtils.join(list, ", ");
		} else if (value instanceof Collection) {
			final List list = new ArrayList();
			final Collection values = (Collection) value;
			int length = 0;
			for (Iterator i = values.iterator(); i.hasNext() && length < abbreviateLength;) {
				final Object v = i.next();
				final String s = ObjectUtils.toString(v);
				length += s.length();
				list.add(s);
			}
			str = StringUtils.join(list, ", ");
		}
		// The brackets are added after abbreviation, so list results can be two characters longer
		// than abbreviateLength. Commons-lang abbreviate throws for widths below 4 when the text
		// is longer than the width.
		if (str != null) {
			str = StringUtils.abbreviate(str, abbreviateLength);
			str = new StringBuffer("[").append(str).append("]").toString();
		} else {
			// Every other value, primitive arrays included, uses its toString, and null gives an
			// empty string.
			str = StringUtils.abbreviate(ObjectUtils.toString(value), abbreviateLength);
		}
		return str;
	}

}
