/*
 * Builds its own application instead of the shared one, so that the debug agent is fetched while
 * the debug property is set and the whole runtime can be stopped at the end. A client breaks on
 * page1's execute step, a daemon thread computes the page, and the test waits for the suspension,
 * reads the amount in the top frame, then resumes and waits for the computation to finish.
 */
package com.cyderex.rtx.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.cyderex.debug.client.DebugClient;
import com.cyderex.debug.protocol.ChangedThreadMessage;
import com.cyderex.debug.protocol.FramePart;
import com.cyderex.debug.protocol.VariablePart;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXPageService;
import com.cyderex.rtx.application.RTXApplication;
import com.cyderex.rtx.application.TestApplication;
import com.cyderex.rtx.core.ContextFactory;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * A debugger on the agent's socket stops a page computation at a breakpoint, reads the page
 * context and lets the computation go on.
 */
public class DebugAgentTest {

	/**
	 * Milliseconds; bounds each client wait and the final wait for the computation.
	 */
	private static final long TIMEOUT = 10000;

	@Test
	public void aBreakpointOnAPageSuspendsItsComputationUntilResumed() throws Exception {
		RTXApplication application = TestApplication.lookup(TestApplication.directory());
		RTXManager rtx = application.getRuntimeManager();
		RTXDebugAgent agent;
		// The property is set only around getDebugAgent and cleared in finally, so later code in
		// the same JVM never sees it.
		System.setProperty("com.cyderex.rtx.debug", "true");
		try {
			agent = rtx.getDebugAgent();
		} finally {
			System.clearProperty("com.cyderex.rtx.debug");
		}
		application.start();
		DebugClient client = null;
		try {
			agent.start(-1);
			client = new DebugClient("localhost", agent.getSocketPortNumber(), WebDebugAdapter.getProfile());
			client.addBreakpoint("bp1", LocationType.PAGE, "page1", LocationStep.EXECUTE);
			client.start(TIMEOUT);

			final RTXPageService page = rtx.getPageService("page1");
			final Map pageContext = ContextFactory.createNewLocalContext();
			pageContext.put("amount", Integer.valueOf(42));
			FutureTask computation = new FutureTask(new Callable() {
				public Object call() throws Exception {
					page.computePage(pageContext, ContextFactory.createNewSessionContext());
					return null;
				}
			});
			// The page runs on its own thread because the breakpoint blocks it; as a daemon, a
			// thread left stuck by a failed test does not keep the JVM alive.
			Thread thread = new Thread(computation, "page1");
			thread.setDaemon(true);
			thread.start();

			ChangedThreadMessage suspended = client.awaitSuspended(TIMEOUT);
			assertEquals("bp1", suspended.getBreakpointId());
			String frameId = ((FramePart) suspended.getStack().get(0)).getId();
			List variables = client.getVariables(suspended.getThreadId(), frameId, "lctx:ctx", TIMEOUT);
			assertEquals("42", valueOf(variables, "amount"));
			// While suspended the computation is not done; after resume, get waits up to TIMEOUT
			// and rethrows any failure of the computation.
			assertFalse(computation.isDone());
			client.resume(suspended.getThreadId());
			computation.get(TIMEOUT, TimeUnit.MILLISECONDS);
		} finally {
			// the agent stops first and frees a thread still stopped: a client leaving first would
			// race the agent's own stop on the end of its connection
			agent.stop();
			if (client != null) {
				client.disconnect();
			}
			application.stop();
		}
	}

	/**
	 * Returns the named variable's value, or a text naming what was found, so a failing
	 * assertEquals shows the variables.
	 */
	private static String valueOf(List variables, String name) {
		for (Iterator iter = variables.iterator(); iter.hasNext();) {
			VariablePart variable = (VariablePart) iter.next();
			if (name.equals(variable.getName())) {
				return variable.getValue();
			}
		}
		return "no variable " + name + " in " + variables;
	}
}
