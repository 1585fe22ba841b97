/*
 * Checks, through the shared started runtime of rtxapp, that the condition "big" of page1 depends
 * on the page context: each case computes the page over fresh contexts holding an amount, then
 * evaluates the condition on those same contexts.
 */
package com.cyderex.rtx.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyderex.rtx.RTXPageService;
import com.cyderex.rtx.application.TestApplication;

import java.util.Map;

import org.junit.Test;

/**
 * A Groovy condition of a page, compiled through the script helper, is evaluated when the page is
 * computed.
 */
public class PageConditionTest {

	@Test
	public void theConditionScriptDecidesOnThePageContext() throws Exception {
		RTXPageService page = TestApplication.rtx().getPageService("page1");
		assertTrue(isBig(page, 42));
		assertFalse(isBig(page, 3));
	}

	private static boolean isBig(RTXPageService page, int amount) throws Exception {
		Map pageContext = ContextFactory.createNewLocalContext();
		Map sessionContext = ContextFactory.createNewSessionContext();
		pageContext.put("amount", Integer.valueOf(amount));
		// The condition is evaluated after the computation, against the contexts it has just
		// filled; 42 is expected to count as big and 3 not.
		page.computePage(pageContext, sessionContext);
		return page.evaluateCondition("big", null, pageContext, sessionContext);
	}
}
