/*
 * Hands out request codes 1, 2, 3, … from one atomic counter shared by all threads.
 */
package com.DJ.Slo.Gelanggang;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Unique request codes for PendingIntents.
 */
public class IdGenerator {

	private static final AtomicInteger last = new AtomicInteger();

	public static int next() {
		return last.incrementAndGet();
	}
}
