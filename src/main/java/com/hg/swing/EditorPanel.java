package com.hg.swing;

import javax.swing.JPanel;

/**
 * A panel that edits a text content.
 */
public abstract class EditorPanel extends JPanel {
	public abstract String getContent();

	public abstract void setContent(String content);
}
