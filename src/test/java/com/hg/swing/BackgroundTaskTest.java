/*
 * Each test runs one anonymous BackgroundTask that appends to a shared log which callback ran and
 * whether it ran on the event dispatch thread. A latch holds the test thread until the outcome
 * callback has run, and only then is the log compared with the expected text.
 */
package com.hg.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The work runs off the event thread; its outcome is handled on it.
 */
public class BackgroundTaskTest {
	/**
	 * Counted down by onFinished or by onError, so one count releases the test whichever outcome
	 * it gets. The log is a StringBuffer because the worker thread and the event thread both
	 * append to it.
	 */
	private final CountDownLatch done = new CountDownLatch(1);
	private final StringBuffer log = new StringBuffer();

	/**
	 * A null failure means doInBackground returns normally; otherwise it throws the given
	 * exception. If no callback counts the latch down within ten seconds, await returns false and
	 * the assertTrue fails the test.
	 */
	private void run(final Exception failure) throws Exception {
		new BackgroundTask(null) {
			public void doInBackground() throws Exception {
				log.append("work:").append(SwingUtilities.isEventDispatchThread()).append(' ');
				if (failure != null) throw failure;
			}

			public void onFinished() {
				log.append("finished:").append(SwingUtilities.isEventDispatchThread());
				done.countDown();
			}

			public void onError(Exception e) {
				log.append("error:").append(SwingUtilities.isEventDispatchThread()).append(':').append(e.getMessage());
				done.countDown();
			}
		}.start();
		assertTrue(done.await(10, TimeUnit.SECONDS));
	}

	@Test
	public void successIsReportedOnTheEventThread() throws Exception {
		run(null);
		assertEquals("work:false finished:true", log.toString());
	}

	@Test
	public void failureIsReportedOnTheEventThreadInstead() throws Exception {
		run(new Exception("no mail server"));
		assertEquals("work:false error:true:no mail server", log.toString());
		assertFalse(log.indexOf("finished") >= 0);
	}
}
