/*
 * Stand-in for the maker's debug library (com.cyderex.debug), which no registry serves: a small
 * working replacement with the members the runtime calls.
 */
package com.cyderex.debug.protocol;

import com.cyderex.debug.ModelURI;
import com.cyderex.debug.profile.IThreadType;

/** Agent to client: a managed thread began. */
public final class BornThreadMessage extends ThreadMessage {

	private final IThreadType type;
	private final ModelURI model;
	private final String name;

	public BornThreadMessage(String threadId, IThreadType type, ModelURI model, String name) {
		super(threadId);
		this.type = type;
		this.model = model;
		this.name = name;
	}

	public IThreadType getType() {
		return type;
	}

	public ModelURI getModel() {
		return model;
	}

	public String getName() {
		return name;
	}

	void write(Wire w) {
		super.write(w);
		w.put(type).put(model).put(name);
	}
}
