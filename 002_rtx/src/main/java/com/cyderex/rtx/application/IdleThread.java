/*
 * Runs registered operations on one low-priority thread. Each pass sleeps for the interval, then
 * runs every active operation in order, and drops any that returns false or throws. Other threads
 * never touch the active list. They queue additions and removals in two pending lists, each
 * guarded by its own monitor, and the loop applies those after each pass: removals first, then
 * additions. The thread stops itself after a pass that leaves no active operations.
 */
package com.cyderex.rtx.application;

import com.cyderex.commons.base.ImmutablePair;
import com.cyderex.commons.base.SafeThreadLocal;
import com.cyderex.log.Log;
import com.cyderex.log.LogFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Generic thread that runs a list of idle operations at a fixed interval. As
 * long as {@linkplain IOperation#execute()} returns true the operation is kept
 * in the execution loop, otherwise it is unscheduled.
 * 
 * @see IOperation
 */
public class IdleThread extends Thread {
	public static final long DEFAULT_INTERVAL = 5000;
	private static final Log LOG = LogFactory.getLog(IdleThread.class);
	/**
	 * Volatile because setRun and isRunning are called from other threads while the loop reads the
	 * flag.
	 */
	private volatile boolean run;

	private long interval;
	private final List<ImmutablePair<Object, IOperation>> operations = new ArrayList<ImmutablePair<Object, IOperation>>();
	private final List<ImmutablePair<Object, IOperation>> newOperations = new ArrayList<ImmutablePair<Object, IOperation>>();
	private final List<ImmutablePair<Object, IOperation>> removedOperations = new ArrayList<ImmutablePair<Object, IOperation>>();

	public IdleThread(long checkInterval) {
		setName("IdleThread");
		run = true;
		this.interval = checkInterval;
		// Set low priority to the thread
		setPriority(Thread.MIN_PRIORITY);
	}

	public void run() {
		while (run) {
			try {
				// Sleeps before every pass, so a newly added operation waits at least one interval
				// before its first run.
				Thread.sleep(interval);

				// Run operations
				for (Iterator<ImmutablePair<Object, IOperation>> iterator = operations.iterator(); iterator
						.hasNext();) {
					ImmutablePair<Object, IOperation> op = iterator.next();

					boolean remove = false;
					try {
						remove = !op.second.execute();
					} catch (Exception e) {
						remove = true;
						LOG.error(
								"An error occurred executing the operation, thus it will be unscheduled",
								e);
					}

					if (remove) {
						iterator.remove();
					}
				}

				// Remove operations on current operation list
				synchronized (removedOperations) {
					if (!removedOperations.isEmpty()) {
						for (Iterator<ImmutablePair<Object, IOperation>> iterator = removedOperations
								.iterator(); iterator.hasNext();) {
							ImmutablePair<Object, IOperation> pair = iterator
									.next();

							for (Iterator<ImmutablePair<Object, IOperation>> operationIterator = operations
									.iterator(); operationIterator.hasNext();) {
								ImmutablePair<Object, IOperation> operationPair = operationIterator
										.next();

								// An entry is removed if it equals the request, or has the same
								// group object. For a request with no group, it is removed if it
								// has the same operation object.
								if (pair.equals(operationPair)) {
									operationIterator.remove();
								} else if (pair.first != null) {
									// A group id is provided.
									// All operations in the same group will be
									// removed.
									if (pair.first == operationPair.first) {
										operationIterator.remove();
									}
								} else if (pair.second != null) {
									// An operation is provided
									if (pair.second == operationPair.second) {
										operationIterator.remove();
									}
								}
							}

							iterator.remove();
						}
					}
				}

				// Add the pending operations to the current operation list
				synchronized (newOperations) {
					if (!newOperations.isEmpty()) {
						// Added after the removals are applied, so an operation that is
						// unscheduled and then scheduled again before the pass ends stays active.
						operations.addAll(newOperations);
						newOperations.clear();
					}
				}

				// If nothing was ever scheduled, the thread ends after its first interval.
				if (operations.isEmpty()) {
					// The thread is stopped as there are no operations left
					setRun(false);
				}
			} catch (InterruptedException e) {
				// An interrupt sent by setRun(false) arrives with run already false and ends the
				// loop quietly. Any other interrupt is logged and stops the thread.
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
	 * The interrupt wakes a sleeping thread at once instead of letting it wait out the interval.
	 */
	public void setRun(boolean running) {
		this.run = running;
		try {
			interrupt();
		} catch (Exception e) {
		}
	}

	public boolean isRunning() {
		if (run && isAlive() && !isInterrupted()) {
			return true;
		}

		return false;
	}

	/**
	 * Both arguments must be non-null. The pair joins the active list at the end of the next pass.
	 */
	public void scheduleOperation(Object operationGroup, IOperation operation) {
		if (operationGroup == null) {
			throw new IllegalArgumentException("Invalid null operation group");
		} else if (operation == null) {
			throw new IllegalArgumentException("Invalid null operation");
		}

		synchronized (newOperations) {
			newOperations.add(ImmutablePair.of(operationGroup, operation));
		}
	}

	/**
	 * Removes matching pending entries at once and queues the removal for the active list,
	 * matching by object identity.
	 */
	public void unscheduleOperation(IOperation operation) {
		synchronized (newOperations) {
			for (Iterator<ImmutablePair<Object, IOperation>> iterator = newOperations.iterator(); iterator.hasNext();) {
				if (iterator.next().second == operation) {
					iterator.remove();
				}
			}
		}

		synchronized (removedOperations) {
			removedOperations.add(ImmutablePair.of(null, operation));
		}
	}

	public void unscheduleOperations(Object operationGroup) {
		if (operationGroup == null) {
			throw new IllegalArgumentException("Invalid null operation group");
		}

		synchronized (newOperations) {
			for (Iterator<ImmutablePair<Object, IOperation>> iterator = newOperations.iterator(); iterator.hasNext();) {
				if (iterator.next().first == operationGroup) {
					iterator.remove();
				}
			}
		}

		synchronized (removedOperations) {
			removedOperations.add(ImmutablePair.of(operationGroup, null));
		}
	}

	public interface IOperation {
		/**
		 * Executes the operation
		 * 
		 * @return true if the operation must be rescheduled
		 */
		boolean execute();
	}
}
