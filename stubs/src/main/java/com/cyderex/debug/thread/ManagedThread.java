/*
 * Stand-in for the maker's debug library (com.cyderex.debug), which no registry serves: a small
 * working replacement with the members the runtime calls.
 */
package com.cyderex.debug.thread;

import com.cyderex.debug.ModelURI;
import com.cyderex.debug.profile.IThreadType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** The state kept by ThreadTracker for one managed thread. */
final class ManagedThread implements IManagedThread {

	private static final AtomicInteger THREAD_IDS = new AtomicInteger();
	private static final AtomicInteger FRAME_IDS = new AtomicInteger();

	private final String id = "t" + THREAD_IDS.incrementAndGet();
	private final IThreadType type;
	private final ModelURI model;
	private final String name;
	private final List stack = new ArrayList();

	ManagedThread(IThreadType type, ModelURI model, String name) {
		this.type = type;
		this.model = model;
		this.name = name;
	}

	synchronized void push(FrameContext context, RunLocation location) {
		stack.add(new Frame("f" + FRAME_IDS.incrementAndGet(), stack.size(), context, location));
	}

	synchronized void step(RunLocation location) {
		Frame frame = (Frame) getCurrentFrame();
		if (frame == null)
			throw new IllegalStateException("No frame to step in");
		frame.location = location;
		frame.status++;
	}

	synchronized void pop() {
		if (stack.isEmpty())
			throw new IllegalStateException("No frame to pop");
		stack.remove(stack.size() - 1);
	}

	public String getId() {
		return id;
	}

	public IThreadType getType() {
		return type;
	}

	public ModelURI getBoundModel() {
		return model;
	}

	public String getName() {
		return name;
	}

	public synchronized List getStack() {
		return Collections.unmodifiableList(new ArrayList(stack));
	}

	public synchronized int getStackDepth() {
		return stack.size() - 1;
	}

	public synchronized IManagedFrame getCurrentFrame() {
		return stack.isEmpty() ? null : (IManagedFrame) stack.get(stack.size() - 1);
	}

	public synchronized String toString() {
		return "Thread " + id + " [" + name + "] " + stack;
	}

	private static final class Frame implements IManagedFrame {

		private final String id;
		private final int depth;
		private final FrameContext context;
		volatile RunLocation location;
		volatile int status;

		Frame(String id, int depth, FrameContext context, RunLocation location) {
			this.id = id;
			this.depth = depth;
			this.context = context;
			this.location = location;
		}

		public String getId() {
			return id;
		}

		public String getStatusId() {
			return id + "." + status;
		}

		public int getDepth() {
			return depth;
		}

		public RunLocation getLocation() {
			return location;
		}

		public FrameContext getContext() {
			return context;
		}

		public String toString() {
			return getStatusId() + "@" + location;
		}
	}
}
