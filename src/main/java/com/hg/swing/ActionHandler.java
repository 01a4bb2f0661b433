package com.hg.swing;

import java.awt.Component;
import java.awt.event.ActionListener;

/**
 * An action listener working for a component, its owner.
 */
public abstract class ActionHandler implements ActionListener {
	protected final Component owner;

	public ActionHandler(Component owner) {
		this.owner = owner;
	}
}
