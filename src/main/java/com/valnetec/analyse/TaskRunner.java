package com.valnetec.analyse;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs tasks one after another on a single worker thread, in the order they were submitted.
 */
public final class TaskRunner {
	private static final ExecutorService worker = Executors.newSingleThreadExecutor();

	public static void submit(Runnable task) {
		// A task that blocks holds up every task queued after it.
		worker.execute(task);
	}
}
