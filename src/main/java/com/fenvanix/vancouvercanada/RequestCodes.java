package com.fenvanix.vancouvercanada;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents: each call gives a new one, so no PendingIntent replaces another.
 */
final class RequestCodes {
	private static final AtomicInteger last = new AtomicInteger();

	private RequestCodes() {
	}

	/**
	 * Thread-safe and starts at 1; after Integer.MAX_VALUE calls the value wraps to negative
	 * numbers.
	 */
	static int next() {
		return last.incrementAndGet();
	}
}
