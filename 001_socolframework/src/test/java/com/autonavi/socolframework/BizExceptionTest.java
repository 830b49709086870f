/*
 * Checks three things: placeholders in exception messages are filled in order, only the
 * constructor that takes the Throwable first keeps a cause, and missing or extra arguments leave
 * the format as written.
 */
package com.autonavi.socolframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class BizExceptionTest {

	@Test
	public void messagesAreFormattedAndOnlyTheThrowableFirstOverloadKeepsTheCause() {
		IllegalStateException cause = new IllegalStateException("boom");

		BizException checked = new BizException(cause, "order {} failed at step {}", 42, "pay");
		assertEquals("order 42 failed at step pay", checked.getMessage());
		assertSame(cause, checked.getCause());

		// The Throwable is passed as a format argument, so String.valueOf turns it into message
		// text and no cause is set.
		BizRuntimeException unchecked = new BizRuntimeException("failed: {}", cause);
		assertEquals("failed: java.lang.IllegalStateException: boom", unchecked.getMessage());
		assertNull(unchecked.getCause());

		assertEquals("userId is incomplete.", new IncompleteArgumentException("userId").getMessage());
	}

	@Test
	public void formatsWithoutArgumentsOrWithTooFewStayAsWritten() {
		assertEquals("'topic' parameter is blank.",
				new BizRuntimeException("'topic' parameter is blank.", new Object[0]).getMessage());
		assertEquals("{} stays {}", new BizException("{} stays {}").getMessage());
		assertEquals("a and {}", new BizException("{} and {}", "a").getMessage());
		// Three arguments for two placeholders: null prints as "null" and the extra 2 is dropped.
		assertEquals("null and 1", new BizException("{} and {}", null, 1, 2).getMessage());
	}
}
