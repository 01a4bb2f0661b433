package com.hg.swing;

import java.awt.Component;
import java.awt.Cursor;

import javax.swing.SwingUtilities;

/**
 * Work that runs off the event thread. start() runs doInBackground on a new thread; then, on the
 * event thread, onFinished if it succeeded, else onError, which shows the error over the owner.
 * The owner shows the wait cursor meanwhile.
 */
public abstract class BackgroundTask {
	protected final Component owner;

	public BackgroundTask(Component owner) {
		this.owner = owner;
	}

	public abstract void doInBackground() throws Exception;

	public void onFinished() {
	}

	public void onError(Exception e) {
		Dialogs.showError(owner, e);
	}

	public void start() {
		final Cursor cursor = owner == null ? null : owner.getCursor();
		if (owner != null) owner.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		Thread t = new Thread(new Runnable() {
			public void run() {
				Exception error = null;
				try {
					doInBackground();
				} catch (Exception e) {
					error = e;
				}
				final Exception failure = error;
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						if (owner != null) owner.setCursor(cursor);
						if (failure == null) {
							onFinished();
						} else {
							onError(failure);
						}
					}
				});
			}
		}, "BackgroundTask");
		t.setDaemon(true);
		t.start();
	}
}
