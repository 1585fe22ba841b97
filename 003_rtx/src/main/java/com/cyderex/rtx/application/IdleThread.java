package com.cyderex.rtx.application;

import com.cyderex.commons.lang.SafeThreadLocal;
import com.cyderex.rtx.Pair;
import com.cyderex.rtx.log.Log;
import com.cyderex.rtx.log.LogFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Low-priority thread that runs its scheduled operations in order, once every interval
 * milliseconds.
 */
public class IdleThread extends Thread {
	public static final long DEFAULT_INTERVAL = 5000L;
	private static final Log LOG = LogFactory.getLog(IdleThread.class);

	private volatile boolean run;
	private long interval;
	private final List operations = new ArrayList();
	private final List newOperations = new ArrayList();
	private final List removedOperations = new ArrayList();

	public IdleThread(long checkInterval) {
		setName("IdleThread");
		run = true;
		interval = checkInterval;
		setPriority(Thread.MIN_PRIORITY);
	}

	/**
	 * Executes the scheduled operations at every interval, unscheduling those
	 * that fail or return <tt>false</tt>, then applies pending removals and
	 * additions. Stops when no operation is left.
	 */
	public void run() {
		// Additions and removals from other threads are queued and applied only between passes.
		// The operations list is therefore touched only by this thread.
		for (; run;) {
			try {
				sleep(interval);

				for (Iterator iterator = operations.iterator(); iterator.hasNext();) {
					Pair pair = (Pair)iterator.next();
					boolean remove = false;
					try {
						// An operation that returns false or throws is dropped from the schedule.
						remove = !((IOperation)pair.second).execute();
					} catch (Exception e) {
						remove = true;
						LOG.error("An error occurred executing the operation, thus it will be unscheduled", e);
					}
					if (remove) {
						iterator.remove();
					}
				}

				synchronized (removedOperations) {
					if (!removedOperations.isEmpty()) {
						for (Iterator iterator = removedOperations.iterator(); iterator.hasNext();) {
							Pair pair = (Pair)iterator.next();
							// A removal request matches an operation by equal pair, by the same
							// group instance, or by the same operation instance.
							for (Iterator iterator2 = operations.iterator(); iterator2.hasNext();) {
								Pair pair2 = (Pair)iterator2.next();
								if (pair.equals(pair2)) {
									iterator2.remove();
								} else if (pair.first != null) {
									if (pair.first == pair2.first) {
										iterator2.remove();
									}
								} else if (pair.second != null) {
									if (pair.second == pair2.second) {
										iterator2.remove();
									}
								}
							}
							iterator.remove();
						}
					}
				}
				synchronized (newOperations) {
					if (!newOperations.isEmpty()) {
						operations.addAll(newOperations);
						newOperations.clear();
					}
				}

				// With nothing left the loop ends; operations scheduled afterwards are not run by
				// this thread.
				if (operations.isEmpty()) {
					setRun(false);
				}
			} catch (InterruptedException e) {
				// An interrupt caused by setRun(false) ends the loop silently. Any other interrupt
				// is logged and also ends it.
				if (run) {
					LOG.error("Idle thread has been interrupted", e);
					run = false;
				}
			} catch (Exception e) {
				LOG.error("An error occurred executing idle operations", e);
			}
		}
		
		SafeThreadLocal.cleanupCurrentThread();
	}

	/**
	 * Sets the status of the idle thread.
	 * 
	 * @param status
	 *            New idle thread status.
	 */
	public void setRun(boolean status) {
		run = status;
		try {
			// Wakes the thread from its sleep so the new status takes effect without waiting for
			// the interval.
			interrupt();
		} catch (Exception e) {
		}
	}

	/**
	 * Returns the status of the idle thread, that is <tt>false</tt> if it is
	 * not alive or it has been interrupted or it has been explicitly stopped.
	 * 
	 * @return Idle thread status, that is <tt>false</tt> if it is not alive or
	 *         it has been interrupted or it has been explicitly stopped.
	 */
	public boolean isRunning() {
		if (!run || !isAlive() || isInterrupted()) {
			return false;
		}
		return true;
	}

	/**
	 * Only queued here; the operation first runs on the pass after the current one ends.
	 */
	public void scheduleOperation(Object operationGroup, IOperation operation) {
		if (operationGroup == null) {
			throw new IllegalArgumentException("Invalid null operation group");
		} else if (operation == null) {
			throw new IllegalArgumentException("Invalid null operation");
		}
		synchronized (newOperations) {
			newOperations.add(new Pair(operationGroup, operation));
		}
	}

	public void unscheduleOperation(IOperation operation) {
		synchronized (newOperations) {
			for (Iterator iterator = newOperations.iterator(); iterator.hasNext();) {
				if (((Pair)iterator.next()).second == operation) {
					iterator.remove();
				}
			}
		}
		synchronized (removedOperations) {
			removedOperations.add(new Pair(null, operation));
		}
	}

	public void unscheduleOperations(Object operationGroup) {
		if (operationGroup == null) {
			throw new IllegalArgumentException("Invalid null operation group");
		}
		synchronized (newOperations) {
			for (Iterator iterator = newOperations.iterator(); iterator.hasNext();) {
				if (((Pair)iterator.next()).first == operationGroup) {
					iterator.remove();
				}
			}
		}
		synchronized (removedOperations) {
			removedOperations.add(new Pair(operationGroup, null));
		}
	}

	public interface IOperation {
		boolean execute();
	}
}
