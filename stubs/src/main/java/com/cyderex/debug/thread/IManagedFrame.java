/*
 * Stand-in for the maker's debug library (com.cyderex.debug), which no registry serves: a small
 * working replacement with the members the runtime calls.
 */
package com.cyderex.debug.thread;

/**
 * A frame of a managed thread. The id lasts from push to pop; the status id changes with every
 * step of the frame. Depth 0 is the outermost frame.
 */
public interface IManagedFrame {

	String getId();

	String getStatusId();

	int getDepth();

	RunLocation getLocation();

	FrameContext getContext();
}
