/*
 * Stand-in for the maker's debug library (com.cyderex.debug), which no registry serves: a small
 * working replacement with the members the runtime calls.
 */
package com.cyderex.debug.thread;

import com.cyderex.debug.ModelURI;
import com.cyderex.debug.profile.IThreadType;

import java.util.List;

/** A runtime thread followed by the debugger, with its stack of frames. */
public interface IManagedThread {

	String getId();

	IThreadType getType();

	ModelURI getBoundModel();

	String getName();

	/** The frames, outermost first. */
	List getStack();

	/** The depth of the current frame: the number of frames less one, -1 with no frame. */
	int getStackDepth();

	/** The innermost frame, or null. */
	IManagedFrame getCurrentFrame();
}
