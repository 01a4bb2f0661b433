package com.report.doc;

import static org.junit.Assert.assertEquals;

import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * Undo and redo of a change typed into a document, as the tool bar's buttons call them.
 */
public class UndoDisplayTest {
	private Application app;

	private String text() throws Exception {
		final String[] out = new String[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				out[0] = PlainTextWriter.toText((Item) app.getEditor().saveDocument().primaryLayers.get(0), false);
			}
		});
		return out[0];
	}

	/** The run's text set to the given one and the designer told, then the snapshot throttle let pass. */
	private void edit(final String text) throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				((Block) ((DocParagraph) app.getEditor().saveDocument().primaryLayers.get(0)).children.get(0)).text = text;
				app.setModified();
			}
		});
		Thread.sleep(1300);
	}

	private void undo(final int times) throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				for (int i = 0; i < times; i++) {
					app.getEditor().controller.undo();
				}
			}
		});
	}

	@Test
	public void anEditAfterUndosDropsEveryUndoneState() throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				app = new Application();
				app.setDocument(ImageLoader.newTextDoc("Hello"));
			}
		});
		Thread.sleep(1300);
		edit("one");
		edit("two");
		edit("three");
		undo(3);
		assertEquals("Hello", text().trim());
		edit("new");
		undo(1);
		assertEquals("Hello", text().trim());
	}

	@Test
	public void undoGoesBackAndRedoForward() throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				app = new Application();
				javax.swing.JFrame frame = new javax.swing.JFrame();
				frame.getContentPane().add(app);
				frame.setSize(800, 600);
				frame.setVisible(true);
				app.setDocument(ImageLoader.newTextDoc("Hello"));
			}
		});
		Thread.sleep(1200);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// an edit: the run's text changes and the designer is told
				DocumentContext doc = app.getEditor().saveDocument();
				((Block) ((DocParagraph) doc.primaryLayers.get(0)).children.get(0)).text = "Hello world";
				app.setModified();
			}
		});
		Thread.sleep(2500);
		assertEquals("Hello world", text().trim());
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				app.getEditor().controller.undo();
			}
		});
		assertEquals("Hello", text().trim());
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				app.getEditor().controller.redo();
			}
		});
		assertEquals("Hello world", text().trim());
	}

	/** With an interval set, an edit made after it has passed is saved in the autosave folder; closing removes the file. */
	@Test
	public void anEditIsAutosavedOnceTheIntervalHasPassed() throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				app = new Application();
				app.setDocument(ImageLoader.newTextDoc("Hello"));
			}
		});
		Thread.sleep(1200);
		final UndoHistory history = app.getEditor().controller;
		AppSettings.putInt("autoSaveInterval", 1);
		try {
			// a minute has passed since the last save
			java.lang.reflect.Field last = UndoHistory.class.getDeclaredField("lastSaveTime");
			last.setAccessible(true);
			last.setLong(history, System.currentTimeMillis() - 61 * 1000);
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					((Block) ((DocParagraph) app.getEditor().saveDocument().primaryLayers.get(0)).children.get(0)).text = "Saved";
					app.setModified();
				}
			});
			java.io.File saved = new java.io.File(history.autoSavePath);
			assertEquals(PathProvider.getAutosaveDir(), saved.getParent());
			assertEquals("Saved", PlainTextWriter.toText((Item) Converter.parse(new java.io.FileInputStream(saved)).primaryLayers.get(0), false).trim());
			history.stop();
			assertEquals(false, saved.exists());
		} finally {
			AppSettings.putInt("autoSaveInterval", 0);
		}
	}
}
