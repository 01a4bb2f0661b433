package com.hg.swing;

import java.awt.BorderLayout;
import java.awt.Window;

import javax.swing.JPanel;
import javax.swing.JToolBar;

/**
 * Holds a dialog's tool bar. In a dialog the bar cannot be torn off, since a floating bar would
 * outlive the modal dialog.
 */
public class ToolBarPanel extends JPanel {
	private final JToolBar toolBar;

	public ToolBarPanel(JToolBar toolBar) {
		super(new BorderLayout());
		this.toolBar = toolBar;
		add(toolBar, BorderLayout.CENTER);
	}

	public ToolBarPanel(JToolBar toolBar, Window dialog) {
		this(toolBar);
		setDialog(dialog);
	}

	public void setDialog(Window dialog) {
		toolBar.setFloatable(dialog == null);
	}
}
