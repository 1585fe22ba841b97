/*
 * Stand-in for the maker's debug library (com.cyderex.debug), which no registry serves: a small
 * working replacement with the members the runtime calls.
 */
package com.cyderex.debug.protocol;

import com.cyderex.debug.DebugException;
import com.cyderex.debug.IDebugMessage;
import com.cyderex.debug.profile.IDistinctStep;
import com.cyderex.debug.profile.ILocationStep;
import com.cyderex.debug.profile.ILocationStepGroup;
import com.cyderex.debug.profile.ILocationType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * The debug protocol: every message is one line of text, the message code (the class name
 * without "Message") and then its fields, separated by tabs (see {@link Wire} for the tokens).
 * Profile types (thread, location, variable types) travel by protocol code and are read back
 * through the registered profiles.
 */
public final class DebugProtocol {

	private static final int VERSION = 1;

	private DebugProtocol() {
	}

	public static int getVersion() {
		return VERSION;
	}

	/** The line for a message, without line end. */
	public static String encode(IDebugMessage message) throws DebugException {
		if (!(message instanceof Message))
			throw new DebugException("Not a protocol message: " + message);
		Wire w = new Wire();
		w.put(((Message) message).code());
		((Message) message).write(w);
		return w.line();
	}

	/** The message of a line; fails on an unknown code, a missing or extra field or an unknown type code. */
	public static IDebugMessage decode(String line) throws DebugException {
		Wire r = Wire.parse(line);
		String code = r.str();
		IDebugMessage m;
		if ("Start".equals(code))
			m = new StartMessage(r.num());
		else if ("Synchronize".equals(code))
			m = new SynchronizeMessage();
		else if ("SynchronizeDone".equals(code))
			m = new SynchronizeDoneMessage();
		else if ("Ping".equals(code))
			m = new PingMessage();
		else if ("Disconnect".equals(code))
			m = new DisconnectMessage(r.disconnectReason());
		else if ("Error".equals(code))
			m = new ErrorMessage(r.str(), r.bool(), r.bool());
		else if ("GetProperties".equals(code))
			m = new GetPropertiesMessage();
		else if ("ApplicationProperties".equals(code))
			m = new ApplicationPropertiesMessage(readProperties(r));
		else if ("AddBreakpoint".equals(code))
			m = new AddBreakpointMessage(new BreakpointPart(r.str(), readBreakLocation(r)));
		else if ("RemoveBreakpoint".equals(code))
			m = new RemoveBreakpointMessage(r.str());
		else if ("SuspendThread".equals(code))
			m = new SuspendThreadMessage(r.str());
		else if ("ResumeThread".equals(code))
			m = new ResumeThreadMessage(r.str());
		else if ("StepIn".equals(code))
			m = new StepInMessage(r.str(), r.str());
		else if ("StepOver".equals(code))
			m = new StepOverMessage(r.str(), r.str());
		else if ("StepOut".equals(code))
			m = new StepOutMessage(r.str(), r.str());
		else if ("GetVariables".equals(code))
			m = new GetVariablesMessage(r.str(), r.str(), r.str());
		else if ("SetVariable".equals(code))
			m = new SetVariableMessage(r.str(), r.str(), r.str(), r.str());
		else if ("BornThread".equals(code))
			m = new BornThreadMessage(r.str(), r.threadType(), r.model(), r.str());
		else if ("DiedThread".equals(code))
			m = new DiedThreadMessage(r.str());
		else if ("ChangedThread".equals(code))
			m = new ChangedThreadMessage(r.str(), r.changeReason(), r.str(), readFrames(r));
		else if ("Variables".equals(code))
			m = new VariablesMessage(r.str(), r.str(), r.str(), readVariables(r));
		else if ("VariablesDelta".equals(code))
			m = new VariablesDeltaMessage(r.str(), r.str(), r.str(), readDeltas(r));
		else
			throw new DebugException("Unknown message code: " + code);
		r.end();
		return m;
	}

	private static List readProperties(Wire r) throws DebugException {
		int n = r.size();
		List parts = n < 0 ? null : new ArrayList(n);
		for (int i = 0; i < n; i++)
			parts.add(new PropertyPart(r.str(), r.str()));
		return parts;
	}

	private static BreakLocationPart readBreakLocation(Wire r) throws DebugException {
		ILocationType type = r.locationType();
		String item = r.str();
		String groupCode = r.str();
		String stepCode = r.str();
		ILocationStepGroup group = null;
		ILocationStep step = null;
		if (groupCode != null)
			group = (ILocationStepGroup) byCode(type != null ? type.getStepGroups() : null, groupCode, true);
		if (stepCode != null)
			step = (ILocationStep) byCode(type != null ? type.getSteps() : null, stepCode, false);
		return new BreakLocationPart(type, item, group, step);
	}

	private static Object byCode(Collection elements, String code, boolean group) throws DebugException {
		if (elements == null)
			throw new DebugException("No location type for step code: " + code);
		for (Iterator iter = elements.iterator(); iter.hasNext();) {
			Object e = iter.next();
			String c = group ? ((ILocationStepGroup) e).getProtocolCode() : ((ILocationStep) e).getProtocolCode();
			if (code.equals(c))
				return e;
		}
		throw new DebugException("Unknown step" + (group ? " group" : "") + " code: " + code);
	}

	private static List readFrames(Wire r) throws DebugException {
		int n = r.size();
		List parts = n < 0 ? null : new ArrayList(n);
		for (int i = 0; i < n; i++) {
			String id = r.str();
			String previousId = r.str();
			String name = r.str();
			LocationPart location = r.bool() ? readLocation(r) : null;
			parts.add(new FramePart(id, previousId, location, name));
		}
		return parts;
	}

	private static LocationPart readLocation(Wire r) throws DebugException {
		ILocationType type = r.locationType();
		String item = r.str();
		String stepCode = r.str();
		if (stepCode != null && stepCode.startsWith("#")) {
			try {
				return new LocationPart(type, item, new LocationPart.NumberedStep(Integer.parseInt(stepCode.substring(1))));
			} catch (NumberFormatException e) {
				throw new DebugException("Bad step number: " + stepCode);
			}
		}
		ILocationStep step = (ILocationStep) byCode(type != null ? type.getSteps() : null, String.valueOf(stepCode), false);
		if (!(step instanceof IDistinctStep))
			throw new DebugException("Not a distinct step: " + stepCode);
		return new LocationPart(type, item, (IDistinctStep) step);
	}

	private static List readVariables(Wire r) throws DebugException {
		int n = r.size();
		List parts = n < 0 ? null : new ArrayList(n);
		for (int i = 0; i < n; i++)
			parts.add(new VariablePart(r.str(), r.str(), r.model(), r.variableType(), r.str(), r.str(), r.bool(), r.bool()));
		return parts;
	}

	private static List readDeltas(Wire r) throws DebugException {
		int n = r.size();
		List parts = n < 0 ? null : new ArrayList(n);
		for (int i = 0; i < n; i++) {
			String kind = r.str();
			if ("born".equals(kind))
				parts.add(new BornVariablePart(r.str(), r.str(), r.model(), r.variableType(), r.str(), r.str(), r.bool(),
						r.bool(), readDeltas(r)));
			else if ("changed".equals(kind))
				parts.add(new ChangedVariablePart(r.str(), r.variableType(), r.str(), r.str(), r.bool(), r.bool(),
						readDeltas(r)));
			else if ("died".equals(kind))
				parts.add(new DiedVariablePart(r.str()));
			else
				throw new DebugException("Unknown variable delta: " + kind);
		}
		return parts;
	}
}
