/*
 * Stand-in for the maker's debug library (com.cyderex.debug), which no registry serves: a small
 * working replacement with the members the runtime calls.
 */
package com.cyderex.debug.protocol;

import com.cyderex.debug.DebugException;
import com.cyderex.debug.ModelURI;
import com.cyderex.debug.profile.DebugProfiles;
import com.cyderex.debug.profile.DisconnectReason;
import com.cyderex.debug.profile.ILocationType;
import com.cyderex.debug.profile.IThreadType;
import com.cyderex.debug.profile.IVariableType;
import com.cyderex.debug.profile.ThreadChangeReason;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The tokens of one message line, written or read in order. Tokens are separated by a tab;
 * within a token a backslash, tab, line feed and carriage return are written as \\, \t, \n and \r;
 * a null is the token \0. A boolean is "1" or "0", a number is decimal, a list is its size (-1 for
 * null) followed by its elements, a profile type is its protocol code, a reason is its name.
 */
final class Wire {

	private static final String NULL = "\\0";

	private final List tokens;
	private int pos;

	Wire() {
		this.tokens = new ArrayList();
	}

	private Wire(List tokens) {
		this.tokens = tokens;
	}

	// Writing

	Wire put(String s) {
		tokens.add(s == null ? NULL : escape(s));
		return this;
	}

	Wire put(boolean b) {
		return put(b ? "1" : "0");
	}

	Wire put(int n) {
		return put(Integer.toString(n));
	}

	Wire put(ModelURI model) {
		put(model != null ? model.getScheme() : null);
		return model != null ? put(model.getId()) : this;
	}

	Wire put(IThreadType type) {
		return put(type != null ? type.getProtocolCode() : null);
	}

	Wire put(ILocationType type) {
		return put(type != null ? type.getProtocolCode() : null);
	}

	Wire put(IVariableType type) {
		return put(type != null ? type.getProtocolCode() : null);
	}

	Wire put(Enum reason) {
		return put(reason != null ? reason.name() : null);
	}

	/** A list of parts: its size, then each part. */
	Wire put(List parts) {
		put(parts != null ? parts.size() : -1);
		if (parts != null)
			for (Iterator iter = parts.iterator(); iter.hasNext();)
				((Part) iter.next()).write(this);
		return this;
	}

	String line() {
		StringBuffer line = new StringBuffer();
		for (Iterator iter = tokens.iterator(); iter.hasNext();)
			line.append(iter.next()).append(iter.hasNext() ? "\t" : "");
		return line.toString();
	}

	private static String escape(String s) {
		StringBuffer b = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '\\': b.append("\\\\"); break;
			case '\t': b.append("\\t"); break;
			case '\n': b.append("\\n"); break;
			case '\r': b.append("\\r"); break;
			default: b.append(c);
			}
		}
		return b.toString();
	}

	// Reading

	static Wire parse(String line) {
		List tokens = new ArrayList();
		int start = 0;
		for (int tab; (tab = line.indexOf('\t', start)) >= 0; start = tab + 1)
			tokens.add(line.substring(start, tab));
		tokens.add(line.substring(start));
		return new Wire(tokens);
	}

	String str() throws DebugException {
		if (pos >= tokens.size())
			throw new DebugException("Message too short: " + line());
		String token = (String) tokens.get(pos++);
		if (NULL.equals(token))
			return null;
		StringBuffer b = new StringBuffer(token.length());
		for (int i = 0; i < token.length(); i++) {
			char c = token.charAt(i);
			if (c != '\\') {
				b.append(c);
				continue;
			}
			char e = ++i < token.length() ? token.charAt(i) : ' ';
			if (e == '\\') b.append('\\');
			else if (e == 't') b.append('\t');
			else if (e == 'n') b.append('\n');
			else if (e == 'r') b.append('\r');
			else throw new DebugException("Bad escape in token " + (pos - 1) + ": " + token);
		}
		return b.toString();
	}

	boolean bool() throws DebugException {
		String s = str();
		if (!"1".equals(s) && !"0".equals(s))
			throw new DebugException("Not a boolean: " + s);
		return "1".equals(s);
	}

	int num() throws DebugException {
		String s = str();
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			throw new DebugException("Not a number: " + s);
		}
	}

	ModelURI model() throws DebugException {
		String scheme = str();
		return scheme != null ? new ModelURI(scheme, str()) : null;
	}

	IThreadType threadType() throws DebugException {
		String code = str();
		return code != null ? (IThreadType) known(DebugProfiles.getThreadType(code), code) : null;
	}

	ILocationType locationType() throws DebugException {
		String code = str();
		return code != null ? (ILocationType) known(DebugProfiles.getLocationType(code), code) : null;
	}

	IVariableType variableType() throws DebugException {
		String code = str();
		return code != null ? (IVariableType) known(DebugProfiles.getVariableType(code), code) : null;
	}

	ThreadChangeReason changeReason() throws DebugException {
		String name = str();
		try {
			return name != null ? ThreadChangeReason.valueOf(name) : null;
		} catch (IllegalArgumentException e) {
			throw new DebugException("Unknown thread change reason: " + name);
		}
	}

	DisconnectReason disconnectReason() throws DebugException {
		String name = str();
		try {
			return name != null ? DisconnectReason.valueOf(name) : null;
		} catch (IllegalArgumentException e) {
			throw new DebugException("Unknown disconnect reason: " + name);
		}
	}

	/** The size of a list that follows, -1 for null. */
	int size() throws DebugException {
		int n = num();
		if (n < -1 || n > tokens.size() - pos)
			throw new DebugException("Bad list size: " + n);
		return n;
	}

	/** Fails unless every token was read. */
	void end() throws DebugException {
		if (pos != tokens.size())
			throw new DebugException("Message too long: " + line());
	}

	private static Object known(Object type, String code) throws DebugException {
		if (type == null)
			throw new DebugException("Unknown protocol code: " + code);
		return type;
	}
}
