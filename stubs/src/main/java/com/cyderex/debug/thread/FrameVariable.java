/*
 * Stand-in for the maker's debug library (com.cyderex.debug), which no registry serves: a small
 * working replacement with the members the runtime calls.
 */
package com.cyderex.debug.thread;

import com.cyderex.debug.ModelURI;
import com.cyderex.debug.binding.DefaultValueHandler;
import com.cyderex.debug.binding.FixedBinding;
import com.cyderex.debug.binding.IBinding;
import com.cyderex.debug.binding.IVariable;
import com.cyderex.debug.binding.IVariableContents;
import com.cyderex.debug.binding.IVariableInfo;
import com.cyderex.debug.profile.GenericVariableType;

import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * An entry of a binding seen as a variable of a frame. Nothing is cached here: every call reads
 * the binding afresh, so the variable always shows the current value.
 */
final class FrameVariable implements IVariable {

	/** Classes of the values the debugger may set from text; numbers are made by their String constructor. */
	private static final List NUMBER_CLASSES = Arrays.asList(new Class[] { Integer.class, Long.class, Short.class,
			Byte.class, Double.class, Float.class, BigDecimal.class, BigInteger.class });

	private final FrameContext context;
	private final String id;
	private final String localId;
	private final IBinding binding;
	private final String entryId;

	FrameVariable(FrameContext context, String id, String localId, IBinding binding, String entryId) {
		this.context = context;
		this.id = id;
		this.localId = localId;
		this.binding = binding;
		this.entryId = entryId;
	}

	public String getId() {
		return id;
	}

	public String getLocalId() {
		return localId;
	}

	public String getLabel() {
		return binding.getLabel(entryId);
	}

	public IVariableInfo getInfo() {
		try {
			Object value = binding.read(entryId);
			if (value instanceof FixedBinding.Presented) {
				FixedBinding.Presented p = (FixedBinding.Presented) value;
				return new Info(p.type, p.value, p.extendedValue, false, p.structure != null);
			}
			DefaultValueHandler h = context.getValueHandlers().getHandler(value);
			return new Info(h.identifyType(value), h.readValue(value), h.readExtendedValue(value), isEditable(),
					h.isStructured());
		} catch (RuntimeException e) {
			return new Info(GenericVariableType.DEFAULT, "!!! Error: " + e.getMessage(),
					ExceptionUtils.getFullStackTrace(e), false, false);
		}
	}

	public ModelURI getBoundModel() {
		return binding.getModel(entryId);
	}

	public boolean isStructured() {
		return structure() != null;
	}

	public boolean isEditable() {
		try {
			Object value = binding.read(entryId);
			return binding.isWritable(entryId) && (value == null || value instanceof String
					|| value instanceof Boolean || value instanceof Character || NUMBER_CLASSES.contains(value.getClass()));
		} catch (RuntimeException e) {
			return false;
		}
	}

	public void setValue(String text) {
		if (!isEditable())
			throw new IllegalStateException("Variable " + id + " is not editable");
		binding.write(entryId, parse(text, binding.read(entryId)));
	}

	private static Object parse(String text, Object old) {
		if (old == null || old instanceof String)
			return text;
		if (old instanceof Boolean) {
			if (!"true".equalsIgnoreCase(text.trim()) && !"false".equalsIgnoreCase(text.trim()))
				throw new IllegalArgumentException("Not a boolean: " + text);
			return Boolean.valueOf(text.trim());
		}
		if (old instanceof Character) {
			if (text.length() != 1)
				throw new IllegalArgumentException("Not a single character: " + text);
			return new Character(text.charAt(0));
		}
		try {
			return old.getClass().getConstructor(new Class[] { String.class }).newInstance(new Object[] { text.trim() });
		} catch (InvocationTargetException e) {
			throw new IllegalArgumentException("Not a valid " + old.getClass().getName() + ": " + text);
		} catch (Exception e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	public boolean isOpen() {
		return context.isOpen(id) && structure() != null;
	}

	public void openContents() {
		context.open(id);
	}

	public IVariableContents getContents() {
		final IBinding structure = structure();
		if (structure == null)
			return null;
		return new IVariableContents() {

			public Collection getVariables() {
				List vars = new ArrayList();
				for (Iterator iter = structure.getLocalIds().iterator(); iter.hasNext();) {
					String childId = (String) iter.next();
					vars.add(context.newVariable(id, childId, structure, childId));
				}
				return vars;
			}

			public IVariable getLocalVariable(String childId) {
				if (structure.getLocalIds().contains(childId))
					return context.newVariable(id, childId, structure, childId);
				return context.staleVariable(FrameContext.childId(id, childId));
			}
		};
	}

	/** The binding of the value's entries, or null if the value has none (or cannot be read). */
	private IBinding structure() {
		IBinding structure = null;
		try {
			Object value = binding.read(entryId);
			if (value instanceof FixedBinding.Presented) {
				structure = ((FixedBinding.Presented) value).structure;
			} else {
				DefaultValueHandler h = context.getValueHandlers().getHandler(value);
				structure = h.isStructured() ? h.readStructure(value) : null;
			}
		} catch (RuntimeException e) {
			// shown as not structured
		}
		return context.sharedStructure(id, structure);
	}

	public String toString() {
		return id;
	}

	private static final class Info implements IVariableInfo {

		private final Object type;
		private final String value;
		private final String extendedValue;
		private final boolean editable;
		private final boolean structured;

		Info(Object type, String value, String extendedValue, boolean editable, boolean structured) {
			this.type = type;
			this.value = value;
			this.extendedValue = extendedValue;
			this.editable = editable;
			this.structured = structured;
		}

		public Object getType() {
			return type;
		}

		public String getValue() {
			return value;
		}

		public String getExtendedValue() {
			return extendedValue;
		}

		public boolean isEditable() {
			return editable;
		}

		public boolean isStructured() {
			return structured;
		}
	}
}
